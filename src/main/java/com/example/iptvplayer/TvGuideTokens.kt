package com.example.iptvplayer

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * TV 가이드 화면의 레이아웃 및 크기를 정의하는 토큰 객체.
 */
object TvGuideTokens {
    val channelLogoSize: Dp = 48.dp
    val channelColumnWidth: Dp = 100.dp
    val hourWidth: Dp = 240.dp
    /**
     * 240.dp / 60 = 4.dp per minute, so a 30-minute programme spans 120.dp.
     */
    val minuteWidth: Dp @Composable get() = hourWidth / 60
    val timelineHeight: Dp = 40.dp
    val programmeItemHeight: Dp = 60.dp
    val totalHours = 48
}
