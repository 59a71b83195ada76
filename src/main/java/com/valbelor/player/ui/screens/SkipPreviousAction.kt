/*
 * A previous-button callback that chooses between rewinding the video and skipping back.
 */
package com.valbelor.player.ui.screens

import androidx.compose.runtime.MutableState

import com.valbelor.player.ui.components.InAppVideoController
import com.valbelor.player.ui.components.VideoPlayerUiState
import com.valbelor.player.ui.viewmodel.MusicViewModel

internal class SkipPreviousAction(
    private val videoController: InAppVideoController,
    private val viewModel: MusicViewModel,
    private val isVideoMode: MutableState<Boolean>,
    private val videoState: androidx.compose.runtime.State<VideoPlayerUiState>,
    private val pendingVideoStartPosMs: androidx.compose.runtime.MutableLongState
) : () -> Unit {
    override fun invoke() {
        // More than 3 s into a video restarts it instead of going to the previous track.
        if (isVideoMode.value && videoState.value.currentPositionMs > 3_000L) {
            // Example: at 3,001 ms this seeks to 0; at exactly 3,000 ms the strict > comparison
            // sends it to the else branch instead.
            videoController.seekTo(0L)
        } else {
            // The pending start position is zeroed before skipping; audio mode always ends up
            // here, whatever the position.
            pendingVideoStartPosMs.longValue = 0L
            viewModel.skipPrevious()
        }
    }
}
