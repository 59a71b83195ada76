/*
 * An action that toggles shuffle through the view model. It keeps no state of its own.
 */
package com.valbelor.player.ui.screens

import com.valbelor.player.ui.viewmodel.MusicViewModel

private class ToggleShuffleAction(
    private val viewModel: MusicViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.toggleShuffle()
    }
}
