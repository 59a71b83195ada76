/*
 * An action that stores the given track in the shared state that holds the track for the playlist
 * dialog.
 */
package com.valbelor.player.ui.screens

import androidx.compose.runtime.MutableState
import com.valbelor.player.data.model.Track

internal class OpenPlaylistDialogAction(
    private val track: Track,
    private val trackForPlaylistDialog: MutableState<Track?>,
) : () -> Unit {
    override fun invoke() {
        trackForPlaylistDialog.value = track
    }
}
