/*
 * Records the track chosen for track actions by writing it into the shared mutable state, which
 * replaces any earlier choice.
 */
package com.valbelor.player.ui.screens

import androidx.compose.runtime.MutableState
import com.valbelor.player.data.model.Track

internal class SetActionTrackAction(
    private val actionTrackState: MutableState<Track?>
) : (Track) -> Unit {
    override fun invoke(track: Track) {
        actionTrackState.value = track
    }
}
