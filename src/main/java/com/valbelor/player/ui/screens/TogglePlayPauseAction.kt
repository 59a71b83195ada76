/*
 * Exposes the controller's play/pause toggle as a plain no-argument function value that can be
 * stored or passed. Given the view model and the video-mode flag, it sends the toggle to the video
 * controller in video mode and to the view model otherwise, reading the mode on every tap.
 */
package com.valbelor.player.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

import com.valbelor.player.ui.components.InAppVideoController
import com.valbelor.player.ui.viewmodel.MusicViewModel

internal class TogglePlayPauseAction(
    private val videoController: InAppVideoController,
    private val viewModel: MusicViewModel?,
    private val isVideoMode: MutableState<Boolean>
) : () -> Unit {
    constructor(videoController: InAppVideoController) : this(videoController, null, mutableStateOf(true))

    override fun invoke() {
        if (isVideoMode.value) {
            videoController.togglePlayPause()
        } else {
            viewModel?.togglePlayPause()
        }
    }
}
