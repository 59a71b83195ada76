/*
 * Immutable community playlist record; only the avatar URL has a default, so every other field
 * must be supplied.
 */
package com.valbelor.player.data.model

data class CommunityPlaylist(
    val id: String,
    val title: String,
    val author: String,
    val authorAvatarUrl: String = "", // optional, empty when not set
    val stats: String,
    val coverUrls: List<String>,
    val tracks: List<Track>,     // tracks in the playlist
)
