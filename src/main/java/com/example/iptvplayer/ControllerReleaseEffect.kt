/*
 * Undoes the player screen's side effects when its Compose effect is disposed: it stops the
 * current controller, releases the controller future, and restores unspecified orientation and
 * default window brightness.
 */
package com.example.iptvplayer

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.media3.session.MediaController

class ControllerReleaseEffect(
    private val controllerFuture: com.google.common.util.concurrent.ListenableFuture<MediaController>,
    private val hostActivity: android.app.Activity,
    private val controllerState: MutableState<MediaController?>
) : DisposableEffectResult {
    override fun dispose() {
        val player = readMediaController(controllerState)
        player?.stop()
        MediaController.releaseFuture(controllerFuture)
        // Reset orientation when leaving player
        hostActivity.requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        // Reset brightness when leaving player
        val layoutParams = hostActivity.window.attributes
        layoutParams.screenBrightness = android.view.WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
        // The attributes must be assigned back to the window for the brightness reset to apply;
        // editing the returned object alone changes nothing.
        hostActivity.window.attributes = layoutParams
    }
}
