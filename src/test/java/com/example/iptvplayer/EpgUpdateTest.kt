/*
 * Tests how the app downloads, parses, merges and refreshes XMLTV guides, using a MockWebServer.
 * setUp gives the server a dispatcher that answers from the files map by path, then writes a
 * two-entry playlist that points back at the server. Each test adds its guide bodies to files and
 * builds the model through startApp. It then either forces a merge with updateEpg or runs
 * EpgUpdateWorker directly. waitUntil is how the tests let time pass: it idles the main looper
 * between polls, so work posted there, such as viewModelScope coroutines and completion callbacks,
 * gets to run.
 */
package com.example.iptvplayer

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.workDataOf
import java.time.Instant
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class EpgUpdateTest {
    /**
     * The Robolectric application context, shared by the preferences, the model factory and
     * WorkManager lookups.
     */
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val server = MockWebServer()
    /**
     * Path-to-body map that tests fill after the server has started. MockWebServer calls the
     * dispatcher on its own threads, so the map is a concurrent one, and an entry added later is
     * served from the next request on.
     */
    private val files = java.util.concurrent.ConcurrentHashMap<String, String>()

    @Before fun setUp() {
        // Answers /cut.xml with a download that breaks off, and every other path from files, or
        // 404 when the path is absent. No test adds /missing.xml, so that path always fails.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                if (request.path == "/cut.xml") {
                    // The single display name is 30,000 characters long, and the socket closes
                    // partway through the body, so the client sees a download that breaks off
                    // rather than an error status.
                    MockResponse().setBody(xmltv(channel("kbs1.kr", "KBS".repeat(10_000))))
                        .setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY)
                } else files[request.path]?.let { MockResponse().setBody(it) } ?: MockResponse().setResponseCode(404)
        }
        // Started here so the playlist below can embed this server's URLs; tearDown shuts it down
        // after each test.
        server.start()
        // The first entry has a tvg-id that the guides use as a channel id. The second has only a
        // name with an HD suffix, so only a display-name match can link it to a guide. The first
        // test expects that match to succeed against a lower-case name without the suffix.
        files["/list.m3u"] = """
            #EXTM3U
            #EXTINF:-1 tvg-id="kbs1.kr" tvg-name="KBS1",KBS1
            ${server.url("/kbs")}
            #EXTINF:-1 tvg-name="MBC (HD)",MBC (HD)
            ${server.url("/mbc")}
        """.trimIndent()
    }

    @After fun tearDown() {
        server.shutdown()
    }

    /**
     * Expected times are written as UTC ISO instants and compared as epoch milliseconds.
     */
    private fun at(iso: String) = Instant.parse(iso).toEpochMilli()

    /**
     * Wraps channel and programme elements in a minimal XMLTV document with an XML declaration.
     */
    private fun xmltv(body: String) = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv>$body</tv>"

    /**
     * Every programme built here runs 12:00 to 13:00 at +0900, which is 03:00 to 04:00 UTC.
     */
    private fun programme(channel: String, title: String) =
        """<programme start="20240101120000 +0900" stop="20240101130000 +0900" channel="$channel"><title>$title</title></programme>"""

    /**
     * With icon null, the channel element gets no icon child at all, so the guide has no logo for
     * it.
     */
    private fun channel(id: String, name: String, icon: String? = null) =
        """<channel id="$id"><display-name>$name</display-name>${icon?.let { "<icon src=\"$it\"/>" } ?: ""}</channel>"""

    /**
     * Polls condition for up to 30 seconds. Each round idles the main looper before a 10 ms sleep,
     * so main-thread work the condition waits on gets to run. On timeout, check throws
     * IllegalStateException naming what was awaited.
     */
    private fun waitUntil(what: String, condition: () -> Boolean) {
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30)
        while (!condition()) {
            check(System.nanoTime() < deadline) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** An active playlist served by the server and [epgUrls] saved in prefs, then the model as the app builds it. */
    private fun startApp(vararg epgUrls: String): MainViewModel {
        // Prefs are written before the model is created, so the model's first load reads this
        // playlist.
        val prefs = AppPreferences(context)
        val playlist = Playlist(id = "p1", name = "TV", m3uUrl = server.url("/list.m3u").toString())
        prefs.savePlaylists(listOf(playlist))
        prefs.saveActivePlaylistId(playlist.id)
        // With no URLs nothing is saved, and the model sees whatever EPG URL list prefs hold by
        // default.
        if (epgUrls.isNotEmpty()) prefs.saveEpgUrls(epgUrls.toMutableList())
        val vm = MainViewModelFactory(context).create(MainViewModel::class.java)
        // The first load counts as finished once the EPG data version has moved past 0 and loading
        // has stopped.
        waitUntil("the first load") { vm.epgDataVersion > 0 && !vm.isLoading }
        // Both playlist entries must be parsed before any guide matching is checked.
        assertEquals(2, vm.channels.size)
        return vm
    }

    /**
     * Runs two steps and waits for each before the next, so the forced download-and-merge starts
     * only after the URL save has completed. The save is launched in viewModelScope, so saved
     * flips only once the main looper has run that coroutine to its end.
     */
    private fun MainViewModel.updateEpg(vararg urls: String) {
        var saved = false
        viewModelScope.launch { saveEpgUrls(urls.toList()); saved = true }
        waitUntil("saveEpgUrls") { saved }
        var done = false
        // The completion callback flips done; waitUntil keeps idling the main looper until it has
        // been called.
        loadAndMergeEpg(isForceUpdate = true) { done = true }
        waitUntil("loadAndMergeEpg") { done }
    }

    /**
     * single throws unless exactly one channel has that name. The result is null when the model
     * returns no guide for the channel.
     */
    private fun MainViewModel.titlesFor(name: String) =
        getEpgForChannel(channels.single { it.name == name })?.map { it.title }

    /**
     * Work infos of the unique chain for one EPG source index, fetched by a blocking get on the
     * returned future.
     */
    private fun uniqueWork(index: Int) =
        WorkManager.getInstance(context).getWorkInfosForUniqueWork("epg_update_global.$index").get()

    @Test fun forcedUpdateDownloadsTheGuideAndMatchesChannelsByIdAndByName() {
        // One guide carries both channels: one matches the playlist's tvg-id, the other matches
        // only by name.
        files["/epg.xml"] = xmltv(
            channel("kbs1.kr", "KBS 1TV", "http://img/kbs.png") + channel("mbc.kr", "mbc", "http://img/mbc.png") +
                programme("kbs1.kr", "뉴스") + programme("mbc.kr", "드라마")
        )
        val vm = startApp()

        vm.updateEpg(server.url("/epg.xml").toString())

        assertEquals(listOf("뉴스"), vm.titlesFor("KBS1"))
        assertEquals(listOf("드라마"), vm.titlesFor("MBC (HD)"))
        // Logos come from the guide's icon elements, through the same id or name match as the
        // programmes.
        assertEquals("http://img/kbs.png", vm.getLogoForChannel(vm.channels.single { it.name == "KBS1" }))
        assertEquals("http://img/mbc.png", vm.getLogoForChannel(vm.channels.single { it.name == "MBC (HD)" }))
        // The TV guide's channel list fills in after the merge, so it is polled rather than read
        // at once.
        waitUntil("the guide's channel list") { vm.tvGuideChannels.size == 2 }
        // The status message ends with a count in parentheses, 1 for this single source.
        assertEquals("EPG 갱신 성공! (1)", vm.epgUpdateStatus)
        assertTrue(vm.lastEpgUpdateTime > 0)
        // The update time is also persisted, so a fresh AppPreferences reads the same value.
        assertEquals(vm.lastEpgUpdateTime, AppPreferences(context).getLastEpgUpdateTime())
        // Deleting the playlist empties the guide's channel list as well.
        vm.deletePlaylist(vm.activePlaylist!!)
        assertTrue(vm.tvGuideChannels.isEmpty())
    }

    @Test fun parserReadsTimesStopsDescriptionsIconsAndNames() {
        // Channel a appears twice, and its programmes come unsorted. They include a missing stop,
        // a colon offset, a zero-length slot, a Z suffix and, for b, a negative offset.
        val result = XmlTvParser.parse(
            xmltv(
                """
                <channel id="a"><display-name>KBS 1TV</display-name><display-name>KBS1</display-name>
                  <icon src="http://i/a1.png"/><icon src="http://i/a2.png"/></channel>
                <channel id="b"><display-name>EBS</display-name></channel>
                <channel id="a"><display-name>K1</display-name></channel>
                <programme start="20240101130000 +0900" channel="a"><title>Second</title></programme>
                <programme start="20240101120000 +0900" stop="20240101123000 +09:00" channel="a">
                  <title>First</title><desc>설명</desc></programme>
                <programme start="20240101050000Z" stop="20240101050000Z" channel="a"><title>Third</title></programme>
                <programme start="20231231220000 -0500" stop="20231231230000 -0500" channel="b"><title>Eve</title></programme>
                """
            ).byteInputStream()
        )
        // Worked numbers: 12:00 +0900 is 03:00Z, so First sorts before Second at 04:00Z. First's
        // stop of 12:30 +09:00 gives 03:30Z. Second ends at Third's start, 05:00Z, and Third ends
        // at 06:00Z.
        assertEquals(
            listOf(
                Programme("First", "설명", at("2024-01-01T03:00:00Z"), at("2024-01-01T03:30:00Z")),
                // no stop: the next start; a stop not after the start, and last: start + 1 hour
                Programme("Second", null, at("2024-01-01T04:00:00Z"), at("2024-01-01T05:00:00Z")),
                Programme("Third", null, at("2024-01-01T05:00:00Z"), at("2024-01-01T06:00:00Z"))
            ),
            result.programmesByChannelId["a"]
        )
        // 22:00 at -0500 is 03:00Z on the following day, so an offset that crosses midnight also
        // moves the date.
        assertEquals(
            listOf(Programme("Eve", null, at("2024-01-01T03:00:00Z"), at("2024-01-01T04:00:00Z"))),
            result.programmesByChannelId["b"]
        )
        // Every display name of both a elements maps to a, including the second element's K1;
        // names are map keys, so each keeps one id.
        assertEquals(mapOf("KBS 1TV" to "a", "KBS1" to "a", "K1" to "a", "EBS" to "b"), result.channelIdByName)
        // Of the two icons on the first a element only the first is kept, and the later a element
        // with no icon does not clear it.
        assertEquals("http://i/a1.png", result.channelInfoById["a"]?.iconUrl)
        assertNull(result.channelInfoById["b"]?.iconUrl)
    }

    @Test fun aFailingSourceLeavesTheOthersAndAMappedSourceComesFirst() {
        files["/a.xml"] = xmltv(channel("kbs1.kr", "KBS 1TV") + programme("kbs1.kr", "A 뉴스"))
        files["/b.xml"] = xmltv(
            channel("kbs.b", "KBS-1") + channel("mbc.b", "MBC") + programme("kbs.b", "B 뉴스") + programme("mbc.b", "B 드라마")
        )
        val vm = startApp()

        // Source indexes follow list order: 0 is a.xml, 1 is the 404 path, and 2 is b.xml.
        vm.updateEpg(server.url("/a.xml").toString(), server.url("/missing.xml").toString(), server.url("/b.xml").toString())

        // The source whose download failed leaves no cache file at its index.
        assertFalse(EpgCacheManager.getEpgFile(context, 1).exists())
        // Unmapped: the first source that knows the channel, by id before the later source's name.
        assertEquals(listOf("A 뉴스"), vm.titlesFor("KBS1"))
        // This channel exists only in b.xml, matched by its display name without the HD suffix.
        assertEquals(listOf("B 드라마"), vm.titlesFor("MBC (HD)"))
        // Mapping the channel to source 2 takes that source's programme. There it is matched only
        // through the display name written with a hyphen, even though source 0 knows the channel
        // by id.
        vm.setEpgSourceForChannel("kbs1.kr", 2)
        assertEquals(listOf("B 뉴스"), vm.titlesFor("KBS1"))
        // A mapping to the source that failed falls back to scanning all sources.
        vm.setEpgSourceForChannel("kbs1.kr", 1)
        assertEquals(listOf("A 뉴스"), vm.titlesFor("KBS1"))
    }

    @Test fun scheduledRunDownloadsOnlyOnWifiAndAlwaysQueuesTheNextRun() {
        files["/epg.xml"] = xmltv(channel("kbs1.kr", "KBS 1TV"))
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        // Replaces the active network's capabilities with ones that hold only the given transport
        // type.
        fun network(transport: Int) = shadowOf(cm).setNetworkCapabilities(
            cm.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(transport) }
        )
        // Calls doWork directly on the test thread, bypassing WorkManager's own scheduling.
        // force_update is false, as for a scheduled run.
        fun run(url: String, index: Int) = runBlocking {
            TestListenableWorkerBuilder<EpgUpdateWorker>(context).setInputData(
                workDataOf("playlist_id" to "global_epg", "epg_url" to url, "epg_index" to index, "force_update" to false)
            ).build().doWork()
        }
        val url = server.url("/epg.xml").toString()

        network(NetworkCapabilities.TRANSPORT_CELLULAR)
        // On cellular the run fails before any request reaches the server.
        assertEquals(ListenableWorker.Result.failure(), run(url, 1))
        assertEquals(0, server.requestCount)
        val waiting = uniqueWork(1).single()
        assertEquals(WorkInfo.State.ENQUEUED, waiting.state)
        // The next run is still queued, 12 hours out, which is the EPG interval default that the
        // settings test expects.
        assertEquals(TimeUnit.HOURS.toMillis(12), waiting.initialDelayMillis)

        network(NetworkCapabilities.TRANSPORT_WIFI)
        assertEquals(ListenableWorker.Result.success(), run(url, 1))
        // The cache file for index 1 holds the served body byte for byte as text.
        assertEquals(files["/epg.xml"], EpgCacheManager.getEpgFile(context, 1).readText())
        val next = uniqueWork(1).filter { it.state == WorkInfo.State.ENQUEUED }.single()
        // A fresh work request has replaced the waiting one under the same unique name.
        assertNotEquals(waiting.id, next.id)
        // A download that breaks off keeps the cached guide and queues the next run as well.
        assertEquals(ListenableWorker.Result.failure(), run(server.url("/cut.xml").toString(), 1))
        assertEquals(files["/epg.xml"], EpgCacheManager.getEpgFile(context, 1).readText())
        assertNotEquals(next.id, uniqueWork(1).single { it.state == WorkInfo.State.ENQUEUED }.id)

        // A failed download queues the next run too, unless automatic updates are off.
        assertEquals(ListenableWorker.Result.failure(), run(server.url("/missing.xml").toString(), 2))
        assertEquals(WorkInfo.State.ENQUEUED, uniqueWork(2).single().state)
        // Interval 0 is the off value: after saving it, the failed run at index 0 leaves that
        // chain with no work at all.
        AppPreferences(context).saveEpgUpdateInterval(0)
        assertEquals(ListenableWorker.Result.failure(), run(server.url("/missing.xml").toString(), 0))
        assertTrue(uniqueWork(0).isEmpty())
    }

    @Test fun intervalZeroCancelsTheUpdateChain() {
        files["/epg.xml"] = xmltv(channel("kbs1.kr", "KBS 1TV") + programme("kbs1.kr", "뉴스"))
        val url = server.url("/epg.xml").toString()
        // The middle URL is empty, so of the three sources, index 1 has nothing to download.
        val vm = startApp(url, "", url)
        for (index in listOf(0, 2)) assertEquals(1, uniqueWork(index).count { it.state == WorkInfo.State.ENQUEUED })
        // The empty source gets no work chain at all.
        assertTrue(uniqueWork(1).isEmpty())

        vm.saveEpgUpdateInterval(0)

        // Saving interval 0 cancels the queued runs of every source rather than dropping them, so
        // all their infos read CANCELLED.
        for (index in listOf(0, 2)) assertTrue(uniqueWork(index).all { it.state == WorkInfo.State.CANCELLED })
    }
}
