/*
 * The click action for a quick-access item. If the item's track is already current, it toggles
 * play and pause. Otherwise it starts playing that track.
 */
package com.valbelor.player.ui.screens

import com.valbelor.player.data.model.QuickAccessItem
import com.valbelor.player.ui.viewmodel.MusicViewModel

internal class QuickAccessItemPlayAction(private val isCurrent: Boolean, private val viewModel: MusicViewModel, private val item: QuickAccessItem) : () -> Unit {
    override fun invoke() {
        if (isCurrent) viewModel.togglePlayPause() else viewModel.playTrack(item.track)
    }
}
