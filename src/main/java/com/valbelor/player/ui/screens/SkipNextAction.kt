/*
 * A next-button callback that zeroes the pending video start position, then skips through the view
 * model, passing true in audio mode and false in video mode.
 */
package com.valbelor.player.ui.screens

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import com.valbelor.player.ui.viewmodel.MusicViewModel

internal class SkipNextAction(
    private val viewModel: MusicViewModel,
    private val pendingVideoStartPosMs: MutableLongState,
    private val isVideoMode: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        pendingVideoStartPosMs.longValue = 0L
        viewModel.skipNext(!isVideoMode.value)
    }
}
