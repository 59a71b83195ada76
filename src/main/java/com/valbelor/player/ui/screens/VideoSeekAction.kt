/*
 * A seek callback that sends a fraction to the video controller in video mode and to the view
 * model otherwise.
 */
package com.valbelor.player.ui.screens

import androidx.compose.runtime.MutableState

import com.valbelor.player.ui.components.InAppVideoController
import com.valbelor.player.ui.viewmodel.MusicViewModel

internal class VideoSeekAction(
    private val videoController: InAppVideoController,
    private val viewModel: MusicViewModel,
    private val isVideoMode: MutableState<Boolean>
) : (Float) -> Unit {
    override fun invoke(fraction: Float) {
        // The mode is read on each call, so switching modes redirects the very next seek.
        if (isVideoMode.value) {
            videoController.seekToFraction(fraction)
        } else {
            viewModel.seekToFraction(fraction)
        }
    }
}
