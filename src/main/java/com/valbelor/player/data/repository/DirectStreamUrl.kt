/*
 * Builds a stream URL from a video id without making any network call.
 */
package com.valbelor.player.data.repository

suspend fun resolveDirectStreamUrl(videoId: String): String {
    return "https://yt.stream-host.example/latest_version?id=$videoId&itag=140&local=true"
}
