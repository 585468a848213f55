/*
 * Robolectric tests of the watch-reservation rules in MainViewModel: how the reservation list
 * sorts reservations into sections at exact boundary instants, when a lead-time alarm is
 * scheduled, that removing a reservation cancels only its own alarm, and that NotificationReceiver
 * posts nothing without a channel URL. All tests share one view model built from the application
 * context. The list test swaps it for the activity's own view model so the screen shows the
 * reservations it adds.
 */
package com.example.iptvplayer

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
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
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/**
 * Edges of the reservation rules. The app's package is instrumented so that its
 * System.currentTimeMillis() reads Robolectric's paused clock, SystemClock.uptimeMillis(), which
 * stands still unless a test moves it: "now" here is exactly the app's now.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp", instrumentedPackages = ["com.example.iptvplayer"])
class WatchReservationRulesTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private var vm = MainViewModelFactory(context).create(MainViewModel::class.java)
    private val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
    private val ch = Channel("a", "Alpha", null, "http://127.0.0.1/a", "1", null, null, null, null)
    private val min = 60_000L
    private val now get() = SystemClock.uptimeMillis()

    @Before fun exactAlarmsAllowed() = ShadowAlarmManager.setCanScheduleExactAlarms(true)

    /**
     * Stop defaults to 30 minutes after start. The helper returns the last reservation in the
     * list, which relies on addWatchReservation appending.
     */
    private fun reserve(title: String, start: Long, stop: Long = start + 30 * min) =
        vm.addWatchReservation(ch, Programme(title, null, start, stop)).let { vm.watchReservations.last() }

    @Test fun listSplitsStartEqualNowAsAiringAndStopEqualNowAsPast() {
        // Frames then take no time, so the clock moves only when this test moves it.
        ShadowChoreographer.setFrameDelay(Duration.ZERO)
        ActivityScenario.launch(MainActivity::class.java).onActivity {
            // Reservations must go through the activity's view model, or the screen would never
            // show them.
            vm = ViewModelProvider(it, MainViewModelFactory(it))[MainViewModel::class.java]
        }
        compose.onNodeWithText("방송정보").performClick()
        compose.onNodeWithText("시청 예약").performClick()
        // A new instant for the list, whose sections are remembered per instant.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1))
        val t = now
        // The three reservations sit exactly on the boundaries: one starts at t, one stops at t,
        // and one starts one millisecond after t.
        compose.runOnUiThread {
            reserve("Starts-now", t, t + 60 * min)
            reserve("Ends-now", t - 60 * min, t)
            reserve("Starts-later", t + 1)
        }
        compose.waitForIdle()
        // The clock must not have moved while composing, or the boundaries would no longer fall on
        // "now".
        assertEquals(t, now)
        // Each label's top coordinate is read. Ascending order means each title appears under its
        // expected heading, in this order.
        val order = listOf("현재 시청 가능", "Starts-now", "시청 예약 목록", "Starts-later", "시청 완료/놓친 방송", "Ends-now")
            .map { compose.onNodeWithText(it).fetchSemanticsNode().boundsInRoot.top }
        assertEquals(order.sorted(), order)

        // Only "Ends-now" goes, since a stop equal to now already counts as past.
        vm.clearPastReservations()
        assertEquals(listOf("Starts-now", "Starts-later"), vm.watchReservations.map { it.programmeTitle })
    }

    @Test fun alarmGoesOffTheLeadTimeBeforeStartOnlyWhileThatMomentIsAhead() {
        // The lead time is 10 minutes.
        vm.saveNotificationTime(10)
        reserve("Just-in-time", now + 10 * min + 1)
        // A start of now + 10 min + 1 gives a trigger of start − 10 min = now + 1, just ahead.
        assertEquals(now + 1, alarms.scheduledAlarms.single().triggerAtTime)
        // The trigger would be now − 1, already past, so no alarm is added.
        reserve("Too-late", now + 10 * min - 1)
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        // With exact alarms refused, the reservation is still kept but gets no alarm, hence three
        // reservations and one alarm.
        reserve("Not-allowed", now + 60 * min)
        assertEquals(1, alarms.scheduledAlarms.size)
        assertEquals(3, vm.watchReservations.size)
    }

    @Test fun removingAReservationCancelsItsOwnAlarmOnly() {
        val first = reserve("First", now + 60 * min)
        val second = reserve("Second", now + 120 * min)
        vm.removeWatchReservation(first)
        val left = alarms.scheduledAlarms.single()
        // The remaining alarm's intent carries the second reservation's id, so only the first
        // alarm was cancelled.
        assertEquals(second.id, shadowOf(left.operation).savedIntent.getStringExtra("reservation_id"))
        vm.removeWatchReservation(second)
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test fun receiverPostsNothingWithoutAChannelUrl() {
        val intent = Intent(context, NotificationReceiver::class.java)
            .putExtra("channel_name", "Alpha").putExtra("programme_title", "News").putExtra("reservation_id", "r1")
        // The intent carries a name, a title and an id but no channel URL.
        NotificationReceiver().onReceive(context, intent)
        assertTrue(shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
    }
}
