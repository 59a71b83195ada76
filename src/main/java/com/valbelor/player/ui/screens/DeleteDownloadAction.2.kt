/*
 * Callable action that asks the view model to delete the given track's download, shows a short
 * toast, then resets the shared pending-delete state to null.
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
    private val trackToDeleteDownload: MutableState<Track?>,
) : () -> Unit {
    override fun invoke() {
        viewModel.deleteDownload(track.id)
        Toast.makeText(context, "Descarga eliminada", Toast.LENGTH_SHORT).show()
        // Reset last, so the state still holds the track while the deletion runs.
        trackToDeleteDownload.value = null
    }
}
