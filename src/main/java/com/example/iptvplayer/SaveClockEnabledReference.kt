/*
 * Adapts a Boolean callback so it saves the audio clock enabled setting through the view model.
 */
package com.example.iptvplayer

private class SaveClockEnabledReference(private val viewModel: MainViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) = viewModel.saveAudioClockEnabled(enabled)
}
