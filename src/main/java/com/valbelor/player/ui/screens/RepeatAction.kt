/*
 * An action that toggles the repeat mode through the view model each time it runs.
 */
package com.valbelor.player.ui.screens

import com.valbelor.player.ui.viewmodel.MusicViewModel

private class RepeatAction(
    private val viewModel: MusicViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.toggleRepeat()
    }
}
