/*
 * Test helpers shared by the Robolectric tests: they host PlayerService for MediaController binds,
 * connect a controller to it, poll while the main looper runs, and build a WAV body for the mock
 * server.
 */
package com.example.iptvplayer

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.media3.session.MediaController
import androidx.media3.session.MediaSessionService
import androidx.media3.session.SessionToken
import okio.Buffer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.time.Duration

/**
 * Robolectric starts no service for bindService: this creates the real PlayerService and answers
 * MediaController's bind intent (the session-service action on PlayerService) with its binder.
 */
fun hostPlayerService(): ServiceController<PlayerService> {
    val app = RuntimeEnvironment.getApplication()
    val component = ComponentName(app, PlayerService::class.java)
    val intent = Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(component)
    val service = Robolectric.buildService(PlayerService::class.java, intent).create()
    // Registers the binder for the same intent MediaController sends; onBind runs once here, so
    // every bind gets this one binder.
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, service.get().onBind(intent))
    return service
}

/** A controller of the test's own, connected to the hosted service as the app's screen connects. */
fun connectController(): MediaController {
    val app = RuntimeEnvironment.getApplication()
    val future = MediaController.Builder(app, SessionToken(app, ComponentName(app, PlayerService::class.java))).buildAsync()
    // The future completes through main-looper work, which waitFor's looper steps let run; get()
    // then returns at once.
    waitFor("controller") { future.isDone }
    return future.get()
}

/**
 * Polls while letting the main looper and Robolectric's clock move on 10 ms a pass, so player
 * threads progress; the timeout is on that clock.
 */
fun waitFor(what: String, timeoutMs: Long = 20_000, idle: () -> Unit = {}, condition: () -> Boolean) {
    // The deadline is on System.nanoTime, so 20_000 gives about 20 s of real time, while each pass
    // also moves the looper clock 10 ms.
    val end = System.nanoTime() + timeoutMs * 1_000_000
    while (!condition()) {
        check(System.nanoTime() < end) { "timed out waiting for $what" }
        idle()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(10)
    }
}

/**
 * A mono 8 kHz mu-law WAV, seconds long. No decoder for it exists under Robolectric, so the player
 * plays it on its own clock for its whole length, audio-only.
 */
fun wav(seconds: Int): Buffer {
    // Each sample is one byte at 8000 samples a second, so wav(300) carries 2,400,000 data bytes.
    val data = 8000 * seconds
    // 36 + data is the RIFF size: "WAVE", the 24-byte fmt chunk and the 8-byte data header, then
    // the samples.
    return Buffer().writeUtf8("RIFF").writeIntLe(36 + data).writeUtf8("WAVEfmt ").writeIntLe(16)
        .writeShortLe(7).writeShortLe(1).writeIntLe(8000).writeIntLe(8000).writeShortLe(1).writeShortLe(8)
        .writeUtf8("data").writeIntLe(data).write(ByteArray(data))
}
