/*
 * Adapts a Boolean callback so it saves the audio keep-screen-on setting through the view model.
 */
package com.example.iptvplayer

private class SaveKeepScreenOnEnabledReference(private val viewModel: MainViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) = viewModel.saveAudioKeepScreenOnEnabled(enabled)
}
