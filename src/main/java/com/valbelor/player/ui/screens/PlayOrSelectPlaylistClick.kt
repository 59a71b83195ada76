/*
 * Click handler that starts a playlist at track index 0 when it has tracks; an empty playlist is
 * instead written into the selected-playlist state.
 */
package com.valbelor.player.ui.screens

import androidx.compose.runtime.MutableState

import com.valbelor.player.data.model.Playlist
import com.valbelor.player.ui.viewmodel.MusicViewModel

private class PlayOrSelectPlaylistClick(
    private val playlist: Playlist,
    private val viewModel: MusicViewModel,
    private val selectedPlaylist: MutableState<Playlist?>
) : () -> Unit {
    override fun invoke() {
        if (playlist.tracks.isNotEmpty()) viewModel.playPlaylist(playlist, 0)
        else selectedPlaylist.value = playlist
    }
}
