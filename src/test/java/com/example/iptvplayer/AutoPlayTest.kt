/*
 * Tests auto-play at launch against a MockWebServer playlist, with Robolectric shadows simulating
 * the Bluetooth adapter and A2DP profile. servePlaylist stores the playlist, auto-play flag,
 * chosen channel and device choice in AppPreferences before the activity or view model exists,
 * because the first load reads them. A test either launches MainActivity and takes its view model,
 * or builds the view model straight from the factory. It then polls with idleUntil while the main
 * looper is idled by hand. a2dpProxy sets which devices the A2DP proxy reports as connected before
 * a condition check.
 */
package com.example.iptvplayer

import android.app.Application
import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.IBinder
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.lifecycle.ViewModelProvider
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import java.net.InetAddress

/** Auto-play at launch: the first load opens the player on the chosen channel when its conditions hold. */
@RunWith(RobolectricTestRunner::class)
class AutoPlayTest {
    /**
     * An empty compose rule, because each test starts the activity itself through ActivityScenario
     * or runs without one.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val prefs = AppPreferences(context)
    private val server = MockWebServer()
    /**
     * The shadowed adapter that servePlaylist's device choice and the a2dpProxy helper are checked
     * against.
     */
    private val adapter = context.getSystemService(BluetoothManager::class.java)!!.adapter
    /**
     * The address value the model treats as "auto-play regardless of Bluetooth", as the tests
     * below assert.
     */
    private val always = MainViewModel.ALWAYS_ALLOW_ADDRESS

    @After fun stopServer() = server.shutdown()

