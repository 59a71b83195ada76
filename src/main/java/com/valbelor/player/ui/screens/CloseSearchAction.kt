/*
 * Wraps the view model's closeSearch call as a no-argument function that can be passed as a
 * callback.
 */
package com.valbelor.player.ui.screens

import com.valbelor.player.ui.viewmodel.MusicViewModel

internal class CloseSearchAction(
    private val viewModel: MusicViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.closeSearch()
    }
}
