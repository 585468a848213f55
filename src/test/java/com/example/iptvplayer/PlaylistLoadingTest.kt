/*
 * Checks how MainViewModel fetches, parses, groups, caches and retries playlists from a local
 * MockWebServer, and checks M3uParser's rules directly. Each test saves the retry count and builds
 * the model through MainViewModelFactory. It enqueues responses in the order requests will be made
 * and polls with the main looper idled, since load steps run there. Request counts and recorded
 * paths show which loads reached the server and which came from the cache.
 */
package com.example.iptvplayer

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Four entries whose last repeats the first entry's URL, so it parses to three channels;
 * PlaylistSettingsScreenTest also expects that count. Drama One's KODIPROP lines override the DRM
 * attributes on its #EXTINF line.
 */
internal const val SAMPLE_M3U = """#EXTM3U
#EXTINF:-1 tvg-id="n1" tvg-chno="1" group-title="뉴스",News One
http://127.0.0.1/n1.m3u8
#EXTINF:-1 tvg-id="d1" drm_scheme="clearkey" drm_license_url="https://old.example/lic" group-title="Drama",Drama One
#KODIPROP:inputstream.adaptive.license_type=com.widevine.alpha
#KODIPROP:inputstream.adaptive.license_key=https://lic.example/wv
http://127.0.0.1/d1.mpd
#EXTINF:-1 tvg-id="x1",No Group
http://127.0.0.1/x1.m3u8
#EXTINF:-1 tvg-id="n2" group-title="뉴스",News Copy
http://127.0.0.1/n1.m3u8
"""