    /** Serves a two-channel playlist as the active one, auto-play set to the second; returns both URLs. */
    private fun servePlaylist(autoPlay: Boolean, devices: Set<String>): Pair<String, String> {
        // Binds to loopback on port 0, so a free port is picked and the URLs below carry it.
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        val news = server.url("/news.m3u8").toString()
        val music = server.url("/music.m3u8").toString()
        // Every request gets the same two-channel M3U body, whatever its path.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                MockResponse().setBody("#EXTM3U\n#EXTINF:-1,뉴스채널\n$news\n#EXTINF:-1,음악채널\n$music\n")
        }
        prefs.savePlaylists(listOf(Playlist("p1", "목록", server.url("/list.m3u").toString())))
        prefs.saveActivePlaylistId("p1")
        prefs.isAutoPlayEnabled = autoPlay
        // The second channel is chosen, so a start on it cannot be mistaken for a default
        // first-channel pick.
        prefs.saveAutoPlayChannelUrl(music)
        prefs.saveAutoPlayBluetoothDeviceAddresses(devices)
        // Robolectric would answer the player's bind to PlayerService with a null component name,
        // which Media3 cannot take; unbound, the player screen shows without playing.
        shadowOf(context as Application).declareActionUnbindable(MediaSessionService.SERVICE_INTERFACE)
        return news to music
    }

    private fun idleUntil(what: String, condition: () -> Boolean) {
        // The deadline is 30 seconds in nanoseconds. The load runs off the main thread, so the
        // loop idles the main looper and sleeps between checks.
        val deadline = System.nanoTime() + 30_000_000_000
        while (!condition()) {
            check(System.nanoTime() < deadline) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // A final idle runs anything posted while the condition was turning true.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The first load has passed its auto-play step and finished. */
    private fun awaitFirstLoad(model: MainViewModel) =
        idleUntil("first load") { model.initialLoadAttempted && !model.isLoading }

    private fun ActivityScenario<MainActivity>.model(): MainViewModel {
        var model: MainViewModel? = null
        // Goes through the same provider and factory as the activity, so this returns the
        // activity's own view model instead of a new one.
        onActivity { model = ViewModelProvider(it, MainViewModelFactory(it))[MainViewModel::class.java] }
        // onActivity runs synchronously, so model is set by the time it is read.
        return model!!
    }

    /**
     * Each call installs a fresh proxy on the adapter with only the given devices connected,
     * replacing the previous one.
     */
    private fun a2dpProxy(vararg connected: BluetoothDevice): BluetoothA2dp =
        Shadow.newInstanceOf(BluetoothA2dp::class.java).also { proxy ->
            connected.forEach { shadowOf(proxy).addDevice(it, BluetoothProfile.STATE_CONNECTED) }
            shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, proxy)
        }

    @Test fun launchWithAlwaysOpensThePlayerOnTheChosenChannel() {
        val (_, music) = servePlaylist(autoPlay = true, devices = setOf(always))
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            val model = scenario.model()
            // Waits for selectedChannel instead of the load flags, since auto-play sets it during
            // the first load.
            idleUntil("auto-play") { model.selectedChannel != null }
            assertEquals(music, model.selectedChannel!!.url)
            compose.waitForIdle()
            // onFirst because the channel name can appear more than once on the player screen.
            compose.onAllNodesWithText("음악채널").onFirst().assertExists()
            // The bottom bar is hidden on the player route.
            compose.onNodeWithText("설정").assertDoesNotExist()
        }
    }

    @Test fun chosenPairedDeviceThatIsNotConnectedGivesNoAutoPlay() {
        // A paired but disconnected device: bonded on the adapter, while the proxy below reports
        // no connections.
        val headphones = adapter.getRemoteDevice("00:11:22:33:AA:BB")
        shadowOf(adapter).setEnabled(true)
        shadowOf(adapter).setBondedDevices(setOf(headphones))
        a2dpProxy()
        servePlaylist(autoPlay = true, devices = setOf(headphones.address))
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            val model = scenario.model()
            awaitFirstLoad(model)
            // The model still lists the bonded device as paired, even though it is not connected.
            assertEquals(listOf(headphones), model.pairedBluetoothDevices.toList())
            assertNull(model.selectedChannel)
            // The channel list and bottom bar are still shown, so navigation stayed on the list.
            compose.onNodeWithText("음악채널").assertExists()
            compose.onNodeWithText("설정").assertExists()
        }
    }

    /**
     * runBlocking lets the test call the model's condition check and wait for its result in
     * sequence.
     */
    @Test fun conditionIsAlwaysOrAChosenDeviceConnectedOverA2dp() = runBlocking {
        // Built straight from the factory with no activity, so no first-load UI runs alongside the
        // checks.
        val model = MainViewModelFactory(context).create(MainViewModel::class.java)
        val chosen = adapter.getRemoteDevice("00:11:22:33:AA:BB")
        val other = adapter.getRemoteDevice("11:22:33:AA:BB:00")
        // With no address chosen, the condition fails even though auto-play settings are otherwise
        // irrelevant here.
        assertFalse("nothing chosen", model.checkAutoPlayCondition())
        model.toggleAutoPlayBluetoothDevice(always)
        // "always" passes even with the adapter still disabled.
        assertTrue("always, Bluetooth off", model.checkAutoPlayCondition())
        // Choosing a device drops "always"; choosing "always" again drops the devices.
        model.toggleAutoPlayBluetoothDevice(chosen.address)
        assertEquals(listOf(chosen.address), model.autoPlayDeviceAddresses.toList())
        assertFalse("adapter off", model.checkAutoPlayCondition())
        shadowOf(adapter).setEnabled(true)
        a2dpProxy(other)
        assertFalse("only another device connected", model.checkAutoPlayCondition())
        // The chosen device is now connected alongside another one.
        a2dpProxy(other, chosen)
        assertTrue("chosen device connected", model.checkAutoPlayCondition())
        // After a check, the model has closed the A2DP proxy it used.
        assertFalse("proxy closed", shadowOf(adapter).hasActiveProfileProxy(BluetoothProfile.A2DP))
        // Getting connected devices throws SecurityException here, as without the
        // BLUETOOTH_CONNECT permission; the check must return false instead of throwing.
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, object : BluetoothProfile {
            override fun getConnectedDevices(): List<BluetoothDevice> = throw SecurityException("no BLUETOOTH_CONNECT")
            override fun getDevicesMatchingConnectionStates(states: IntArray?): List<BluetoothDevice> = emptyList()
            override fun getConnectionState(device: BluetoothDevice?) = BluetoothProfile.STATE_DISCONNECTED
            override fun onServiceConnected(service: IBinder?) {}
            override fun onServiceDisconnected() {}
            override fun getAdapter(): BluetoothAdapter = this@AutoPlayTest.adapter
        })
        assertFalse("permission missing", model.checkAutoPlayCondition())
        // Choosing "always" again leaves it as the only entry, dropping the chosen device.
        model.toggleAutoPlayBluetoothDevice(always)
        assertEquals(listOf(always), model.autoPlayDeviceAddresses.toList())
    }

    @Test fun noAutoPlayFromANotificationWhenOffOrAfterTheFirstLoad() {
        val (_, music) = servePlaylist(autoPlay = true, devices = setOf(always))
        val played = mutableListOf<Channel>()
        // Unconfined collectors start collecting inside launch right away, so no navigation event
        // from the first load can be missed.
        val collectors = CoroutineScope(Dispatchers.Unconfined)
        // The first load waits for the main looper, so collecting and marking start before it.
        fun model() = MainViewModelFactory(context).create(MainViewModel::class.java)
            .also { m -> collectors.launch { m.navigateToChannel.collect { played += it } } }
        // The notification mark is set right after creation, before the first load has run.
        val fromNotification = model().apply { setLaunchedFromNotification() }
        awaitFirstLoad(fromNotification)
        assertTrue("launched from a notification", played.isEmpty())
        // Written to prefs so the next model reads auto-play as off at its first load.
        prefs.isAutoPlayEnabled = false
        val off = model()
        awaitFirstLoad(off)
        assertTrue("auto-play off", played.isEmpty())
        // Turning auto-play back on through the model only affects later loads, which must never
        // auto-play.
        off.saveAutoPlayEnabled(true)
        off.saveAutoPlayChannelUrl(music)
        val reload = off.refreshData()
        // refreshData returns a job, so the test waits for its completion.
        idleUntil("reload") { reload.isCompleted }
        // Both channels loaded, showing the reload really ran and still did not auto-play.
        assertEquals(2, off.channels.size)
        assertTrue("later load", played.isEmpty())
        // Cancelled so the unconfined collectors do not outlive the test.
        collectors.cancel()
    }
}
