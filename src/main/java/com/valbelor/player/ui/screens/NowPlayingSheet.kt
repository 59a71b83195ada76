/*
 * Provides typed read and write helpers over Compose state holders, a lookup of the hosting
 * Activity, and a formatter for playback times. Each reader returns the holder's current value,
 * and each writer replaces it. Reading `value` inside a composition subscribes the caller to that
 * state, and assigning it schedules recomposition of those readers. Because every helper is a
 * one-line pass-through, a state shared by several helpers, such as one `MutableState<Track?>`
 * passed to both the action-sheet and playlist-dialog writers, is overwritten by whichever call
 * runs last.
 */
package com.valbelor.player.ui.screens

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.valbelor.player.cast.CastUiState
import com.valbelor.player.data.model.Track
import com.valbelor.player.playback.MusicPlayerState
import com.valbelor.player.ui.components.VideoPlayerUiState

/**
 * Several helpers below have identical receiver types and bodies and differ only in name, so
 * swapping one for another compiles and behaves the same.
 */
private fun State<Boolean>.readPlayingFlag()
    : Boolean = value

private fun State<Boolean>.readLoadingFlag()
    : Boolean = value

internal fun State<MusicPlayerState?>.readPlayerState()
    : MusicPlayerState? = value

private fun State<CastUiState?>.readCastState()
    : CastUiState? = value

internal fun State<List<Track>?>.readQueueTracks()
    : List<Track>? = value

internal fun State<List<Track>?>.readHistoryTracks()
    : List<Track>? = value

internal fun State<Map<String, Float>?>.readDownloadProgress(

): Map<String, Float>? = value

internal fun State<List<Track>?>.readSearchResults()
    : List<Track>? = value

internal fun State<Track?>.readCurrentTrack()
    : Track? = value

internal fun State<String?>.readLabel()
    : String? = value

internal fun State<Boolean>.readReadyFlag()
    : Boolean = value

private fun MutableState<Boolean>.readPanelFlag()
    : Boolean = value

internal fun MutableState<Boolean>.writePanelFlag(
    value: Boolean
) { this.value = value }

internal fun MutableState<String?>.readTitle()
    : String? = value

private fun MutableState<Track?>.readActionSheetTrack()
    : Track? = value

private fun MutableState<Track?>.readPlaylistDialogTrack()
    : Track? = value

private fun MutableState<Track?>.readTrackC()
    : Track? = value

internal fun MutableState<Boolean>.readVisibleFlag()
    : Boolean = value

private fun MutableState<Boolean>.writeVisibleFlag(
    value: Boolean
) { this.value = value }

internal fun MutableState<Boolean>.readExpandedFlag()
    : Boolean = value

internal fun MutableState<Boolean>.writeExpandedFlag(
    value: Boolean
) { this.value = value }

private fun MutableState<Boolean>.readQueueFlag()
    : Boolean = value

internal fun MutableState<Boolean>.writeQueueFlag(
    value: Boolean
) { this.value = value }

private fun MutableState<Int?>.readIndex()
    : Int? = value

internal fun MutableState<Boolean>.readSeekingFlag()
    : Boolean = value

internal fun MutableState<Boolean>.writeSeekingFlag(
    value: Boolean
) { this.value = value }

internal fun MutableState<String?>.readSubtitle()
    : String? = value

private fun MutableState<Boolean>.readMutedFlag()
    : Boolean = value

internal fun MutableState<Boolean>.writeMutedFlag(
    value: Boolean
) { this.value = value }

private fun MutableLongState.readPositionMs()
    : Long = longValue

private fun MutableIntState.readSelectedTab()
    : Int = intValue

private fun MutableIntState.readPageIndex()
    : Int = intValue

internal fun State<VideoPlayerUiState?>.readVideoState()
    : VideoPlayerUiState? = value

private fun State<Boolean>.readVideoFlag()
    : Boolean = value

private fun State<VideoPlayerUiState?>.readVideoStateB()
    : VideoPlayerUiState? = value

internal fun MutableState<String?>.writeTitle(
    value: String?
) { this.value = value }

internal fun MutableState<Track?>.writeActionSheetTrack(
    value: Track?
) { this.value = value }

internal fun MutableState<Track?>.writePlaylistDialogTrack(
    value: Track?
) { this.value = value }

internal fun MutableState<Track?>.writeTrackC(
    value: Track?
) { this.value = value }

private fun MutableState<Int?>.writeIndex(
    value: Int?
) { this.value = value }

internal fun MutableState<String?>.writeSubtitle(
    value: String?
) { this.value = value }

/**
 * `MutableLongState` and `MutableIntState` store primitives through `longValue` and `intValue`, so
 * these writers avoid boxing on frequent updates such as a moving playback position.
 */
internal fun MutableLongState.writePositionMs(
    value: Long
) {
    longValue = value
}

private fun MutableIntState.writeSelectedTab(
    index: Int
) {
    intValue = index
}

private fun MutableIntState.writePageIndex(
    index: Int
) {
    intValue = index
}

/**
 * Walks the chain of `ContextWrapper.baseContext` links until an `Activity` appears, returning
 * null if the chain ends first.
 */
internal fun Context.findActivity(): Activity? {
    var context = this
    // A context that is not a `ContextWrapper`, or a wrapper with no `Activity` beneath it, ends
    // the loop and yields null.
    while (context is ContextWrapper) {
        if (context is Activity) return context
        context = context.baseContext
    }
    return null
}

internal fun formatTimeMs(ms: Long): String {
    // Negative input is clamped, so -500 ms formats as "0:00". Integer division truncates rather
    // than rounds, so 999 ms is also "0:00". For 125999 ms, totalSeconds is 125, minutes is 2 and
    // seconds is 5, giving "2:05". Minutes are never wrapped into hours, so 3,600,000 ms gives
    // "60:00".
    val safeMs = ms.coerceAtLeast(0L)
    val totalSeconds = safeMs / 1000
    val minutes = totalSeconds / 60
    val seconds = totalSeconds % 60
    return "%d:%02d".format(minutes, seconds)
}
