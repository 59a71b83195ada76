/*
 * A play/pause action. In video mode it toggles the video controller, otherwise the view model's
 * playback. The mode is read at each tap.
 */
package com.valbelor.player.ui.screens

import androidx.compose.runtime.MutableState
import com.valbelor.player.ui.components.InAppVideoController
import com.valbelor.player.ui.viewmodel.MusicViewModel

private class PlayPauseAction(
    private val videoController: InAppVideoController,
    private val viewModel: MusicViewModel,
    private val isVideoMode: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        if (isVideoMode.value) videoController.togglePlayPause()
        else viewModel.togglePlayPause()
    }
}
