/*
 * Supplies the content of a button for a programme that is airing now: a play icon at the Material
 * button icon size, the standard icon spacing, then a fixed label. It emits bare children, so the
 * enclosing Button lays them out in its row.
 */
package com.example.iptvplayer

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

// Button label for a programme that is airing now; laid out like ProgrammeDetailDialogButtonContent.
@Composable
fun ProgrammeDetailOnNowLabel() {
    Icon(imageVector = Icons.Default.PlayArrow, contentDescription = null, modifier = Modifier.size(ButtonDefaults.IconSize))
    Spacer(Modifier.size(ButtonDefaults.IconSpacing))
    Text("지금 시청하기")
}
