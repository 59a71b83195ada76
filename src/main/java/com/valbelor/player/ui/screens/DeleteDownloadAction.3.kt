/*
 * Deletes the chosen track's download by id, shows a short toast, then clears the pending-delete
 * state.
 */
package com.valbelor.player.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.valbelor.player.data.model.Track
import com.valbelor.player.ui.viewmodel.MusicViewModel

internal class DeleteDownloadAction(
    private val viewModel: MusicViewModel,
    private val track: Track,
    private val context: Context,
    private val trackToDeleteDownloadState: MutableState<Track?>
) : () -> Unit {
    override fun invoke() {
        viewModel.deleteDownload(track.id)
        Toast.makeText(context, "Descarga eliminada", Toast.LENGTH_SHORT).show()
        // Setting the state to null afterward means no track is waiting for deletion.
        trackToDeleteDownloadState.value = null
    }
}
