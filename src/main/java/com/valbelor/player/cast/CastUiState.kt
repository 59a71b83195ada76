/*
 * Holds one immutable snapshot of the casting screen: TV discovery, the connected TV, the video
 * being cast, and web-cast status.
 */
package com.valbelor.player.cast

/**
 * All fields have defaults, so CastUiState() means not scanning, with nothing found, connected or
 * playing.
 */
data class CastUiState(
    val isScanning: Boolean = false,
    val discoveredTvs: List<SmartTvDevice> = emptyList(),
    val connectedTv: SmartTvDevice? = null,
    val activeCastVideo: CastVideoItem? = null,
    val isCastPlaying: Boolean = false,
    val statusMessage: String? = null,
    val isPairingCodeLoading: Boolean = false,
    val prepareProgress: Float? = null,
    val webCastUrl: String? = null,
    val isWebCastActive: Boolean = false
)
