/*
 * An action that asks the view model to open the cast sheet each time it runs.
 */
package com.valbelor.player.ui.screens

import com.valbelor.player.ui.viewmodel.MusicViewModel

private class OpenCastSheetAction(
    private val viewModel: MusicViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.openCastSheet()
    }
}
