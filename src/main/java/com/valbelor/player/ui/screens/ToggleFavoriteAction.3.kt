/*
 * A callback that toggles the favorite state of the track captured at construction, not whichever
 * track plays later.
 */
package com.valbelor.player.ui.screens

import com.valbelor.player.data.model.Track
import com.valbelor.player.ui.viewmodel.MusicViewModel

private class ToggleFavoriteAction(
    private val viewModel: MusicViewModel,
    private val track: Track
) : () -> Unit {
    override fun invoke() {
        viewModel.toggleFavorite(track)
    }
}
