/*
 * A no-argument callback that starts playback of the downloaded tracks through the view model.
 */
package com.valbelor.player.ui.screens

import com.valbelor.player.ui.viewmodel.MusicViewModel

internal class PlayDownloadedTracksAction(
    private val viewModel: MusicViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.playDownloadedTracks()
    }
}
