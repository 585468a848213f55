/*
 * A dispose result that does nothing, for effects with nothing to undo.
 */
package com.example.iptvplayer

import androidx.compose.runtime.DisposableEffectResult

class NoopDisposeEffect : DisposableEffectResult {
    override fun dispose() {}
}
