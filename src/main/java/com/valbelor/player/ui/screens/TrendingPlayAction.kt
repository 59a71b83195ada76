/*
 * Starts playback of the trending list from its first track, passing the whole list and a false
 * flag, and does nothing while the list is empty.
 */
package com.valbelor.player.ui.screens

import androidx.compose.runtime.State
import com.valbelor.player.data.model.Track
import com.valbelor.player.ui.viewmodel.MusicViewModel

internal class TrendingPlayAction(
    private val viewModel: MusicViewModel,
    private val trendingForYou: State<List<Track>>,
) : () -> Unit {
    override fun invoke() {
        if (trendingForYou.value.isNotEmpty()) {
            viewModel.playTrack(trendingForYou.value.first(), trendingForYou.value, false)
        }
    }
}
