/*
 * Resets the pending-delete track state to null.
 */
package com.valbelor.player.ui.screens

import androidx.compose.runtime.MutableState

import com.valbelor.player.data.model.Track

internal class ClearTrackToDeleteAction(private val trackToDeleteDownload: MutableState<Track?>) : () -> Unit {
    final override operator fun invoke() {
        // Unlike DeleteDownloadAction, this makes no view model call, so downloads are left
        // untouched.
        trackToDeleteDownload.value = null
    }
}
