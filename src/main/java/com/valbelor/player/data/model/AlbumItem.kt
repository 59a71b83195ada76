/*
 * Immutable album record whose explicit flag defaults to false and track list to empty when
 * omitted.
 */
package com.valbelor.player.data.model

data class AlbumItem(
    val id: String,
    val title: String,
    val artist: String,
    val artworkUrl: String,
    val isExplicit: Boolean = false,
    val tracks: List<Track> = emptyList()
)
