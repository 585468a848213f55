/*
 * Launches MainActivity under Robolectric and checks that all four bottom-bar tab titles are on
 * screen right after start.
 */
package com.example.iptvplayer

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test fun launchShowsTheFourTabs() {
        for (title in listOf("방송정보", "채널 관리", "재생목록", "설정")) {
            compose.onNodeWithText(title).assertExists()
        }
    }
}
