/*
 * One snapshot of the music player as MusicControllerManager mirrors it: the current track and
 * queue, the transport flags and the position, with the derived values the player UI shows.
 */
package com.valbelor.player.playback

import androidx.media3.common.Player
import com.valbelor.player.data.model.Track

/**
 * All fields have defaults, so MusicPlayerState() means nothing loaded, paused, at 0 ms.
 */
data class MusicPlayerState(
    val currentTrack: Track? = null,
    val isPlaying: Boolean = false,
    val isBuffering: Boolean = false,
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
    val shuffleEnabled: Boolean = false,
    val repeatMode: Int = Player.REPEAT_MODE_OFF,
    val currentPlaylist: List<Track> = emptyList()
) {
    /**
     * Position as a fraction of the duration, kept in 0..1; an unknown duration gives 0.
     */
    val progress: Float
        get() = if (durationMs > 0) (positionMs.toFloat() / durationMs).coerceIn(0f, 1f) else 0f

    fun formattedPosition(): String = formatMs(positionMs)

    fun formattedDuration(): String = formatMs(durationMs)

    /** For example, 185000 ms gives "3:05". */
    private fun formatMs(ms: Long): String {
        val totalSeconds = (ms / 1000).coerceAtLeast(0)
        return String.format("%d:%02d", totalSeconds / 60, totalSeconds % 60)
    }
}
