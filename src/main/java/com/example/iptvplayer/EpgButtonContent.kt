/*
 * Draws the content of the EPG refresh button, switching on a shared updating flag that the caller
 * flips.
 */
package com.example.iptvplayer

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun RowScope.EpgButtonContent(isEpgUpdating: MutableState<Boolean>) {
    // Reading the flag's value here makes this content redraw whenever the flag changes, swapping
    // the text for a 24 dp spinner in the onPrimary colour.
    if (isEpgUpdating.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(24.dp),
            color = MaterialTheme.colorScheme.onPrimary,
            strokeWidth = 2.dp
        )
    } else {
        Text("지금 갱신")
    }
}
