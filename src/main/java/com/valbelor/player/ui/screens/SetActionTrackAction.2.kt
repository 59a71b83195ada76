/*
 * Makes a track the target of the shared action state.
 */
package com.valbelor.player.ui.screens

import androidx.compose.runtime.MutableState

import com.valbelor.player.data.model.Track

internal class SetActionTrackAction(
    private val track: Track,
    private val actionTrack: MutableState<Track?>
) : () -> Unit {
    final override operator fun invoke() {
        // Writing the state lets any composable that reads actionTrack react to the new track.
        actionTrack.value = track
    }
}
