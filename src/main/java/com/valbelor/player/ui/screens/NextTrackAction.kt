/*
 * The next-button action. It clears any pending video start position and then skips ahead through
 * the view model.
 */
package com.valbelor.player.ui.screens

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.valbelor.player.ui.viewmodel.MusicViewModel

private class NextTrackAction(
    private val viewModel: MusicViewModel,
    private val pendingVideoStartPosMs: MutableLongState,
    private val isVideoMode: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Limpiar marca de regreso: el usuario salta manualmente
        pendingVideoStartPosMs.longValue = 0L
        // The argument is the negation of video mode, so it is true in audio mode and false in
        // video mode.
        viewModel.skipNext(!isVideoMode.value)
    }
}
