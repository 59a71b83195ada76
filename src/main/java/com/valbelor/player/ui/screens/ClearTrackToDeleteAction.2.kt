/*
 * Clears the pending-delete track without deleting its download.
 */
package com.valbelor.player.ui.screens

import androidx.compose.runtime.MutableState

import com.valbelor.player.data.model.Track

internal class ClearTrackToDeleteAction(
    private val trackToDeleteDownloadState: MutableState<Track?>
) : () -> Unit {
    override fun invoke() {
        trackToDeleteDownloadState.value = null
    }
}
