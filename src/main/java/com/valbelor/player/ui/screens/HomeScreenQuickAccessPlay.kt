/*
 * Click handler for one quick-access card that plays that item's track through the view model,
 * passing only the track.
 */
package com.valbelor.player.ui.screens

import com.valbelor.player.data.model.QuickAccessItem
import com.valbelor.player.ui.viewmodel.MusicViewModel

internal class HomeScreenQuickAccessPlay(
    private val viewModel: MusicViewModel,
    private val item: QuickAccessItem
) : () -> Unit {
    override fun invoke() {
        viewModel.playTrack(item.track)
    }
}
