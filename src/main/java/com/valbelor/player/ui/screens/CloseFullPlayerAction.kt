/*
 * A no-argument callback that hides the full player through the view model.
 */
package com.valbelor.player.ui.screens

import com.valbelor.player.ui.viewmodel.MusicViewModel

internal class CloseFullPlayerAction(
    private val viewModel: MusicViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.setFullPlayerVisible(false)
    }
}
