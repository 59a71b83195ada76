/*
 * Writes its captured track into shared nullable state and serves as the row's long-press handler.
 * Built from the state alone, it records whichever track it is called with instead, which replaces
 * any earlier choice.
 */
package com.valbelor.player.ui.screens

import androidx.compose.runtime.MutableState
import com.valbelor.player.data.model.Track

internal class SetActionTrackAction(
    private val track: Track?,
    private val actionTrack: MutableState<Track?>
) : () -> Unit, (Track) -> Unit {
    constructor(actionTrackState: MutableState<Track?>) : this(null, actionTrackState)

    override fun invoke() {
        // Writing the state lets any composable that reads actionTrack react to the new track.
        actionTrack.value = track
    }

    override fun invoke(track: Track) {
        actionTrack.value = track
    }
}
