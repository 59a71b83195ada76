/*
 * A no-argument callback that asks the view model to toggle repeat mode.
 */
package com.valbelor.player.ui.screens

import com.valbelor.player.ui.viewmodel.MusicViewModel

internal class ToggleRepeatAction(
    private val viewModel: MusicViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.toggleRepeat()
    }
}
