/*
 * Click handler that plays the first quick-selection track, passing the whole list and false as
 * the further arguments to playTrack.
 */
package com.valbelor.player.ui.screens

import androidx.compose.runtime.State

import com.valbelor.player.data.model.Track
import com.valbelor.player.ui.viewmodel.MusicViewModel

internal class HomeScreenQuickSelectionPlay(
    private val viewModel: MusicViewModel,
    private val quickSelections: State<List<Track>>
) : () -> Unit {
    override fun invoke() {
        // An empty list makes the click do nothing, which also keeps first() from throwing.
        if (!quickSelections.value.isEmpty()) {
            viewModel.playTrack(
                quickSelections.value.first(),
                quickSelections.value,
                false
            )
        }
    }
}
