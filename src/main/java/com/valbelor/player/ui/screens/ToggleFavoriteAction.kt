/*
 * Toggles the captured track's favorite flag through the view model, so each call flips it again.
 */
package com.valbelor.player.ui.screens

import com.valbelor.player.data.model.Track
import com.valbelor.player.ui.viewmodel.MusicViewModel

internal class ToggleFavoriteAction(
    private val viewModel: MusicViewModel,
    private val track: Track
) : () -> Unit {
    override fun invoke() {
        viewModel.toggleFavorite(track)
    }

}
