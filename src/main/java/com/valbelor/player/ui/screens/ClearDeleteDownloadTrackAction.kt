/*
 * Callable that only resets the shared pending-delete state to null, leaving the download in
 * place.
 */
package com.valbelor.player.ui.screens

import androidx.compose.runtime.MutableState
import com.valbelor.player.data.model.Track

internal class ClearDeleteDownloadTrackAction(
    private val trackToDeleteDownload: MutableState<Track?>,
) : () -> Unit {
    override fun invoke() {
        trackToDeleteDownload.value = null
    }
}
