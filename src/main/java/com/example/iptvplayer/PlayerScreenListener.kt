/*
 * Mirrors media controller events into Compose state owned by the screen: the buffering flag, the
 * radio detection flags and the video height. It does this through delegated properties that read
 * and write the passed state holders. Track changes decide whether the stream has a supported
 * video track, and playback errors are handed to the view model as a restart request.
 */
package com.example.iptvplayer

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.util.UnstableApi
import androidx.media3.session.MediaController

@OptIn(UnstableApi::class)
class PlayerScreenListener(
    private val isBufferingState: MutableState<Boolean>,
    private val player: MediaController,
    private val potentialRadioTrackDetectedState: MutableState<Boolean>,
    private val isRadioStreamState: MutableState<Boolean>,
    private val videoHeightState: MutableIntState,
    private val viewModel: MainViewModel
) : Player.Listener {
    private var isBuffering by isBufferingState
    private var potentialRadioTrackDetected by potentialRadioTrackDetectedState
    private var isRadioStream by isRadioStreamState
    private var videoHeight by videoHeightState

    override fun onPlaybackStateChanged(playbackState: Int) {
        isBuffering = (playbackState == Player.STATE_BUFFERING)
    }
    override fun onTracksChanged(tracks: Tracks) {
        // A stream has video only if some video group is also supported, so an unsupported video
        // track still flags a potential radio stream.
        val hasVideo = tracks.groups.any { it.type == C.TRACK_TYPE_VIDEO && it.isSupported }
        if (!hasVideo) {
            potentialRadioTrackDetected = true
        } else {
            // If we find a video track, it cannot be a radio-only stream
            potentialRadioTrackDetected = false
            // This listener only ever clears isRadioStream and never sets it to true.
            isRadioStream = false
        }
        if (hasVideo) {
            // The player's current size may still be 0 here if it is not yet known;
            // onVideoSizeChanged overwrites it with the reported height.
            videoHeight = player.videoSize.height
        } else {
            videoHeight = 0
        }
    }
    override fun onVideoSizeChanged(videoSize: VideoSize) {
        videoHeight = videoSize.height
    }
    override fun onPlayerError(error: PlaybackException) {
        viewModel.requestPlayerRestart()
    }
}
