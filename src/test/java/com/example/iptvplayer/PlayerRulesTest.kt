/*
 * Tests playback rules. It covers turning a channel into a media item, including an API lookup and
 * DRM, and stepping between channels. It also covers how the player service reacts to session
 * commands, Bluetooth audio disconnects and play with nothing loaded. A MockWebServer serves API
 * replies and stream bodies, and its responses are queued in the order they will be requested. The
 * service is created with the test object and destroyed, along with the server, after each test.
 */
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
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlayerRulesTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Started as the test object is built, so each test can take URLs from it; tearDown shuts it
     * down.
     */
    private val server = MockWebServer().apply { start() }
    private val service = hostPlayerService()

    @After fun tearDown() {
        service.destroy()
        server.shutdown()
    }

    /**
     * The URL serves as both the channel id and the stream URL, and the name is its last path
     * segment.
     */
    private fun channel(url: String, scheme: String? = null, license: String? = null, headers: Map<String, String>? = null) =
        Channel(url, url.substringAfterLast('/'), null, url, null, null, scheme, license, headers)

    // The item's URI, media ID and DRM in one line.
    private fun resolve(channel: Channel) = runBlocking { resolveMediaItem(channel, MediaMetadata.EMPTY) }.let {
        val drm = it.localConfiguration!!.drmConfiguration
        "${it.localConfiguration!!.uri} id=${it.mediaId} drm=${drm?.scheme} ${drm?.licenseUri} ${drm?.licenseRequestHeaders}"
    }

    @Test fun resolveMediaItemTakesTheApiStreamFallsBackOnFailureAndNamesTheDrmScheme() {
        val plain = server.url("/live/plain").toString()
        // A URL without /api/ is played as is, with the URL as media id and no DRM.
        assertEquals("$plain id=$plain drm=null null null", resolve(channel(plain)))

        // A URL under /api/ is fetched first. The JSON reply supplies the real stream URI and DRM,
        // and its scheme string becomes the scheme's UUID. The media id stays the channel URL.
        val api = server.url("/api/one").toString()
        server.enqueue(MockResponse().setBody(
            """{"uri":"http://127.0.0.1/real.mpd","drm_scheme":"com.widevine.alpha","drm_license_uri":"http://127.0.0.1/lic","drm_key_request_properties":{"X":"t"}}"""
        ))
        assertEquals("http://127.0.0.1/real.mpd id=$api drm=${C.WIDEVINE_UUID} http://127.0.0.1/lic {X=t}", resolve(channel(api)))

        // A reply that is no JSON object, or an HTTP error, plays the channel URL, without DRM.
        server.enqueue(MockResponse().setBody("<html>not json</html>"))
        server.enqueue(MockResponse().setResponseCode(500).setBody("{}"))
        // Each resolve consumes one queued reply, first the non-JSON body and then the 500. In
        // both, the media id is empty and the playlist's clearkey attributes are not applied.
        repeat(2) { assertEquals("$api id= drm=null null null", resolve(channel(api, "clearkey", "http://127.0.0.1/lic"))) }

        // DRM from the playlist's attributes, for a URL without /api/; a scheme needs a license URL.
        assertEquals("$plain id=$plain drm=${C.WIDEVINE_UUID} http://127.0.0.1/wv {}", resolve(channel(plain, "com.widevine.alpha", "http://127.0.0.1/wv")))
        // Playlist headers become the license request headers; without them the header map is
        // empty rather than null.
        assertEquals("$plain id=$plain drm=${C.CLEARKEY_UUID} http://127.0.0.1/ck {A=b}", resolve(channel(plain, "clearkey", "http://127.0.0.1/ck", mapOf("A" to "b"))))
        assertEquals("$plain id=$plain drm=null null null", resolve(channel(plain, "clearkey", null)))
    }

    @Test fun changeChannelWrapsInTheShownListAndStepsTheFullListForAChannelOutsideIt() {
        val model = MainViewModelFactory(app).create(MainViewModel::class.java)
        val (a, b, c) = listOf("a", "b", "c").map { channel("http://127.0.0.1/live/$it") }
        model.updateChannelLists(listOf(a, b, c))
        // Sets the shown list and the current channel, steps once and returns the new selection.
        fun step(shown: List<Channel>, from: Channel, direction: String): Channel? {
            model.currentChannelList = shown
            model.selectedChannel = from
            model.changeChannel(direction)
            return model.selectedChannel
        }
        // The shown list, e.g. recents, in its own order.
        assertEquals(a, step(listOf(c, a), c, "NEXT"))
        // NEXT from a, the last of [c, a], wraps to c; PREVIOUS from c, its first, wraps to a
        // likewise.
        assertEquals(c, step(listOf(c, a), a, "NEXT"))
        assertEquals(a, step(listOf(c, a), c, "PREVIOUS"))
        // An empty shown list does not contain c, so the full list a, b, c is stepped, and NEXT
        // wraps to a.
        assertEquals(a, step(emptyList(), c, "NEXT"))
        // A channel not in the shown list steps through all channels, wrapping too.
        assertEquals(c, step(listOf(c, a), b, "NEXT"))
        // b is absent from [c, a], so the full list a, b, c is stepped: NEXT from b gave c and
        // PREVIOUS gives a.
        assertEquals(a, step(listOf(c, a), b, "PREVIOUS"))
        // c is absent from [b], and in the full list NEXT from the last channel wraps to a.
        assertEquals(a, step(listOf(b), c, "NEXT"))
        assertEquals(c, step(listOf(b), a, "PREVIOUS"))
    }

    @Test fun nextAndPreviousFromTheSessionAreBroadcastAsChannelChanges() {
        val controller = connectController()
        // Both forms of next and both forms of previous are sent, so each pair must map to one
        // direction.
        controller.seekToNext()
        controller.seekToNextMediaItem()
        controller.seekToPrevious()
        controller.seekToPreviousMediaItem()
        fun directions() = shadowOf(app).broadcastIntents.filter { it.action == PlayerService.ACTION_CHANGE_CHANNEL }
            .map { it.getStringExtra(PlayerService.EXTRA_CHANNEL_DIRECTION) }
        // The test waits until four have been recorded, then checks their order.
        waitFor("four channel changes") { directions().size == 4 }
        assertEquals(listOf("NEXT", "NEXT", "PREVIOUS", "PREVIOUS"), directions())
    }

    @Test fun a2dpDisconnectPausesPlaybackAndReconnectResumesOnlyWhatItPaused() {
        // One queued audio body answers the single stream request.
        server.enqueue(MockResponse().setBody(wav(300)))
        val controller = connectController()
        controller.setMediaItem(MediaItem.Builder().setMediaId(server.url("/live/radio.wav").toString()).build())
        controller.prepare()
        controller.play()
        // The service's only session holds the player that the controller drives.
        val player = service.get().sessions.single().player
        waitFor("playback") { player.isPlaying }
        fun a2dp(state: Int) {
            app.sendBroadcast(Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED).putExtra(BluetoothProfile.EXTRA_STATE, state))
            shadowOf(Looper.getMainLooper()).idle()
        }
        // A disconnect clears playWhenReady.
        a2dp(BluetoothProfile.STATE_DISCONNECTED)
        assertFalse(player.playWhenReady)
        // Reconnecting resumes playback, because the disconnect, not the user, paused it.
        a2dp(BluetoothProfile.STATE_CONNECTED)
        waitFor("playback again") { player.isPlaying }

        // Paused by the user: neither a disconnect nor a reconnect starts it.
        player.pause()
        a2dp(BluetoothProfile.STATE_DISCONNECTED)
        a2dp(BluetoothProfile.STATE_CONNECTED)
        assertFalse(player.playWhenReady)
    }

    @Test fun playWithNothingLoadedPlaysTheAutoPlayChannelElseTheLastPlayed() {
        val (last, auto) = listOf(server.url("/live/last").toString(), server.url("/live/auto").toString())
        val prefs = AppPreferences(app)
        // Only the last-played URL is saved at first, so play with nothing loaded must pick it.
        prefs.saveLastPlayedChannelUrl(last)
        val controller = connectController()
        val player = service.get().sessions.single().player
        controller.play()
        // The URI is compared as text; with nothing loaded, the nullable toString gives "null",
        // which never matches.
        waitFor("last played channel") { player.currentMediaItem?.localConfiguration?.uri.toString() == last }

        controller.pause()
        controller.clearMediaItems()
        // Once an auto-play URL is saved, it takes precedence over the last-played one.
        prefs.saveAutoPlayChannelUrl(auto)
        controller.play()
        waitFor("auto-play channel") { player.currentMediaItem?.localConfiguration?.uri.toString() == auto }
    }
}
