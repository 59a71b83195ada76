/*
 * Immutable record of one video: id, title, author, duration in whole seconds and thumbnail URL.
 */
package com.valbelor.player.data.api

data class YouTubeVideoResult(
    val videoId: String,
    val title: String,
    val author: String,
    val durationSeconds: Int,
    val thumbnailUrl: String
)
