/*
 * Keeps the playlists in memory in a StateFlow and copies every change into one SharedPreferences
 * entry, stored as a Gson JSON array. The constructor loads that entry once. Each public mutator
 * builds a new list from the current value, publishes it to the flow, and then rewrites the whole
 * JSON. No list is edited in place, so every emission that observers of playlists receive is a new
 * list object.
 */
package com.valbelor.player.data.repository

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.valbelor.player.data.model.Playlist
import com.valbelor.player.data.model.Track
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class PlaylistManager(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("titomusic_playlists_prefs", Context.MODE_PRIVATE)
    private val gson = Gson()
    private val keyPlaylists = "saved_playlists_json"

    private val _playlists = MutableStateFlow<List<Playlist>>(emptyList())
    val playlists: StateFlow<List<Playlist>> = _playlists.asStateFlow()

    init {
        loadPlaylists()
    }

    private fun loadPlaylists() {
        val json = prefs.getString(keyPlaylists, null)
        if (!json.isNullOrBlank()) {
            try {
                // The anonymous TypeToken subclass keeps List<Playlist> as a full generic type, so
                // Gson can rebuild the Playlist elements despite type erasure.
                val type = object : TypeToken<List<Playlist>>() {}.type
                val loaded: List<Playlist> = gson.fromJson(json, type) ?: emptyList()
                
                // Sanear cada canción de las listas cargadas
                _playlists.value = loaded.map { playlist ->
                    playlist.copy(
                        tracks = playlist.tracks.map { track ->
                            track.sanitized()
                        }
                    )
                }
            } catch (e: Exception) {
                // Any parse or mapping failure leaves the in-memory list empty. The stored JSON is
                // not rewritten here, so it stays until the next mutation saves over it.
                _playlists.value = emptyList()
            }
        } else {
            // Agregar la lista inicial de bienvenida por defecto
            val starterPlaylist = Playlist(
                id = UUID.randomUUID().toString(),
                name = "Mis Exitos TitoMusic",
                description = "Mi primera lista personalizada",
                tracks = emptyList()
            )
            // This branch runs only when the key is missing or blank. The starter playlist is
            // saved at once, and later launches take the parse branch even if the user deletes it,
            // because an empty list saves as "[]", which is not blank.
            _playlists.value = listOf(starterPlaylist)
            savePlaylists(_playlists.value)
        }
    }

    fun createPlaylist(name: String, description: String = ""): Playlist {
        val newPlaylist = Playlist(
            id = UUID.randomUUID().toString(),
            name = name.trim(),
            description = description.trim(),
            createdAt = System.currentTimeMillis(),
            tracks = emptyList()
        )
        // New playlists go to the front, so the list reads newest first.
        val newList = listOf(newPlaylist) + _playlists.value
        _playlists.value = newList
        savePlaylists(newList)
        return newPlaylist
    }

    fun deletePlaylist(playlistId: String) {
        // An unknown id leaves the content unchanged, but the list is still emitted again and
        // saved.
        val newList = _playlists.value.filter { it.id != playlistId }
        _playlists.value = newList
        savePlaylists(newList)
    }

    fun renamePlaylist(playlistId: String, newName: String) {
        val newList = _playlists.value.map { playlist ->
            if (playlist.id == playlistId) {
                playlist.copy(name = newName.trim())
            } else {
                playlist
            }
        }
        _playlists.value = newList
        savePlaylists(newList)
    }

    fun addTrackToPlaylist(playlistId: String, track: Track): Boolean {
        // This flag is set inside the map lambda. It stays false when the playlist id is unknown
        // or the track id is already present.
        var changed = false
        val newList = _playlists.value.map { playlist ->
            if (playlist.id == playlistId) {
                if (playlist.tracks.none { it.id == track.id }) {
                    changed = true
                    playlist.copy(tracks = playlist.tracks + track)
                } else {
                    playlist
                }
            } else {
                playlist
            }
        }
        // When nothing changed, the method returns false without emitting or saving, for example
        // when the track's id is already in the playlist.
        if (changed) {
            _playlists.value = newList
            savePlaylists(newList)
            return true
        }
        return false
    }

    fun removeTrackFromPlaylist(playlistId: String, trackId: String) {
        val newList = _playlists.value.map { playlist ->
            if (playlist.id == playlistId) {
                playlist.copy(tracks = playlist.tracks.filter { it.id != trackId })
            } else {
                playlist
            }
        }
        _playlists.value = newList
        savePlaylists(newList)
    }

    fun isTrackInPlaylist(playlistId: String, trackId: String): Boolean {
        val playlist = _playlists.value.find { it.id == playlistId }
        // Returns false both for an unknown playlist and for a track that is absent.
        return playlist?.tracks?.any { it.id == trackId } ?: false
    }

    /**
     * Fusionar las playlists de la nube con las listas locales.
     */
    fun mergePlaylistsFromCloud(cloudPlaylists: List<Playlist>) {
        // An empty cloud list returns before anything is emitted or saved.
        if (cloudPlaylists.isEmpty()) return
        val currentList = _playlists.value.toMutableList()

        for (cloudPlaylist in cloudPlaylists) {
            // A playlist matches by id or by case-insensitive name, so a cloud "Rock" merges into
            // a local "rock" even when their ids differ. The local id and name are kept.
            val existingIdx = currentList.indexOfFirst { it.id == cloudPlaylist.id || it.name.equals(cloudPlaylist.name, ignoreCase = true) }
            if (existingIdx >= 0) {
                // Combinar contenido de temas (sin duplicados exactos por ID de canción)
                val existing = currentList[existingIdx]
                // Local tracks come first, and distinctBy keeps the first occurrence of each id,
                // so a local track wins over a cloud track with the same id.
                val mergedTracks = (existing.tracks + cloudPlaylist.tracks.map { it.sanitized() })
                    .distinctBy { it.id }
                    
                currentList[existingIdx] = existing.copy(tracks = mergedTracks)
            } else {
                // An unmatched cloud playlist is appended at the end with its own id. A later
                // cloud playlist in the same loop can then match and merge into it.
                currentList.add(cloudPlaylist.copy(tracks = cloudPlaylist.tracks.map { it.sanitized() }))
            }
        }
        
        _playlists.value = currentList
        savePlaylists(currentList)
    }

    private fun savePlaylists(list: List<Playlist>) {
        val json = gson.toJson(list)
        // apply() writes to disk asynchronously and returns at once, after the flow has already
        // been updated.
        prefs.edit().putString(keyPlaylists, json).apply()
    }
}
