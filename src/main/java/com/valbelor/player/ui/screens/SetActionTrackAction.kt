/*
 * Writes its captured track into shared nullable state and serves as the row's long-press handler.
 */
package com.valbelor.player.ui.screens

import androidx.compose.runtime.MutableState
import com.valbelor.player.data.model.Track

internal class SetActionTrackAction(
    private val track: Track,
    private val actionTrack: MutableState<Track?>
) : () -> Unit {
    override fun invoke() {
        actionTrack.value = track
    }

}
