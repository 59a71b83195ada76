/*
 * A seek callback that sends a fraction to the video controller in video mode, or to the view
 * model otherwise.
 */
package com.valbelor.player.ui.screens

import androidx.compose.runtime.MutableState
import com.valbelor.player.ui.components.InAppVideoController
import com.valbelor.player.ui.viewmodel.MusicViewModel

private class SeekAction(
    private val videoController: InAppVideoController,
    private val viewModel: MusicViewModel,
    private val isVideoMode: MutableState<Boolean>,
) : (Float) -> Unit {
    override fun invoke(fraction: Float) {
        // The fraction is passed on unchanged, and the mode is read again on every call.
        if (isVideoMode.value) videoController.seekToFraction(fraction)
        else viewModel.seekToFraction(fraction)
    }
}
