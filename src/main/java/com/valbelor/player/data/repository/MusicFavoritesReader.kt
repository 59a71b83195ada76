/*
 * Read-only access to favorite tracks, favorite artists and recent search queries.
 */
package com.valbelor.player.data.repository

/** Lectura de favoritos y búsquedas recientes. */
interface MusicFavoritesReader {
    fun isFavorite(trackId: String): Boolean
    fun getFavoriteArtists(): List<String>
    fun getRecentSearchQueries(): List<String>
}
