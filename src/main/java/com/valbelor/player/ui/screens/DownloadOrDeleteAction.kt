/*
 * A download-button callback: a downloaded track becomes the delete candidate, otherwise a
 * download starts.
 */
package com.valbelor.player.ui.screens

import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.valbelor.player.data.model.Track
import com.valbelor.player.ui.viewmodel.MusicViewModel

internal class DownloadOrDeleteAction(
    private val isDownloaded: Boolean,
    private val track: Track,
    private val isDownloading: Boolean,
    private val viewModel: MusicViewModel,
    private val context: android.content.Context,
    private val deleteTrackCandidate: MutableState<Track?>
) : () -> Unit {
    override fun invoke() {
        when {
            // This is checked first, and both flags are fixed when the action is built. It only
            // records the track as the delete candidate; no file is removed here.
            isDownloaded -> deleteTrackCandidate.value = track
            // While a download is running, taps do nothing; otherwise the download starts and a
            // short toast is shown.
            !isDownloading -> { viewModel.downloadTrack(track); Toast.makeText(context,"Descargando para escuchar sin internet...",Toast.LENGTH_SHORT).show() }
        }
    }
}
