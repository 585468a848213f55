/*
 * Enumerates the app's four destinations; each singleton pairs a navigation route string with a
 * Korean title and a Material icon.
 */
package com.example.iptvplayer

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Because the class is sealed, a when over Screen that covers these four objects needs no else
 * branch.
 */
sealed class Screen(val route: String, val title: String, val icon: ImageVector) {
    object BroadcastInfo : Screen("broadcast_info", "방송정보", Icons.Default.Tv)
    object ChannelManagement : Screen("channel_management", "채널 관리", Icons.Default.VideoLibrary)
    object Playlist : Screen("playlist", "재생목록", Icons.AutoMirrored.Filled.List)
    object Settings : Screen("settings", "설정", Icons.Default.Settings)
}
