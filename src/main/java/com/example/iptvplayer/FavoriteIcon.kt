/*
 * Shows a favourite marker: a yellow filled star when isFavorite is true, otherwise a gray
 * outlined star.
 */
package com.example.iptvplayer

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
fun FavoriteIcon(isFavorite: Boolean) {
    // The content description is the same in both states.
    Icon(
        imageVector = if (isFavorite) Icons.Filled.Star else Icons.Filled.StarBorder,
        contentDescription = "즐겨찾기",
        tint = if (isFavorite) Color.Yellow else Color.Gray
    )
}
