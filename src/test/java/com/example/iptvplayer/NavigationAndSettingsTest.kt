/*
 * Drives the real MainActivity through Compose semantics. It checks tab switching, a switch and a
 * slider whose values must come back after the activity is recreated, and each setting's default
 * and saved value. The compose rule is empty because ActivityScenario launches the activity
 * itself. Finders pick nodes by text and semantics, and each settings control is scrolled into
 * view before it is touched.
 */
package com.example.iptvplayer

import android.content.Context
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The bottom bar's four tabs, and the settings screen saving what it shows. */
@RunWith(RobolectricTestRunner::class)
class NavigationAndSettingsTest {
    /**
     * An empty compose rule hosts no content of its own; it attaches to whichever activity
     * ActivityScenario launches.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * Requiring a click action keeps plain text with the same words from matching.
     */
    private fun tab(title: String) = compose.onNode(hasText(title) and hasClickAction())

    /**
     * Assumes exactly one scrollable node on screen, since onNode fails on zero or several
     * matches.
     */
    private fun scrollTo(matcher: SemanticsMatcher) =
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(matcher)

    /**
     * The switch is found as a toggleable node under an ancestor that carries the label text.
     */
    private fun switchOf(label: String) = compose.onNode(isToggleable() and hasAnyAncestor(hasText(label)))

    /**
     * Matches the overlay-timeout slider by its state: value 5 in 1 to 10 with 8 steps, which
     * makes ten whole-second positions. It matches only while the value is 5, so the second launch
     * looks for the 8초 text instead.
     */
    private val overlaySlider = hasProgressBarRangeInfo(ProgressBarRangeInfo(5f, 1f..10f, 8))

    @Test fun eachTabOpensItsScreen() {
        ActivityScenario.launch(MainActivity::class.java).use {
            val noPlaylist = "설정 탭에서 플레이리스트를 추가하고 선택해주세요."
            // With no playlist saved, this prompt is the first tab's content.
            compose.onNodeWithText(noPlaylist).assertExists()
            tab("방송정보").performClick()
            compose.onNodeWithText("TV 가이드").assertExists()
            compose.onNodeWithText("시청 예약").assertExists()
            tab("채널 관리").performClick()
            compose.onNodeWithText("최근 채널").assertExists()
            tab("설정").performClick()
            compose.onNodeWithText("EPG 주소 (우선순위 순)").assertExists()
            tab("재생목록").performClick()
            compose.onNodeWithText(noPlaylist).assertExists()
        }
    }

    @Test fun changedSwitchAndSliderAreShownAfterRestart() {
        ActivityScenario.launch(MainActivity::class.java).use {
            tab("설정").performClick()
            scrollTo(hasText("백그라운드 재생 허용"))
            switchOf("백그라운드 재생 허용").assertIsOff()
            // The label text itself is clicked; the second launch checks that this turned the
            // switch on.
            compose.onNodeWithText("백그라운드 재생 허용").performClick()
            scrollTo(overlaySlider)
            // SetProgress is invoked with 8, the same value a drag to that position would set.
            compose.onNode(overlaySlider).performSemanticsAction(SemanticsActions.SetProgress) { it(8f) }
            compose.onNodeWithText("8초").assertExists()
        }
        // A new activity after the old one is gone builds a new model from the saved settings.
        ActivityScenario.launch(MainActivity::class.java).use {
            tab("설정").performClick()
            scrollTo(hasText("백그라운드 재생 허용"))
            // The new model read the saved value, so the switch starts on.
            switchOf("백그라운드 재생 허용").assertIsOn()
            scrollTo(hasText("8초"))
            compose.onNodeWithText("컨트롤러 숨김 시간").assertExists()
        }
    }

    @Test fun everySettingHasItsDefaultAndKeepsItsSavedValue() {
        val factory = MainViewModelFactory(context)
        // The expected lists below follow the order of these getters.
        fun numbers(m: MainViewModel) = listOf(m.overlayTimeoutSeconds, m.notificationTimeMinutes, m.retryCount, m.epgUpdateIntervalHours, m.audioClockSizeIndex)
        fun switches(m: MainViewModel) = listOf(m.audioClockEnabled, m.audioKeepScreenOnEnabled, m.backgroundPlaybackEnabled, m.isAutoPlayEnabled)
        val model = factory.create(MainViewModel::class.java)
        // Defaults in that order: overlay 5, notification 5, retries 5, EPG interval 12, clock
        // size index 2.
        assertEquals(listOf(5, 5, 5, 12, 2), numbers(model))
        assertEquals(listOf(true, false, false, false), switches(model))
        assertNull(model.autoPlayChannelUrl)

        model.saveOverlayTimeout(8)
        model.saveNotificationTime(30)
        model.saveRetryCount(21)
        model.saveEpgUpdateInterval(0)
        model.saveAudioClockSize(4)
        model.saveAudioClockEnabled(false)
        model.saveAudioKeepScreenOnEnabled(true)
        model.saveBackgroundPlaybackEnabled(true)
        model.saveAutoPlayEnabled(true)
        model.saveAutoPlayChannelUrl("http://127.0.0.1/a.m3u8")

        // A second model from the same factory must read back every saved value.
        val restarted = factory.create(MainViewModel::class.java)
        assertEquals(listOf(8, 30, 21, 0, 4), numbers(restarted))
        assertEquals(listOf(false, true, true, true), switches(restarted))
        assertEquals("http://127.0.0.1/a.m3u8", restarted.autoPlayChannelUrl)
        // Turning auto-play off also forgets its channel.
        restarted.saveAutoPlayEnabled(false)
        assertNull(factory.create(MainViewModel::class.java).autoPlayChannelUrl)
    }
}
