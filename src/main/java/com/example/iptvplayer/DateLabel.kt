/*
 * Shows one date heading inside a lazy list item, drawn as title text on a small rounded
 * surface-variant background.
 */
package com.example.iptvplayer

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date

@Composable
fun LazyItemScope.DateLabel(dateFormat: SimpleDateFormat, dateMillis: Long) {
    // dateMillis is epoch milliseconds; the text follows the pattern, locale and time zone of the
    // passed formatter.
    val dateStr = dateFormat.format(Date(dateMillis))
    // Modifier order matters: the vertical padding sits outside the background, and the trailing
    // 8dp insets the text within it.
    Text(
        text = dateStr,
        modifier = Modifier
            .padding(vertical = 8.dp)
            .background(
                MaterialTheme.colorScheme.surfaceVariant,
                shape = MaterialTheme.shapes.small
            )
            .padding(8.dp),
        style = MaterialTheme.typography.titleMedium
    )
}
