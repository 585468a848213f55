/*
 * Provides the click handlers behind the player overlay's buttons and the transient indicator
 * drawn for a gesture value. Each handler acts on a controller or channel that may be null, then
 * always calls onInteraction, so the caller hears of every tap, including one that does nothing.
 * The channel handlers only assign selectedChannel on the model; choosing which channel to assign
 * is left to the caller. GestureIndicator is stateless: it fades in an icon above a progress bar
 * and fades it out again.
 */
package com.example.iptvplayer

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.media3.session.MediaController

// Action handlers used by the player controls: each performs its action and then
// reports the interaction.
internal fun selectPreviousChannelAndInteract(channel: Channel?, onInteraction: () -> Unit, viewModel: MainViewModel) {
    channel?.let {
        viewModel.selectedChannel = it
    }
    // The interaction is reported even when channel is null, so a tap with nothing selected still
    // counts.
    onInteraction()
}
/**
 * The length of the step is the controller's own seek-back increment; nothing here sets it.
 */
internal fun seekBackAndInteract(controller: MediaController?, onInteraction: () -> Unit) {
    controller?.seekBack()
    // With no controller the seek does nothing, but the interaction is still reported.
    onInteraction()
}
internal fun togglePlayPauseAndInteract(
    controller: MediaController?,
    onInteraction: () -> Unit,
    isPlayingState: State<Boolean>
) {
    // Play or pause is chosen from the observed playing state rather than queried from the
    // controller, so the tap follows what the controls currently show.
    if (readPlayingFlag(isPlayingState)) {
        // With a null controller, either branch does nothing.
        controller?.pause()
    } else {
        controller?.play()
    }
    onInteraction()
}
/**
 * The step is the controller's seek-forward increment.
 */
internal fun seekForwardAndInteract(controller: MediaController?, onInteraction: () -> Unit) {
    controller?.seekForward()
    onInteraction()
}
internal fun selectNextChannelAndInteract(channel: Channel?, onInteraction: () -> Unit, viewModel: MainViewModel) {
    channel?.let {
        viewModel.selectedChannel = it
    }
    // Reports the interaction even when channel is null.
    onInteraction()
}
/**
 * The caller owns visible, icon and value and recomposes the indicator as they change.
 */
@Composable
fun GestureIndicator(visible: Boolean, icon: ImageVector, value: Float) {
    // AnimatedVisibility keeps the content composed during the fade-out, so it is still drawn
    // briefly after visible turns false.
    AnimatedVisibility(
        visible = visible,
        modifier = Modifier.fillMaxSize(),
        enter = fadeIn(),
        exit = fadeOut()
    ) {
        // The 32.dp outer padding keeps the panel clear of the screen edges, while the Box centres
        // it.
        Box(Modifier.fillMaxSize().padding(32.dp), contentAlignment = Alignment.Center) {
            // The translucent black rounded panel keeps the white icon and bar readable over any
            // video frame.
            Column(
                Modifier
                    .background(Color.Black.copy(alpha = 0.6f), RoundedCornerShape(16.dp))
                    .padding(horizontal = 24.dp, vertical = 16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                // A null content description makes the icon decorative, so accessibility services
                // skip it.
                Icon(icon, null, Modifier.size(48.dp), tint = Color.White)
                Spacer(Modifier.height(8.dp))
                // The bar reads value as a fraction, where 0 is an empty track and 1 is full.
                LinearProgressIndicator(progress = {value}, Modifier.width(120.dp), color = Color.White, trackColor = Color.White.copy(alpha = 0.3f))
            }
        }
    }
}
