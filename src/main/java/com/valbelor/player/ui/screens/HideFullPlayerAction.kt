/*
 * An action with no arguments that hides the full player through the view model.
 */
package com.valbelor.player.ui.screens

import com.valbelor.player.ui.viewmodel.MusicViewModel

private class HideFullPlayerAction(
    private val viewModel: MusicViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.setFullPlayerVisible(false)
    }
}
