/*
 * Maps a Track to a CastVideoItem, picking a direct stream URL and a YouTube ID.
 */
package com.valbelor.player.cast

import com.valbelor.player.data.model.Track

fun Track.toCastVideoItem(preparedStreamUrl: String? = null): CastVideoItem {
    val stream = preparedStreamUrl ?: streamUrl
    // A blank URL, or one containing stream-host.example, becomes null.
    val directMp4 = stream
        .takeIf { it.isNotBlank() && !it.contains("stream-host.example") }
    // Without youtubeVideoId, "yt_abcdefghijk" strips to an 11-character ID; lengths outside
    // 10..12 give null.
    val ytId = getYoutubeVideoId() ?: id.removePrefix("yt_").removePrefix("qa_").takeIf {
        it.length in 10..12
    }
    return CastVideoItem(
        id = id,
        title = title,
        author = artist,
        thumbnailUrl = artworkUrl,
        durationSeconds = durationSeconds,
        directMp4Url = directMp4,
        youtubeVideoId = ytId,
        dashManifestAvailable = false,
        isLive = false
    )
}
