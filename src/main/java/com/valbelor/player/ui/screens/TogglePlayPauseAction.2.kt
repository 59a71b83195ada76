/*
 * A play/pause callback that sends the toggle to the video controller in video mode and to the
 * view model otherwise, reading the mode on every tap.
 */
package com.valbelor.player.ui.screens

import androidx.compose.runtime.MutableState

import com.valbelor.player.ui.components.InAppVideoController
import com.valbelor.player.ui.viewmodel.MusicViewModel

private class TogglePlayPauseAction(
    private val videoController: InAppVideoController,
    private val viewModel: MusicViewModel,
    private val isVideoMode: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        if (isVideoMode.value) {
            videoController.togglePlayPause()
        } else {
            viewModel.togglePlayPause()
        }
    }
}
