/*
 * The previous-button action. In video mode, past three seconds, it restarts the current video.
 * Otherwise it clears the pending video start position and skips back a track.
 */
package com.valbelor.player.ui.screens

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.valbelor.player.ui.components.InAppVideoController
import com.valbelor.player.ui.components.VideoPlayerUiState
import com.valbelor.player.ui.viewmodel.MusicViewModel

private class PreviousTrackAction(
    private val videoController: InAppVideoController,
    private val viewModel: MusicViewModel,
    private val isVideoMode: MutableState<Boolean>,
    private val videoState: State<VideoPlayerUiState>,
    private val pendingVideoStartPosMs: MutableLongState,
) : () -> Unit {
    override fun invoke() {
        // For example, at 3,500 ms in video mode the video seeks to 0. At 2,000 ms, or in audio
        // mode, the view model skips to the previous track.
        if (isVideoMode.value && videoState.value.currentPositionMs > 3_000L) {
            videoController.seekTo(0L)
        } else {
            // Limpiar marca de regreso: el usuario salta manualmente
            pendingVideoStartPosMs.longValue = 0L
            viewModel.skipPrevious()
        }
    }
}
