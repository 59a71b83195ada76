/*
 * Deletes a track's download, confirms this with a toast, and clears the pending-delete state.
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
    private val trackToDeleteDownload: MutableState<Track?>
) : () -> Unit {
    final override operator fun invoke() {
        // Deletion is keyed only by track id; the toast and the state reset always follow the
        // call, whatever its effect.
        viewModel.deleteDownload(track.id)
        Toast.makeText(context, "Descarga eliminada", Toast.LENGTH_SHORT).show()
        // The state is cleared last, so it still holds its value while the delete and the toast
        // run.
        trackToDeleteDownload.value = null
    }
}
