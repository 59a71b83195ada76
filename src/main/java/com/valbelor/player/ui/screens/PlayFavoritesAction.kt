/*
 * Click action for the favorites play button. It starts the favorites in list order from the first
 * track, or opens the favorites detail when the list is empty.
 */
package com.valbelor.player.ui.screens

import android.util.Log
import androidx.compose.runtime.MutableState

import com.valbelor.player.data.model.Track
import com.valbelor.player.ui.viewmodel.MusicViewModel

private class PlayFavoritesAction(
    private val favorites: List<Track>,
    private val viewModel: MusicViewModel,
    private val activeDetail: MutableState<LibraryDetail?>,
) : () -> Unit {
    override fun invoke() {
        if (favorites.isNotEmpty()) {
            try {
                viewModel.playTrack(favorites.first(), favorites, false)
            } catch (e: Exception) {
                Log.e("FavoritesScreen", "Error: ${e.message}")
            }
        } else {
            activeDetail.value = LibraryDetail.FAVORITES
        }
    }
}
