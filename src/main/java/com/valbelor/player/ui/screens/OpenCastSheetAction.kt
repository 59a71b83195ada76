/*
 * A no-argument callback that hands opening the cast sheet to the view model.
 */
package com.valbelor.player.ui.screens

import com.valbelor.player.ui.viewmodel.MusicViewModel

internal class OpenCastSheetAction(
    private val viewModel: MusicViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.openCastSheet()
    }
}
