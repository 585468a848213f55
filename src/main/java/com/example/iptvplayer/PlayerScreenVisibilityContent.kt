/*
 * Renders the player controls inside an animated visibility scope and connects each control
 * callback to the screen's shared state holders and the host activity. State is read through
 * accessor helpers during composition and written through setters inside callbacks, so changes
 * trigger recomposition. Most callbacks end by restarting the auto-hide timer, while the lock and
 * channel-list actions hide the controls instead.
 */
package com.example.iptvplayer

import android.app.Activity
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.common.util.UnstableApi
import androidx.media3.session.MediaController
import androidx.navigation.NavController

/**
 * Declared as an AnimatedVisibilityScope extension so it can serve as AnimatedVisibility content;
 * run simply returns what PlayerControls returns.
 */
@UnstableApi
@Composable
internal fun AnimatedVisibilityScope.PlayerScreenVisibilityContent(
    navController: NavController,
    viewModel: MainViewModel,
    selectedChannel: Channel,
    controllerState: MutableState<MediaController?>,
    isFullscreenState: MutableState<Boolean>,
    lastInteractionTimeState: MutableLongState,
    controlsVisibleState: MutableState<Boolean>,
    hostActivity: Activity,
    isRadioStreamState: MutableState<Boolean>,
    isScreenLockedState: MutableState<Boolean>,
    lockIconVisibleState: MutableState<Boolean>,
    showChannelListOverlayState: MutableState<Boolean>,
    currentTimeState: MutableLongState,
    videoHeightState: MutableIntState
) = run { // This runs in the AnimatedVisibility scope
    // Arguments here are values read at composition, while the callbacks read and write the state
    // holders directly, so they act on the values current at click time.
    PlayerControls(
        navController = navController,
        viewModel = viewModel,
        channel = selectedChannel,
        controller = readMediaController(controllerState),
        isFullscreen = isFullscreen(isFullscreenState),
        onFullscreenToggle = {
            setFullscreen(isFullscreenState, !isFullscreen(isFullscreenState))
            resetHideTimer(lastInteractionTimeState, controlsVisibleState)
        },
        onRotate = {
            // Cycle landscape -> reverse landscape -> portrait -> landscape
            val newOrientation = when (hostActivity.requestedOrientation) {
                // For example, from LANDSCAPE the next step is REVERSE_LANDSCAPE, and any
                // orientation not listed, such as UNSPECIFIED, restarts at LANDSCAPE.
                android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE -> android.content.pm.ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                // Portrait is reached only from reverse landscape and is then treated as not
                // fullscreen by the check below.
                android.content.pm.ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE -> android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                else -> android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            }

            // Synchronize fullscreen state with rotation
            setFullscreen(isFullscreenState, newOrientation == android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || newOrientation == android.content.pm.ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE)

            hostActivity.requestedOrientation = newOrientation
            resetHideTimer(lastInteractionTimeState, controlsVisibleState)
        },
        onPipClick = {
            if (!isRadioStream(isRadioStreamState)) {
                // Picture-in-picture is skipped for radio streams, but the hide timer is still
                // reset either way.
                val player = readMediaController(controllerState)
                val videoSize = player?.videoSize
                // Uses the video's own ratio when both sides are positive, for example 1920x1080
                // gives 1920:1080; with no controller or an unknown size it falls back to 16:9.
                val aspectRatio = if (videoSize != null && videoSize.width > 0 && videoSize.height > 0) {
                    android.util.Rational(videoSize.width, videoSize.height)
                } else {
                    android.util.Rational(16, 9)
                }
                val params = android.app.PictureInPictureParams.Builder().setAspectRatio(aspectRatio).build()
                hostActivity.enterPictureInPictureMode(params)
            }
            resetHideTimer(lastInteractionTimeState, controlsVisibleState)
        },
        onInteraction = { resetHideTimer(lastInteractionTimeState, controlsVisibleState) },
        onLockClick = {
            setScreenLocked(isScreenLockedState, true)
            setLockIconVisible(lockIconVisibleState, true)
            setControlsVisible(controlsVisibleState, false)
        },
        onChannelListClick = {
            setControlsVisible(controlsVisibleState, false)
            setShowChannelListOverlay(showChannelListOverlayState, true)
        },
        currentTime = currentTime(currentTimeState),
        resolutionHeight = videoHeight(videoHeightState)
    )
}
