/*
 * The playable URLs YouTubeStreamResolver found for one video, and the User-Agent they must be
 * fetched with. A failed resolution carries blank URLs, which is how callers recognise it.
 */
package com.valbelor.player.data.api

data class ResolvedStreams(
    /** Audio only (m4a, itag 140, or another audio format). */
    val audioUrl: String,
    /** Progressive video with audio (itag 18). */
    val videoUrl: String,
    val userAgent: String,
    /** Video-only streams, played merged with [audioUrl]; a 720p itag 22 stream carries its own audio. */
    val videoUrl1080p: String? = null,
    val videoUrl720p: String? = null,
    val videoUrl480p: String? = null
)
