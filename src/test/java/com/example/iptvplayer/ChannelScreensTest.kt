/*
 * Drives the 재생목록 and 채널 관리 tabs through MainActivity. The playlist comes from MockWebServer, and
 * two EPG guides are written straight into the EPG cache. The setup rule runs before the compose
 * rule launches the activity, so prefs, cache files and the first queued response are ready for
 * the first load. Tests wait for on-air titles before acting, and some reach into the activity's
 * view model or AppPreferences to check what the UI changed. The guide times are built around one
 * fixed now, so what is on air is the same across all steps of a test.
 */
package com.example.iptvplayer

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.os.Binder
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale

/** The 재생목록 and 채널 관리 tabs, driven through MainActivity: a playlist on MockWebServer and two EPG sources. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ChannelScreensTest {
    /**
     * Taken afresh on each access, so it is read only once Robolectric has set up the application.
     */
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * Fixed once per test instance, so the guide times and the date shown in the dialog share one
     * reference point.
     */
    private val now = System.currentTimeMillis()
    private val server = MockWebServer()

    /**
     * Formats a time as UTC with an explicit +0000 offset, so the parser does not fall back to the
     * device time zone.
     */
    private fun xmltvTime(ms: Long) = DateTimeFormatter.ofPattern("yyyyMMddHHmmss +0000").withZone(ZoneOffset.UTC).format(Instant.ofEpochMilli(ms))
    private fun programme(ch: String, title: String, from: Long, to: Long) =
        """<programme channel="$ch" start="${xmltvTime(from)}" stop="${xmltvTime(to)}"><title>$title</title></programme>"""
    private val hour = 3_600_000L

    /**
     * STREAM is swapped for the server URL before serving. Whiskey and Xray carry no tvg-id, so
     * they have no EPG match.
     */
    private val m3u = """
        #EXTM3U
        #EXTINF:-1 tvg-id="kbs1" group-title="지상파",KBS1
        STREAM/kbs1
        #EXTINF:-1 tvg-id="mbc" group-title="지상파",MBC
        STREAM/mbc
        #EXTINF:-1 tvg-id="ytn" group-title="뉴스",YTN
        STREAM/ytn
        #EXTINF:-1 group-title="뉴스",Whiskey
        STREAM/whiskey
        #EXTINF:-1 group-title="뉴스",Xray
        STREAM/xray
    """.trimIndent()
    /**
     * KBS1 and YTN are on air now, while MBC's only programme ended an hour ago.
     */
    private val epg1 = "<tv>" + programme("kbs1", "아침마당", now - hour / 2, now + hour / 2) +
        programme("mbc", "지난 방송", now - 2 * hour, now - hour) + programme("ytn", "뉴스특보", now - hour, now + hour) + "</tv>"
    /**
     * A second source with a different KBS1 title, used when the channel's EPG source is switched.
     */
    private val epg2 = "<tv>" + programme("kbs1", "두번째 편성", now - hour / 2, now + hour / 2) + "</tv>"

    /**
     * Outer rule of the chain, so it starts the server, queues the playlist response and writes
     * prefs and cache before the activity launches.
     */
    private val setup = object : ExternalResource() {
        override fun before() {
            server.start()
            server.enqueue(MockResponse().setBody(m3u.replace("STREAM", server.url("/live").toString())))
            val prefs = AppPreferences(context)
            prefs.savePlaylists(listOf(Playlist("p1", "테스트", server.url("/list.m3u").toString())))
            prefs.saveActivePlaylistId("p1")
            // One retry keeps a failed fetch from stalling the test.
            prefs.saveRetryCount(1)
            // The third EPG URL is blank, so only two sources are ever fetched.
            prefs.saveEpgUrls(mutableListOf(server.url("/epg1.xml").toString(), server.url("/epg2.xml").toString(), ""))
            // The guides go straight into the EPG cache, which the load reads when present, so the first load asks
            // the server for the playlist alone.
            EpgCacheManager.getEpgFile(context, 0).writeText(epg1)
            EpgCacheManager.getEpgFile(context, 1).writeText(epg2)
        }
        override fun after() = server.shutdown()
    }

    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * The chain puts setup around the compose rule, so setup finishes before launch and the server
     * shuts down after the activity.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(setup).around(compose)

    /**
     * Resolved on each use through the activity's provider, so it is always the activity's own
     * view model.
     */
    private val viewModel get() = ViewModelProvider(compose.activity, MainViewModelFactory(compose.activity))[MainViewModel::class.java]
    /**
     * The favourite icon inside the row that holds the given channel name.
     */
    private fun star(name: String) = compose.onNode(hasContentDescription("즐겨찾기") and hasAnyAncestor(hasText(name)))
    /**
     * A check that does not fail the test, used inside waitUntil.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    // The list is up once the EPG's on-air titles show under the channel names.
    private fun awaitLoaded() = compose.waitUntil(20_000) { shown("아침마당") && shown("뉴스특보") }

    @Test fun searchMatchesNameOrOnAirTitleAndGroupFilters() {
        awaitLoaded()
        // The first node that accepts text input is the search field.
        val search = compose.onAllNodes(hasSetTextAction()).onFirst()
        search.performTextInput("mbc")
        compose.onNodeWithText("MBC").assertExists()
        compose.onNodeWithText("KBS1").assertDoesNotExist()
        compose.onNode(hasContentDescription("검색어 지우기")).performClick()
        search.performTextInput("아침")
        compose.onNodeWithText("KBS1").assertExists()
        compose.onNodeWithText("MBC").assertDoesNotExist()
        // MBC's only programme has ended, so its title no longer finds the channel.
        compose.onNode(hasContentDescription("검색어 지우기")).performClick()
        search.performTextInput("지난")
        compose.onNodeWithText("표시할 채널이 없습니다.").assertExists()
        compose.onNode(hasContentDescription("검색어 지우기")).performClick()

        compose.onNodeWithText("그룹").performClick()
        compose.onNodeWithText("뉴스").performClick()
        compose.onNodeWithText("YTN").assertExists()
        compose.onNodeWithText("KBS1").assertDoesNotExist()
        compose.onNodeWithText("그룹").performClick()
        // onFirst because 전체 can match more than one node once the group menu is open.
        compose.onAllNodesWithText("전체").onFirst().performClick()
        compose.onNodeWithText("KBS1").assertExists()
    }

    @Test fun starredChannelShowsInFavouritesUntilUnstarred() {
        awaitLoaded()
        star("KBS1").performClick()
        // Channels without a tvg-id are starred one at a time.
        star("Whiskey").performClick()
        compose.onNodeWithText("채널 관리").performClick()
        compose.onNodeWithText("KBS1").assertExists()
        compose.onNodeWithText("Whiskey").assertExists()
        compose.onNodeWithText("MBC").assertDoesNotExist()
        compose.onNodeWithText("Xray").assertDoesNotExist()
        star("KBS1").performClick()
        star("Whiskey").performClick()
        compose.onNodeWithText("즐겨찾기 채널이 없습니다.").assertExists()
    }

    @Test fun openedChannelsListNewestFirstInRecentsUntilCleared() {
        // The player screen binds PlayerService for its MediaController; Robolectric would connect it with a null
        // name, which MediaController trips on. This binder answers nothing, so the controller stays unconnected.
        // (With the real service's binder it connects, but the test's unconfined effect dispatcher resumes
        // PlayerScreen's effect after withContext(IO) on an IO thread, where MediaController refuses the call.)
        shadowOf(context as Application).setComponentNameAndServiceForBindService(ComponentName(context, PlayerService::class.java), Binder())
        awaitLoaded()
        for (name in listOf("KBS1", "MBC")) {
            compose.onNodeWithText(name).performClick()
            compose.onNodeWithText("설정").assertDoesNotExist() // the player route has no bottom bar
            val vm = viewModel
            assertEquals(name, vm.selectedChannel?.name)
            // The list the player works from is in name order, not in playlist order.
            assertEquals(listOf("KBS1", "MBC", "Whiskey", "Xray", "YTN"), vm.currentChannelList.map { it.name })
            // PlayerScreen adds the channel to the recents once its controller has started it; here the test does.
            compose.runOnIdle { vm.addChannelToRecents(vm.selectedChannel!!) }
            // Back returns to the list before the next channel is opened.
            compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        }
        compose.onNodeWithText("채널 관리").performClick()
        compose.onNodeWithText("최근 채널").performClick()
        // Compares the rows' top edges on screen to check their order.
        val tops = listOf("MBC", "KBS1").map { compose.onNodeWithText(it).fetchSemanticsNode().boundsInRoot.top }
        assertTrue("MBC, opened last, comes first: $tops", tops[0] < tops[1])
        compose.onNodeWithText("초기화").performClick()
        // Picks the confirm button inside the dialog, not the 초기화 button on the screen behind it.
        compose.onNode(hasText("초기화") and hasAnyAncestor(isDialog())).performClick()
        compose.onNodeWithText("최근 시청한 채널이 없습니다.").assertExists()
        // Clearing also empties the stored recent channel URLs.
        assertEquals(emptyList<String>(), AppPreferences(context).getRecentChannelUrls())
    }

    @Test fun refreshNowInSettingsShowsTheChangedGuideInTheList() {
        awaitLoaded()
        // 지금 갱신 asks for each source in turn.
        server.enqueue(MockResponse().setBody(epg1.replace("아침마당", "긴급 편성")))
        server.enqueue(MockResponse().setBody(epg2))
        compose.onNodeWithText("설정").performClick()
        compose.onNodeWithText("지금 갱신").performScrollTo().performClick()
        // The button keeps its spinner until the downloaded guides are merged.
        compose.waitUntil(20_000) { shown("EPG 갱신 성공! (2)") && shown("지금 갱신") }
        // The playlist from the first load, then one request per non-blank EPG URL in order.
        assertEquals(listOf("/list.m3u", "/epg1.xml", "/epg2.xml"), List(3) { server.takeRequest().path })
        compose.onNodeWithText("재생목록").performClick()
        compose.onNodeWithText("긴급 편성").assertExists()
        compose.onNodeWithText("아침마당").assertDoesNotExist()
    }

    @Test fun longPressShowsTheEpgAndPicksAnEpgSource() {
        awaitLoaded()
        compose.onNodeWithText("KBS1").performTouchInput { longClick() }
        compose.onNodeWithText("EPG 보기").performClick()
        val start = now - hour / 2
        val dialog = hasAnyAncestor(isDialog())
        compose.onNode(hasText("아침마당") and dialog).assertExists()
        // The dialog's date heading, formatted in the Korean locale for the programme's start.
        compose.onNode(hasText(SimpleDateFormat("MM월 dd일 (E)", Locale.KOREA).format(Date(start))) and dialog).assertExists()
        compose.onNode(hasText("닫기") and dialog).performClick()

        compose.onNodeWithText("KBS1").performTouchInput { longClick() }
        compose.onNodeWithText("EPG 소스 선택").performClick()
        // EPG 2 is the second source, stored as zero-based index 1.
        compose.onNodeWithText("EPG 2").performClick()
        compose.onNodeWithText("두번째 편성").assertExists()
        // The choice is saved as a mapping from tvg-id to the source index.
        assertEquals(mapOf("kbs1" to 1), AppPreferences(context).getEpgChannelMappings())
    }
}
