/*
 * An action for the download button. A downloaded track becomes a delete candidate; otherwise a
 * download starts and a toast is shown.
 */
package com.valbelor.player.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.valbelor.player.data.model.Track
import com.valbelor.player.ui.viewmodel.MusicViewModel

private class DownloadOrDeleteAction(
    private val isDownloaded: Boolean,
    private val track: Track,
    private val isDownloading: Boolean,
    private val viewModel: MusicViewModel,
    private val context: Context,
    private val deleteTrackCandidate: MutableState<Track?>,
) : () -> Unit {
    override fun invoke() {
        // isDownloaded and isDownloading are values captured when the action is built. They are
        // not read live.
        if (isDownloaded) {
            // Only records the track as the delete candidate. No file is removed here.
            deleteTrackCandidate.value = track
        } else if (!isDownloading) {
            // Reached only when the track is neither downloaded nor downloading. A tap during a
            // download does nothing.
            viewModel.downloadTrack(track)
            Toast.makeText(context, "Descargando para escuchar sin internet...", Toast.LENGTH_SHORT).show()
        }
    }
}
