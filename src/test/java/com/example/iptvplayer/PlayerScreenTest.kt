/*
 * Runs the real MainActivity under Robolectric against a MockWebServer playlist and checks which
 * stream the only session of the hosted PlayerService plays. The host rule serves the playlist,
 * saves it as the active one and hosts the service before the compose rule launches the activity.
 * It destroys the service and stops the server after the activity, and the RuleChain keeps that
 * order. Tests read results through the activity's MainViewModel, saved preferences and a
 * MediaController of their own, and they wait frame by frame on the compose clock.
 */
package com.example.iptvplayer

import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import kotlinx.coroutines.test.StandardTestDispatcher
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.time.Duration

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class PlayerScreenTest {
    private val server = MockWebServer()
    /**
     * Set in the host rule's before, so player and playingUri work only inside a test.
     */
    private lateinit var service: ServiceController<PlayerService>
    /**
     * These are getters because the port is known only once the host rule has started the server.
     */
    private val alpha get() = server.url("/live/alpha").toString()
    private val bravo get() = server.url("/api/bravo").toString()
    private val bravoStream get() = server.url("/live/bravo-stream").toString()

    // A playlist of a plain channel, an /api/ channel and an audio-only one; streams other than
    // the audio one never answer, so they stay buffering.
    private val host = object : ExternalResource() {
        override fun before() {
            server.dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) = when (request.path) {
                    "/list.m3u" -> MockResponse().setBody(
                        "#EXTM3U\n#EXTINF:-1,Alpha\n$alpha\n#EXTINF:-1,Bravo\n$bravo\n" +
                            "#EXTINF:-1,Charlie\n${server.url("/live/charlie.wav")}\n"
                    )
                    "/api/bravo" -> MockResponse().setBody("""{"uri":"$bravoStream"}""")
                    "/live/charlie.wav" -> MockResponse().setBody(wav(300))
                    else -> MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE)
                }
            }
            server.start()
            val prefs = AppPreferences(RuntimeEnvironment.getApplication())
            prefs.savePlaylists(listOf(Playlist("p1", "Test", server.url("/list.m3u").toString())))
            prefs.saveActivePlaylistId("p1")
            prefs.saveOverlayTimeout(600)
            // Hosted before the activity launches, so the screen's MediaController bind is
            // answered by this service.
            service = hostPlayerService()
        }

        override fun after() {
            service.destroy()
            server.shutdown()
        }
    }
    // Effects resume on the test thread after withContext, as on the main thread of a device; the
    // rule's default unconfined dispatcher would resume them on the IO thread instead.
    private val compose = createAndroidComposeRule(MainActivity::class.java, StandardTestDispatcher())
    /**
     * host is the outer rule: the server, the saved playlist and the service exist before
     * MainActivity launches and outlive it at teardown.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    /**
     * Reads the instance the launched activity already holds.
     */
    private val model get() = ViewModelProvider(compose.activity)[MainViewModel::class.java]
    /**
     * single() fails unless exactly one session exists, while playingUri gives null when there is
     * no session or no media item.
     */
    private val player get() = service.get().sessions.single().player
    private fun playingUri() = service.get().sessions.singleOrNull()?.player?.currentMediaItem?.localConfiguration?.uri?.toString()
    // Frames without waiting for Compose to be idle, which it never is while the activity is stopped.
    private fun await(what: String, condition: () -> Boolean) =
        waitFor(what, idle = { compose.mainClock.advanceTimeByFrame() }, condition = condition)

    private fun openChannel(name: String) {
        // The channel list appears only after the playlist has been fetched and parsed, so the
        // test waits for the row before clicking it.
        await("channel list") { compose.onAllNodesWithText(name).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(name).performClick()
    }

    @Test fun openingAChannelPlaysItsStreamAndNextChannelMovesOn() {
        openChannel("Alpha")
        await("Alpha's stream") { playingUri() == alpha }

        compose.onNodeWithContentDescription("다음 채널").performClick()
        // Bravo's /api/ address answers JSON, so the player ends up on the uri inside it. The
        // selected channel, the recent list (newest first) and the last-played URL keep the /api/
        // address.
        await("Bravo's stream from its JSON") { playingUri() == bravoStream }
        assertEquals("Bravo", model.selectedChannel?.name)
        assertEquals(listOf("Bravo", "Alpha"), model.recentChannels.map { it.name })
        assertEquals(bravo, AppPreferences(compose.activity).getLastPlayedChannelUrl())

        // Previous from the session (notification, media buttons) reaches the app as a channel change.
        connectController().seekToPrevious()
        await("Alpha again") { model.selectedChannel?.name == "Alpha" && playingUri() == alpha }
    }

    @Test fun leavingTheAppPausesUnlessBackgroundPlaybackIsOnForAnAudioOnlyStream() {
        // Charlie's address serves a 300-second WAV, the only stream here that plays and shows
        // audio-only tracks.
        openChannel("Charlie")
        model.saveBackgroundPlaybackEnabled(true)
        await("radio mode") {
            compose.onAllNodesWithContentDescription("백그라운드 재생 상태").fetchSemanticsNodes().isNotEmpty() && player.isPlaying
        }
        val scenario = compose.activityRule.scenario
        scenario.moveToState(Lifecycle.State.CREATED)
        // This runs a fixed span of 30 frames and 10 ms looper steps rather than await, since the
        // condition checked after it already holds and any pause must get the chance to run first.
        repeat(30) {
            compose.mainClock.advanceTimeByFrame()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        }
        assertTrue(model.isAppInBackground && player.isPlaying)
        scenario.moveToState(Lifecycle.State.RESUMED)
        compose.waitForIdle()

        model.saveBackgroundPlaybackEnabled(false)
        scenario.moveToState(Lifecycle.State.CREATED)
        // With background playback off, stopping the activity clears playWhenReady even for the
        // audio-only stream.
        await("pause with background playback off") { !player.playWhenReady }
        scenario.moveToState(Lifecycle.State.RESUMED)
        compose.waitForIdle()

        // Alpha's stream has shown no audio-only tracks, so background playback does not keep it.
        model.saveBackgroundPlaybackEnabled(true)
        // Charlie is last in the playlist, so next channel wraps round to Alpha, whose stream
        // never answers.
        compose.onNodeWithContentDescription("다음 채널").performClick()
        await("Alpha playing") { playingUri() == alpha && player.playWhenReady }
        scenario.moveToState(Lifecycle.State.CREATED)
        await("pause of a stream not known as audio-only") { !player.playWhenReady }
    }
}
