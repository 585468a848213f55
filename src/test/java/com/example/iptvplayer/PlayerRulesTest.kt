package com.example.iptvplayer

import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothProfile
import android.content.Intent
import android.os.Looper
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlayerRulesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = MockWebServer().apply { start() }
    private val service = hostPlayerService()

    @After fun tearDown() {
        service.destroy()
        server.shutdown()
    }

    private fun channel(url: String, scheme: String? = null, license: String? = null, headers: Map<String, String>? = null) =
        Channel(url, url.substringAfterLast('/'), null, url, null, null, scheme, license, headers)

    private fun resolve(channel: Channel) = runBlocking { resolveMediaItem(channel, MediaMetadata.EMPTY) }

    @Test fun resolveMediaItemTakesTheApiStreamFallsBackOnFailureAndNamesTheDrmScheme() {
        val plainUrl = server.url("/live/plain").toString()
        val plain = resolve(channel(plainUrl))
        assertEquals(plainUrl, plain.localConfiguration!!.uri.toString())
        assertEquals(plainUrl, plain.mediaId)
        assertNull(plain.localConfiguration!!.drmConfiguration)

        server.enqueue(MockResponse().setBody(
            """{"uri":"http://127.0.0.1/live/real.mpd","drm_scheme":"com.widevine.alpha","drm_license_uri":"http://127.0.0.1/lic","drm_key_request_properties":{"X-Token":"t"}}"""
        ))
        val apiUrl = server.url("/api/one").toString()
        val api = resolve(channel(apiUrl))
        assertEquals("http://127.0.0.1/live/real.mpd", api.localConfiguration!!.uri.toString())
        assertEquals(apiUrl, api.mediaId)
        val drm = api.localConfiguration!!.drmConfiguration!!
        assertEquals(C.WIDEVINE_UUID, drm.scheme)
        assertEquals("http://127.0.0.1/lic", drm.licenseUri.toString())
        assertEquals(mapOf("X-Token" to "t"), drm.licenseRequestHeaders)

        // A reply that is no JSON object, or an HTTP error, plays the channel URL without DRM.
        server.enqueue(MockResponse().setBody("<html>not json</html>"))
        server.enqueue(MockResponse().setResponseCode(500).setBody("{}"))
        repeat(2) {
            val fallback = resolve(channel(apiUrl, "clearkey", "http://127.0.0.1/lic"))
            assertEquals(apiUrl, fallback.localConfiguration!!.uri.toString())
            assertNull(fallback.localConfiguration!!.drmConfiguration)
        }

        // DRM from the playlist's attributes, for a URL without /api/.
        val widevine = resolve(channel(plainUrl, "com.widevine.alpha", "http://127.0.0.1/wv"))
        assertEquals(C.WIDEVINE_UUID, widevine.localConfiguration!!.drmConfiguration!!.scheme)
        val clearkey = resolve(channel(plainUrl, "clearkey", "http://127.0.0.1/ck", mapOf("A" to "b")))
        assertEquals(C.CLEARKEY_UUID, clearkey.localConfiguration!!.drmConfiguration!!.scheme)
        assertEquals("http://127.0.0.1/ck", clearkey.localConfiguration!!.drmConfiguration!!.licenseUri.toString())
        assertEquals(mapOf("A" to "b"), clearkey.localConfiguration!!.drmConfiguration!!.licenseRequestHeaders)
        assertNull(resolve(channel(plainUrl, "clearkey", null)).localConfiguration!!.drmConfiguration)
    }

    @Test fun changeChannelWrapsInTheShownListAndStepsTheFullListForAChannelOutsideIt() {
        val model = MainViewModelFactory(app).create(MainViewModel::class.java)
        val (a, b, c) = listOf("a", "b", "c").map { channel("http://127.0.0.1/live/$it") }
        model.updateChannelLists(listOf(a, b, c))
        fun step(shown: List<Channel>, from: Channel, direction: String): Channel? {
            model.currentChannelList = shown
            model.selectedChannel = from
            model.changeChannel(direction)
            return model.selectedChannel
        }
        // The shown list, e.g. recents, in its own order.
        assertEquals(a, step(listOf(c, a), c, "NEXT"))
        assertEquals(c, step(listOf(c, a), a, "NEXT"))
        assertEquals(a, step(listOf(c, a), c, "PREVIOUS"))
        assertEquals(a, step(emptyList(), c, "NEXT"))
        // A channel not in the shown list steps through all channels, wrapping too.
        assertEquals(c, step(listOf(c, a), b, "NEXT"))
        assertEquals(a, step(listOf(c, a), b, "PREVIOUS"))
        assertEquals(a, step(listOf(b), c, "NEXT"))
        assertEquals(c, step(listOf(b), a, "PREVIOUS"))
    }

    @Test fun nextAndPreviousFromTheSessionAreBroadcastAsChannelChanges() {
        val controller = connectController()
        controller.seekToNext()
        controller.seekToNextMediaItem()
        controller.seekToPrevious()
        controller.seekToPreviousMediaItem()
        val directions = mutableListOf<String?>()
        waitFor("four channel changes") {
            directions.clear()
            shadowOf(app).broadcastIntents.filter { it.action == PlayerService.ACTION_CHANGE_CHANNEL }
                .mapTo(directions) { it.getStringExtra(PlayerService.EXTRA_CHANNEL_DIRECTION) }
            directions.size == 4
        }
        assertEquals(listOf("NEXT", "NEXT", "PREVIOUS", "PREVIOUS"), directions)
    }

    @Test fun a2dpDisconnectPausesPlaybackAndReconnectResumesOnlyWhatItPaused() {
        server.enqueue(MockResponse().setBody(wav(300)))
        val controller = connectController()
        controller.setMediaItem(MediaItem.Builder().setMediaId(server.url("/live/radio.wav").toString()).build())
        controller.prepare()
        controller.play()
        val player = service.get().sessions.single().player
        waitFor("playback") { player.isPlaying }
        fun a2dp(state: Int) {
            app.sendBroadcast(Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED).putExtra(BluetoothProfile.EXTRA_STATE, state))
            shadowOf(Looper.getMainLooper()).idle()
        }
        a2dp(BluetoothProfile.STATE_DISCONNECTED)
        assertFalse(player.playWhenReady)
        a2dp(BluetoothProfile.STATE_CONNECTED)
        assertTrue(player.playWhenReady)
        waitFor("playback again") { player.isPlaying }

        // Paused by the user: neither a disconnect nor a reconnect starts it.
        player.pause()
        a2dp(BluetoothProfile.STATE_DISCONNECTED)
        a2dp(BluetoothProfile.STATE_CONNECTED)
        assertFalse(player.playWhenReady)
    }

    @Test fun playWithNothingLoadedPlaysTheAutoPlayChannelElseTheLastPlayed() {
        val prefs = AppPreferences(app)
        prefs.saveLastPlayedChannelUrl("http://127.0.0.1:1/live/last")
        val controller = connectController()
        val player = service.get().sessions.single().player
        controller.play()
        waitFor("last played channel") { player.currentMediaItem?.localConfiguration?.uri.toString() == "http://127.0.0.1:1/live/last" }

        controller.pause()
        controller.clearMediaItems()
        prefs.saveAutoPlayChannelUrl("http://127.0.0.1:1/live/auto")
        controller.play()
        waitFor("auto-play channel") { player.currentMediaItem?.localConfiguration?.uri.toString() == "http://127.0.0.1:1/live/auto" }
    }
}

/**
 * A mono 8 kHz mu-law WAV, seconds long. No decoder for it exists under Robolectric, so the player
 * plays it on its own clock for its whole length, audio-only.
 */
fun wav(seconds: Int): Buffer {
    val data = 8000 * seconds
    return Buffer().writeUtf8("RIFF").writeIntLe(36 + data).writeUtf8("WAVEfmt ").writeIntLe(16)
        .writeShortLe(7).writeShortLe(1).writeIntLe(8000).writeIntLe(8000).writeShortLe(1).writeShortLe(8)
        .writeUtf8("data").writeIntLe(data).write(ByteArray(data))
}
