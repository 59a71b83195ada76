/*
 * One snapshot of the in-app video player, fed by InAppVideoController from its player callbacks
 * and its position polling.
 */
package com.valbelor.player.ui.components

/** Estado del video: reproducción, carga, posición y duración (ms) y el id del video cargado. */
data class VideoPlayerUiState(
    val isPlaying: Boolean = false,
    val isBuffering: Boolean = false,
    val currentPositionMs: Long = 0L,
    val durationMs: Long = 0L,
    val videoId: String? = null
)
