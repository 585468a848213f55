/*
 * Adds a playlist through the settings screen of a launched MainActivity and checks that it is
 * saved, listed and loaded from a local MockWebServer serving SAMPLE_M3U.
 */
package com.example.iptvplayer

import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import java.net.InetAddress
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlaylistSettingsScreenTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    /**
     * Started when the test instance is built, before the compose rule launches the activity.
     */
    private val server = MockWebServer().apply { start(InetAddress.getByName("127.0.0.1"), 0) }

    @After fun tearDown() = server.shutdown()

    @Test fun addingAPlaylistInSettingsSavesItAndLoadsItsChannels() {
        server.enqueue(MockResponse().setBody(SAMPLE_M3U))
        // The address is typed into the form, so it must be known before the screen is driven.
        val url = server.url("/list.m3u").toString()

        compose.onNodeWithText("설정").performClick()
        compose.onNodeWithText("재생목록 추가").performClick()
        compose.onNodeWithText("새 플레이리스트").assertExists()
        compose.onNodeWithText("이름").performTextInput("내 목록")
        compose.onNodeWithText("M3U URL").performTextInput(url)
        compose.onNodeWithText("저장").performClick()

        compose.onNodeWithText("새 플레이리스트").assertDoesNotExist()
        compose.onNodeWithText("내 목록").assertExists()
        compose.onNodeWithText(url).assertExists()
        // Returns the model the activity already holds; the factory is used only if none exists.
        val vm = ViewModelProvider(compose.activity, MainViewModelFactory(compose.activity))[MainViewModel::class.java]
        assertEquals(listOf("내 목록" to url), vm.playlists.map { it.name to it.m3uUrl })
        // waitUntil only sleeps between checks here; the load's Dispatchers.Main steps need the looper run.
        compose.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); !vm.isLoading && vm.channels.size == 3 }
        // SAMPLE_M3U parses to three channels, and the first playlist added becomes the active
        // one.
        assertEquals(vm.playlists.single().id, vm.activePlaylist?.id)
    }
}
