/*
 * Keeps favorite tracks and recent search queries in memory as state flows and stores each list as
 * a Gson JSON string in private shared preferences. The constructor loads both lists once. After
 * that, every change replaces the flow value and then writes the whole list back with apply. Cloud
 * merges place incoming items ahead of local ones before removing duplicates.
 */
package com.valbelor.player.data.repository

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.valbelor.player.data.model.Track
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class FavoritesManager(context: Context) : MusicFavoritesReader {
    private val prefs: SharedPreferences = context.getSharedPreferences("omnigroove_favorites_prefs", Context.MODE_PRIVATE)
    private val gson = Gson()

    private val keyFavorites = "saved_favorites_json"
    private val keyRecentSearches = "saved_recent_searches_json"

    // Estado reactivo interno
    private val _favoriteTracks = MutableStateFlow<List<Track>>(emptyList())
    
    // Expuesto como StateFlow de solo lectura
    val favoriteTracks: StateFlow<List<Track>> = _favoriteTracks.asStateFlow()

    private val _recentSearches = MutableStateFlow<List<String>>(emptyList())
    val recentSearches: StateFlow<List<String>> = _recentSearches.asStateFlow()

    /**
     * This block sits after the flow properties because Kotlin runs initializers in order. If it
     * ran earlier, the loaders would write into flows that do not exist yet.
     */
    init {
        loadFavorites()
        loadRecentSearches()
    }

    private fun loadFavorites() {
        val json = prefs.getString(keyFavorites, null)
        // If nothing is stored or the value is blank, the flow keeps its empty initial list. A
        // parse failure also falls back to an empty list instead of throwing from the constructor.
        if (!json.isNullOrBlank()) {
            try {
                val listType = object : TypeToken<List<Track>>() {}.type
                val loaded: List<Track> = gson.fromJson(json, listType) ?: emptyList()
                _favoriteTracks.value = loaded.map { it.sanitized() }
            } catch (e: Exception) {
                _favoriteTracks.value = emptyList()
            }
        }
    }

    override fun isFavorite(trackId: String): Boolean {
        return _favoriteTracks.value.any { it.id == trackId }
    }

    /** Artistas distintos presentes en favoritos. */
    override fun getFavoriteArtists(): List<String> {
        // Artist names are trimmed first. Names shorter than three characters and the placeholder
        // are then dropped. Distinct is case-sensitive, so " Ana ", "Ana" and "Al" give ["Ana"],
        // while "ana" would stay as a separate entry.
        return _favoriteTracks.value
            .map { it.artist.trim() }
            .filter { it.length >= 3 && !it.equals("Artista Desconocido", ignoreCase = true) }
            .distinct()
    }

    override fun getRecentSearchQueries(): List<String> = _recentSearches.value

    fun addSearchQuery(query: String) {
        val normalized = query.trim()
        if (normalized.length < 2) return
        // Moves the query to the front and removes any earlier copy, ignoring case, then caps the
        // list at 15. Adding "rock" to ["Rock", "jazz"] gives ["rock", "jazz"].
        val updated = (listOf(normalized) + _recentSearches.value.filter { !it.equals(normalized, ignoreCase = true) })
            .take(15)
        _recentSearches.value = updated
        prefs.edit().putString(keyRecentSearches, gson.toJson(updated)).apply()
    }

    fun removeSearchQuery(query: String) {
        val normalized = query.trim()
        val updated = _recentSearches.value.filter { !it.equals(normalized, ignoreCase = true) }
        _recentSearches.value = updated
        prefs.edit().putString(keyRecentSearches, gson.toJson(updated)).apply()
    }

    fun clearSearchHistory() {
        _recentSearches.value = emptyList()
        prefs.edit().remove(keyRecentSearches).apply()
    }

    fun mergeFavoritesFromCloud(cloudFavorites: List<Track>) {
        if (cloudFavorites.isEmpty()) return
        // Cloud tracks come first, so when both lists share an id, distinctBy keeps the cloud
        // copy. Local-only favorites follow after them.
        val merged = (cloudFavorites.map { it.sanitized() } + _favoriteTracks.value)
            .distinctBy { it.id }
        _favoriteTracks.value = merged
        saveFavorites(merged)
    }

    fun mergeRecentSearchesFromCloud(cloudSearches: List<String>) {
        if (cloudSearches.isEmpty()) return
        // Unlike addSearchQuery, this merge does not trim, check length or ignore case, so "Rock"
        // and "rock" can both stay.
        val merged = (cloudSearches + _recentSearches.value)
            .distinct()
            .take(15)
        _recentSearches.value = merged
        prefs.edit().putString(keyRecentSearches, gson.toJson(merged)).apply()
    }

    private fun loadRecentSearches() {
        val json = prefs.getString(keyRecentSearches, null)
        if (!json.isNullOrBlank()) {
            try {
                val listType = object : TypeToken<List<String>>() {}.type
                _recentSearches.value = gson.fromJson(json, listType) ?: emptyList()
            } catch (e: Exception) {
                _recentSearches.value = emptyList()
            }
        }
    }

    fun toggleFavorite(track: Track): Boolean {
        val currentList = _favoriteTracks.value.toMutableList()
        // Tracks are matched by id only. An existing entry is removed; otherwise a copy flagged as
        // favorite is inserted at the front. The return value is the new state.
        val existingIndex = currentList.indexOfFirst { it.id == track.id }
        val nowFavorite: Boolean
        if (existingIndex >= 0) {
            currentList.removeAt(existingIndex)
            nowFavorite = false
        } else {
            currentList.add(0, track.copy(isFavorite = true))
            nowFavorite = true
        }
        _favoriteTracks.value = currentList
        saveFavorites(currentList)
        return nowFavorite
    }

    /**
     * Replaces the stored list as a whole. Because apply writes asynchronously, the flow already
     * holds the new list before the disk write finishes.
     */
    private fun saveFavorites(list: List<Track>) {
        val json = gson.toJson(list)
        prefs.edit().putString(keyFavorites, json).apply()
    }
}
