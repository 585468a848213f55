/*
 * Drives the 방송정보 tab of MainActivity launched through ActivityScenario, with an empty compose
 * rule attached to whatever activity is shown. setUp serves a playlist of four numbered channels
 * and saves it as active. It also writes programmes straight into the EPG cache file for slot 0,
 * timed in whole minutes around the current minute. The tests check the guide's order and tap
 * actions, the reminder alarm and the notification that opens the player, and deleting from the
 * reservation list. They do this through screen nodes, the model, and Robolectric's alarm and
 * notification shadows.
 */
package com.example.iptvplayer

import android.app.AlarmManager
import android.app.Application
import android.content.ComponentName
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlarmManager
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/** The 방송정보 tab's jobs: the guide, reserving, the reminder that opens the player, the reservation list. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class TvGuideReservationTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val server = MockWebServer()
    private val min = 60_000L
    /**
     * Now rounded down to the minute, e.g. 12:34:56.789 becomes 12:34:00.000, so every programme
     * edge and the reminder time is a whole number of minutes.
     */
    private val base = System.currentTimeMillis() / min * min
    /**
     * As strings the numbers sort "11" < "20" < "3" < "5", while the guide is expected as 3, 11,
     * 20, so this checks a numeric order.
     */
    private val chNo = mapOf("Charlie" to "20", "Alpha" to "3", "Bravo" to "11", "Delta" to "5")

    @Before fun setUp() {
        server.dispatcher = object : Dispatcher() {
            // Only /list.m3u is served; the saved EPG address gets 404, so the guide's programmes
            // are those of the cached file.
            override fun dispatch(request: RecordedRequest) = if (request.path == "/list.m3u") MockResponse().setBody(
                "#EXTM3U\n" + chNo.entries.joinToString("") { (n, no) -> "#EXTINF:-1 tvg-id=\"$n\" tvg-chno=\"$no\",$n\n${url(n)}\n" }
            ) else MockResponse().setResponseCode(404)
        }
        server.start()
        val prefs = AppPreferences(context)
        val playlist = Playlist(name = "p", m3uUrl = server.url("/list.m3u").toString())
        prefs.savePlaylists(listOf(playlist))
        prefs.saveActivePlaylistId(playlist.id)
        prefs.saveEpgUrls(mutableListOf(server.url("/epg.xml").toString(), "", ""))
        // Delta has no programmes, so it is left out of the guide.
        val fmt = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        // Offsets are minutes from base: A-now runs from 30 minutes ago to 10 from now, and A-next
        // from 10 to 40.
        fun p(ch: String, title: String, from: Int, to: Int) =
            "<programme channel=\"$ch\" start=\"${fmt.format(base + from * min)}\" stop=\"${fmt.format(base + to * min)}\"><title>$title</title></programme>"
        EpgCacheManager.getEpgFile(context, 0).writeText(
            "<tv>" + p("Alpha", "A-now", -30, 10) + p("Alpha", "A-next", 10, 40) +
                p("Bravo", "B-now", -30, 60) + p("Charlie", "C-now", -30, 60) + "</tv>"
        )
        // Lets the app schedule exact alarms, so a reservation sets one.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        // No media session to bind to here: the player opens, its controller never connects.
        shadowOf(context as Application).declareComponentUnbindable(ComponentName(context, PlayerService::class.java))
    }

    @After fun tearDown() = server.shutdown()

    private fun url(name: String) = server.url("/live/$name").toString()

    /**
     * id is the name, matching the tvg-id the served playlist gives each channel.
     */
    private fun channel(name: String) = Channel(name, name, null, url(name), chNo[name], null, null, null, null)

    /**
     * Lets Compose settle between checks, within 15 s of wall-clock time.
     */
    private fun until(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            compose.waitForIdle()
            Thread.sleep(20)
        }
    }

    private fun launch(intent: Intent? = null): MainViewModel {
        val scenario = if (intent == null) ActivityScenario.launch(MainActivity::class.java) else ActivityScenario.launch<MainActivity>(intent)
        lateinit var vm: MainViewModel
        // onActivity runs synchronously, so vm is set before it is returned.
        scenario.onActivity { vm = ViewModelProvider(it, MainViewModelFactory(it))[MainViewModel::class.java] }
        return vm
    }

    private fun top(node: SemanticsNodeInteraction) = node.fetchSemanticsNode().boundsInRoot.top

    /**
     * Programme and channel text also appears in the guide behind the dialog, so matches are
     * limited to dialog nodes.
     */
    private fun inDialog(text: String) = compose.onNode(hasText(text) and hasAnyAncestor(isDialog()))

    @Test fun guideListsEpgChannelsByNumberAndATapReservesOrWatches() {
        val vm = launch()
        until("guide channels") { vm.tvGuideChannels.size == 3 }
        compose.onNodeWithText("방송정보").performClick()
        compose.waitForIdle()
        val rows = listOf("3 Alpha", "11 Bravo", "20 Charlie").map { top(compose.onNodeWithText(it)) }
        // Rows are ordered top to bottom by channel number, and Delta, with no programmes, has no
        // row.
        assertEquals(rows.sorted(), rows)
        compose.onNodeWithText("5 Delta").assertDoesNotExist()

        compose.onNodeWithText("A-next").performClick()
        inDialog("Alpha").assertExists()
        // Matches the clickable node with this text inside the dialog, so any other 시청 예약 text is
        // not matched.
        compose.onNode(hasText("시청 예약") and hasClickAction() and hasAnyAncestor(isDialog())).performClick()
        compose.waitForIdle()
        val r = vm.watchReservations.single()
        // A-next starts 10 minutes after base, so the reservation's start is base + 10 min.
        assertEquals(listOf("A-next", url("Alpha"), base + 10 * min), listOf(r.programmeTitle, r.channelUrl, r.startTime))
        compose.onNodeWithContentDescription("시청 예약").assertExists()
        compose.onNodeWithText("A-next").performClick()
        // Tapping a reserved programme again offers 예약 취소 instead of reserving.
        inDialog("예약 취소").performClick()
        compose.waitForIdle()
        assertTrue(vm.watchReservations.isEmpty())

        compose.onNodeWithText("B-now").performClick()
        // B-now is on air, so the dialog offers 지금 시청하기; choosing it selects Bravo and leaves the
        // tab for the player.
        inDialog("지금 시청하기").performClick()
        compose.waitForIdle()
        assertEquals(url("Bravo"), vm.selectedChannel?.url)
        compose.onNodeWithText("방송정보").assertDoesNotExist()
        compose.onNodeWithText("Bravo").assertExists()
    }

    @Test fun reservationRemindsFiveMinutesAheadAndTheNotificationOpensThePlayer() {
        // Built without an activity, so the alarm comes from the model alone.
        val vm = MainViewModelFactory(context).create(MainViewModel::class.java)
        vm.addWatchReservation(channel("Alpha"), Programme("A-next", null, base + 30 * min, base + 60 * min))
        val alarm = shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms.single()
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type)
        // The reminder comes five minutes ahead: a start at base + 30 min gives a trigger at base
        // + 25 min.
        assertEquals(base + 25 * min, alarm.triggerAtTime)

        // Firing the alarm's PendingIntent posts the reminder once the main looper runs.
        alarm.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
        val notification = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.single()
        // This is the intent the notification's tap would start, used to launch the activity as a
        // tap would.
        val tap = shadowOf(notification.contentIntent).savedIntent

        val app = launch(tap)
        until("player channel") { app.selectedChannel != null }
        assertEquals(url("Alpha"), app.selectedChannel?.url)
        assertTrue(app.isLaunchedFromNotification)
        compose.onNodeWithText("방송정보").assertDoesNotExist()
        compose.onNodeWithText("Alpha").assertExists()
    }

    @Test fun reservationListRemovesOneAndClearsPastAfterConfirming() {
        // One reservation ended an hour ago; the other started 10 minutes ago and runs another
        // hour.
        val now = System.currentTimeMillis()
        AppPreferences(context).saveWatchReservations(listOf(
            WatchReservation(channelName = "Alpha", channelUrl = url("Alpha"), programmeTitle = "P-old", startTime = now - 120 * min, stopTime = now - 60 * min),
            WatchReservation(channelName = "Bravo", channelUrl = url("Bravo"), programmeTitle = "A-now", startTime = now - 10 * min, stopTime = now + 60 * min)
        ))
        val vm = launch()
        compose.runOnIdle { vm.addWatchReservation(channel("Charlie"), Programme("U-next", null, now + 60 * min, now + 90 * min)) }
        val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
        // There is one alarm in all, the added U-next's, since removing it below leaves none.
        assertEquals(1, alarms.scheduledAlarms.size)
        compose.onNodeWithText("방송정보").performClick()
        compose.onNodeWithText("시청 예약").performClick()

        // The delete icon inside the row that also holds the U-next text.
        compose.onNode(hasContentDescription("예약 삭제") and hasParent(hasAnyChild(hasText("U-next")))).performClick()
        compose.onNodeWithText("U-next").assertDoesNotExist()
        assertEquals(0, alarms.scheduledAlarms.size)

        // Clearing past entries removes only P-old, whose stop time has passed; A-now is still
        // airing and stays, both in the list and in preferences.
        compose.onNodeWithText("기록 지우기").performClick()
        inDialog("삭제").performClick()
        compose.onNodeWithText("P-old").assertDoesNotExist()
        compose.onNodeWithText("A-now").assertExists()
        assertEquals(listOf("A-now"), AppPreferences(context).getWatchReservations().map { it.programmeTitle })
    }
}
