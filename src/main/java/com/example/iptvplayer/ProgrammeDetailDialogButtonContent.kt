/*
 * Fills a reservation toggle button with a bell icon and a label, both chosen by isReserved, using
 * Material button icon size and spacing.
 */
package com.example.iptvplayer

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.NotificationsNone
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
fun ProgrammeDetailDialogButtonContent(isReserved: Boolean) {
    // When reserved, it shows the active bell and a cancel label, so the button offers the
    // opposite action. contentDescription never changes.
    Icon(imageVector = if (isReserved) Icons.Default.NotificationsActive else Icons.Default.NotificationsNone, contentDescription = "시청 예약", modifier = Modifier.size(ButtonDefaults.IconSize)); Spacer(Modifier.size(ButtonDefaults.IconSpacing)); Text(if (isReserved) "예약 취소" else "시청 예약")
}
