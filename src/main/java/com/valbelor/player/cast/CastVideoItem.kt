/*
 * Describes one castable video, with several optional sources side by side: local video and audio
 * URIs, a direct MP4 URL and a YouTube ID.
 */
package com.valbelor.player.cast

data class CastVideoItem(
    val id: String,
    val title: String,
    val author: String = "MusicGo",
    val thumbnailUrl: String = "",
    val durationSeconds: Int = 0,
    val localVideoUri: String? = null,
    val localAudioUri: String? = null,
    val directMp4Url: String? = null,
    val youtubeVideoId: String? = null,
    val dashManifestAvailable: Boolean = false,
    val isLive: Boolean = false
)