@RunWith(RobolectricTestRunner::class)
class PlaylistLoadingTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val server = MockWebServer()

    /**
     * Port 0 picks a free port on 127.0.0.1.
     */
    @Before fun setUp() = server.start(InetAddress.getByName("127.0.0.1"), 0)
    @After fun tearDown() = server.shutdown()

    private fun m3u(body: String = SAMPLE_M3U) = MockResponse().setBody(body)
    private fun status(code: Int) = MockResponse().setResponseCode(code)

    /** The model as the app builds it, with the retry setting saved as the settings screen does. */
    private fun model(retryCount: Int): MainViewModel {
        // Saved before create so the new model starts with this count.
        AppPreferences(ctx).saveRetryCount(retryCount)
        return MainViewModelFactory(ctx).create(MainViewModel::class.java)
    }

    /**
     * Shadows the shared waitFor inside this class: it idles the main looper fully before each
     * check and times out after 20 s of wall-clock time.
     */
    private fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    private fun MainViewModel.awaitLoaded(what: String = "channels") =
        waitFor(what) { !isLoading && channels.isNotEmpty() }

    /**
     * A failure counts as done once loading has stopped with the manual retry button shown.
     */
    private fun MainViewModel.awaitFailure() = waitFor("load error") { !isLoading && showManualRetryButton }

    @Test fun addedPlaylistLoadsGroupedChannelsAndABrokenOneShowsRetry() {
        server.enqueue(m3u())
        server.enqueue(status(404))
        // retryCount 1 allows a single attempt, so the 404 is requested once, giving two requests
        // in all, as checked below.
        val vm = model(retryCount = 1)

        val good = Playlist(name = "내 목록", m3uUrl = server.url("/list.m3u").toString())
        vm.addOrUpdatePlaylist(good)
        vm.awaitLoaded()

        assertEquals(good.id, vm.activePlaylist?.id)
        // The duplicate URL keeps only its first channel.
        assertEquals(listOf("News One", "Drama One", "No Group"), vm.channels.map { it.name })
        // "기타" (no group) comes last even though "뉴스" sorts after it.
        assertEquals(listOf("Drama", "뉴스", "기타"), vm.groupKeys)
        assertEquals(listOf("No Group"), vm.groupedChannels["기타"]!!.map { it.name })
        assertEquals(listOf("News One"), vm.groupedChannels["뉴스"]!!.map { it.name })
        val drm = vm.channels.single { it.id == "d1" }
        assertEquals("com.widevine.alpha", drm.drmScheme)
        assertEquals("https://lic.example/wv", drm.drmLicenseUrl)
        assertNull(vm.error)
        assertFalse(vm.showManualRetryButton)

        // A second playlist whose address fails, picked as the active one.
        val broken = Playlist(name = "깨진 목록", m3uUrl = server.url("/missing.m3u").toString())
        vm.addOrUpdatePlaylist(broken)
        // Adding does not take over the active playlist here; selectPlaylist switches to it and
        // starts its load.
        assertEquals(good.id, vm.activePlaylist?.id)
        vm.selectPlaylist(broken)
        vm.awaitFailure()

        // The error is the max-retries message formatted with the allowed count, 1.
        assertEquals(ctx.getString(R.string.max_retries_reached_message, 1), vm.error)
        assertTrue(vm.channels.isEmpty())
        assertTrue(vm.groupKeys.isEmpty())
        assertFalse(vm.isRetrying)
        assertEquals(2, server.requestCount)
        assertEquals(listOf(good.id, broken.id), AppPreferences(ctx).getPlaylists().map { it.id })
        assertEquals(broken.id, AppPreferences(ctx).getActivePlaylistId())

        // Deleting it takes its error and retry button along, and deleting a playlist mid-load ends the loading.
        vm.deletePlaylist(broken)
        assertNull(vm.error)
        assertFalse(vm.showManualRetryButton)
        // A one-second header delay keeps the load running long enough to delete the playlist
        // mid-load.
        server.enqueue(m3u().setHeadersDelay(1, TimeUnit.SECONDS))
        val slow = Playlist(name = "느린 목록", m3uUrl = server.url("/slow.m3u").toString())
        vm.addOrUpdatePlaylist(slow)
        waitFor("the slow load") { vm.isLoading }
        vm.deletePlaylist(slow)
        // Checked at once, without waiting, so deletion itself must clear isLoading.
        assertFalse(vm.isLoading)
    }

    @Test fun parserRules() {
        val channels = M3uParser.parse(
            """#EXTM3U x-tvg-url="http://epg.example/guide.xml"
            #EXTINF:-1 tvg-id="a.kr" tvg-name="Alpha TV" tvg-logo="http://logo.example/a.png" tvg-chno="7" group-title="Ent",Ignored Title
            http://s.example/a.m3u8
            #EXTINF:-1 tvg-id="b" tvg-logo="http://logo.example/b,1.png",Beta
            #EXTVLCOPT:http-user-agent=Agent
            http://s.example/b.m3u8
            #EXTINF:-1 tvg-logo="https://http%3A%2F%2Fcdn.example%2Fc.png",Gamma
            pipe:///usr/bin/ffmpeg -loglevel fatal -i "https://origin.example/c.m3u8" -c copy -f mpegts pipe:1
            #EXTINF:-1 tvg-logo="logos/d.png" drm_scheme="clearkey" drm_headers='{"X-Token":"t1"}' group-title="DRM",Delta
            #KODIPROP:inputstream.adaptive.license_type=com.widevine.alpha
            #KODIPROP:inputstream.adaptive.license_key=https://lic.example/wv
            https://s.example/d.mpd
            #EXTINF:-1 tvg-logo="None" drm_headers='{not json' group-title="DRM",Epsilon
            https://s.example/e.mpd
            #EXTINF:-1 tvg-logo="https://https://logo.example/f.png",Alpha again
            http://s.example/a.m3u8
            https://s.example/orphan.m3u8
            """.trimIndent()
        )

        // The repeated URL and the URL with no #EXTINF are left out; the first of a pair wins.
        assertEquals(listOf("Alpha TV", "Beta", "Gamma", "Delta", "Epsilon"), channels.map { it.name })
        // Alpha again repeats a's URL and is dropped, so the five names map in order onto a to e;
        // Epsilon's logo "None" comes back null and its id is its URL.
        val (a, b, c, d, e) = channels
        // tvg-name wins over the title after the comma, the x-tvg-url header adds nothing to the
        // channel, and the http logo comes back as https.
        assertEquals(
            Channel("a.kr", "Alpha TV", "https://logo.example/a.png", "http://s.example/a.m3u8", "7", "Ent", null, null, null), a
        )
        // The title is what follows the last comma, so a comma inside an attribute is skipped.
        assertEquals(Channel("b", "Beta", "https://logo.example/b,1.png", "http://s.example/b.m3u8", null, null, null, null, null), b)
        // The stream address is taken out of a pipe:// command; a wrapped, encoded logo is unwrapped.
        assertEquals("https://origin.example/c.m3u8", c.url)
        assertEquals("https://cdn.example/c.png", c.logo)
        // A channel without tvg-id is keyed by its stream address.
        assertEquals(c.url, c.id)
        // KODIPROP lines override the #EXTINF DRM attributes; a relative logo is dropped.
        assertEquals("com.widevine.alpha", d.drmScheme)
        assertEquals("https://lic.example/wv", d.drmLicenseUrl)
        assertEquals(mapOf("X-Token" to "t1"), d.drmHeaders)
        assertNull(d.logo)
        // Broken header JSON gives no headers; DRM attributes do not carry over to the next channel.
        assertEquals(Channel("https://s.example/e.mpd", "Epsilon", null, "https://s.example/e.mpd", null, "DRM", null, null, null), e)
    }

    @Test fun retryCountZeroTriesOnceAndManualRetryWithTwoAttemptsLoadsTheEditedAddress() {
        server.enqueue(status(404))
        // retryCount 0 still makes one attempt, the same as 1.
        val vm = model(retryCount = 0)
        val playlist = Playlist(name = "목록", m3uUrl = server.url("/old.m3u").toString())
        vm.addOrUpdatePlaylist(playlist)
        vm.awaitFailure()

        assertEquals(1, server.requestCount)
        // Formatting with an empty argument gives the message's fixed part; the error must start
        // with it and carry detail after it.
        val prefix = ctx.getString(R.string.m3u_load_failed_message, "")
        assertTrue(vm.error!!, vm.error!!.startsWith(prefix) && vm.error!!.length > prefix.length)
        assertTrue(vm.channels.isEmpty())

        // The user corrects the address, but the server is still down.
        server.enqueue(status(503))
        // copy keeps the id, so this edits the active playlist and fetches /new.m3u at once.
        vm.addOrUpdatePlaylist(playlist.copy(m3uUrl = server.url("/new.m3u").toString()))
        // Waiting for the second request keeps the first failure's state from ending the wait
        // early.
        waitFor("second failure") { server.requestCount == 2 && !vm.isLoading && vm.showManualRetryButton }

        // Two attempts allowed, then the manual retry button: the first attempt fails, the second loads.
        vm.retryCount = 2
        server.enqueue(status(500))
        server.enqueue(m3u())
        vm.refreshData()
        vm.awaitLoaded()

        // There is one request per attempt: /old.m3u once, then /new.m3u for the edit and for both
        // manual attempts.
        assertEquals(listOf("/old.m3u", "/new.m3u", "/new.m3u", "/new.m3u"), List(4) { server.takeRequest().path })
        assertEquals(3, vm.channels.size)
        assertNull(vm.error)
        assertFalse(vm.showManualRetryButton)
    }

    @Test fun cachedChannelsLoadWithoutARequestUntilTheAddressIsEditedAndDeletingFollows() {
        server.enqueue(m3u())
        val first = model(retryCount = 1)
        val playlist = Playlist(name = "목록", m3uUrl = server.url("/list.m3u").toString())
        first.addOrUpdatePlaylist(playlist)
        first.awaitLoaded()
        assertEquals(1, server.requestCount)

        // The next start loads the active playlist from the cache, without asking the server.
        val vm = model(retryCount = 1)
        vm.awaitLoaded("cached channels")
        assertEquals(playlist.id, vm.activePlaylist?.id)
        // toList compares contents whatever list types the two models hold.
        assertEquals(first.channels.toList(), vm.channels.toList())
        assertEquals(first.groupKeys, vm.groupKeys)
        assertEquals(1, server.requestCount)

        // Editing the active playlist's address fetches the new list at once.
        server.enqueue(m3u("#EXTM3U\n#EXTINF:-1 tvg-id=\"z\",Changed\nhttp://127.0.0.1/z.m3u8\n"))
        val edited = playlist.copy(name = "새 이름", m3uUrl = server.url("/other.m3u").toString())
        vm.addOrUpdatePlaylist(edited)
        waitFor("edited playlist's channels") { !vm.isLoading && vm.channels.map { it.name } == listOf("Changed") }
        // Only /other.m3u was added, so the edit fetched the new address and not the cached old
        // one.
        assertEquals(2, server.requestCount)
        assertEquals(listOf("/list.m3u", "/other.m3u"), List(2) { server.takeRequest().path })
        // copy kept the id, so the edit replaced the playlist in place rather than adding one.
        assertEquals(listOf(edited), vm.playlists.toList())
        assertEquals(listOf(edited), AppPreferences(ctx).getPlaylists())

        vm.deletePlaylist(edited)
        assertNull(vm.activePlaylist)
        assertTrue(vm.playlists.isEmpty() && vm.channels.isEmpty())
        assertTrue(AppPreferences(ctx).getPlaylists().isEmpty())

        // A playlist loaded once and edited while another one is active fetches its new address when chosen.
        val p = Playlist(name = "P", m3uUrl = server.url("/p.m3u").toString())
        val q = Playlist(name = "Q", m3uUrl = server.url("/q.m3u").toString())
        server.enqueue(m3u())
        // Only one response is queued: P, added with no active playlist, takes it, and adding Q
        // makes no request of its own, as the recorded paths below show.
        vm.addOrUpdatePlaylist(p)
        vm.addOrUpdatePlaylist(q)
        waitFor("P's channels") { !vm.isLoading && vm.channels.size == 3 }
        server.enqueue(m3u("#EXTM3U\n#EXTINF:-1 tvg-id=\"q\",Old Q\nhttp://127.0.0.1/q.m3u8\n"))
        vm.selectPlaylist(q)
        waitFor("Q's channels") { !vm.isLoading && vm.channels.map { it.name } == listOf("Old Q") }
        vm.selectPlaylist(p)
        // Back on P, its channels come from the cache, and no second /p.m3u is recorded.
        waitFor("P's cached channels") { !vm.isLoading && vm.channels.size == 3 }
        server.enqueue(m3u("#EXTM3U\n#EXTINF:-1 tvg-id=\"q\",New Q\nhttp://127.0.0.1/q.m3u8\n"))
        val movedQ = q.copy(m3uUrl = server.url("/q2.m3u").toString())
        // Q is edited while P is active, and its new address /q2.m3u is fetched by the selection
        // that follows.
        vm.addOrUpdatePlaylist(movedQ)
        vm.selectPlaylist(movedQ)
        waitFor("Q's new address") { !vm.isLoading && vm.channels.map { it.name } == listOf("New Q") }
        assertEquals(listOf("/p.m3u", "/q.m3u", "/q2.m3u"), List(3) { server.takeRequest().path })
    }
}
