/*
 * Click handler that makes its captured playlist the selected one by writing it into the shared
 * state.
 */
package com.valbelor.player.ui.screens

import androidx.compose.runtime.MutableState

import com.valbelor.player.data.model.Playlist

private class SelectPlaylistClick(
    private val playlist: Playlist,
    private val selectedPlaylist: MutableState<Playlist?>
) : () -> Unit {
    override fun invoke() {
        selectedPlaylist.value = playlist
    }
}
