/*
 * Draws a full-width header row for the past-broadcast list, with a title at the start and a
 * delete icon at the end. Tapping the icon only sets the shared confirmation flag to true;
 * whatever observes that flag shows the dialog and does the clearing.
 */
package com.example.iptvplayer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ClearPastTitleItem(private val showClearPastConfirmation: MutableState<Boolean>) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 16.dp, bottom = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("지난 방송 목록", style = MaterialTheme.typography.titleMedium)
            // `remember` keeps a single click lambda across recompositions, and that lambda writes
            // to the flag held by this instance.
            IconButton(onClick = remember { { showClearPastConfirmation.value = true } }) {
                // The second argument is the icon's content description, used for accessibility.
                Icon(Icons.Default.Delete, "지난 방송 기록 전체 삭제")
            }
        }
    }
}
