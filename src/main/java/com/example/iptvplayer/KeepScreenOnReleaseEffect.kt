/*
 * Clears the keep-screen-on window flag when the effect is disposed; the ?. call skips it if the
 * activity has no window.
 */
package com.example.iptvplayer

import androidx.compose.runtime.DisposableEffectResult

class KeepScreenOnReleaseEffect(
    private val hostActivity: android.app.Activity
) : DisposableEffectResult {
    override fun dispose() {
        hostActivity.window?.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
