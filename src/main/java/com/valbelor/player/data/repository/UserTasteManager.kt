/*
 * Keeps a per-user listening record and builds home-screen suggestion lists from it. The record is
 * a recent-tracks list capped at 50 and a per-id play-count map, both stored as JSON in
 * SharedPreferences, with the list also published through a StateFlow. Construction loads both
 * from storage. recordTrackPlayed and mergeFromCloud update the in-memory list, counts and
 * id-to-Track map, then write both keys back. The two builder methods rank most-played, liked and
 * recent tracks, then fill the remaining slots with catalog tracks shuffled by a seed that changes
 * every four hours.
 */
package com.valbelor.player.data.repository

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.valbelor.player.data.model.QuickAccessItem
import com.valbelor.player.data.model.TitoMusicCatalog
import com.valbelor.player.data.model.Track
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class UserTasteManager(private val context: Context, private val favoritesManager: FavoritesManager) {
    private val prefs: SharedPreferences = context.getSharedPreferences("musicgo_user_taste_prefs", Context.MODE_PRIVATE)
    private val gson = Gson()

    /**
     * Both keys are always rewritten together in one edit, so the stored history and counts move
     * in step.
     */
    private val keyHistory = "played_tracks_history_json"
    private val keyCounts = "played_track_counts_json"

    // Real-time recently played tracks flow
    private val _recentlyPlayed = MutableStateFlow<List<Track>>(emptyList())
    val recentlyPlayed: StateFlow<List<Track>> = _recentlyPlayed.asStateFlow()

    // Play counts (map track id to play count)
    private val playCounts = mutableMapOf<String, Int>()

    // Mapping of track IDs to full Track objects to help sorting
    private val trackMap = mutableMapOf<String, Track>()

    /**
     * Loading in init means the flow and counts hold stored data before any caller reads them.
     */
    init {
        loadData()
    }

    /**
     * The two keys are parsed independently and parse errors are swallowed, so a corrupt history
     * leaves recentlyPlayed empty but still lets counts load, and the other way round.
     */
    private fun loadData() {
        // Load recently played list
        val historyStr = prefs.getString(keyHistory, null)
        if (!historyStr.isNullOrBlank()) {
            try {
                val type = object : TypeToken<List<Track>>() {}.type
                val list: List<Track> = gson.fromJson(historyStr, type) ?: emptyList()
                _recentlyPlayed.value = list.map { it.sanitized() }
                // trackMap gets the same sanitized tracks, so stored counts can later be resolved
                // to Track objects for ranking.
                list.forEach { trackMap[it.id] = it.sanitized() }
            } catch (e: Exception) {}
        }

        // Load play counts
        val countsStr = prefs.getString(keyCounts, null)
        if (!countsStr.isNullOrBlank()) {
            try {
                val type = object : TypeToken<Map<String, Int>>() {}.type
                val map: Map<String, Int>? = gson.fromJson(countsStr, type)
                playCounts.putAll(map ?: emptyMap())
            } catch (e: Exception) {}
        }
    }

    /**
     * The track is sanitized first so the list, counts and trackMap all use the same id for it.
     */
    fun recordTrackPlayed(track: Track) {
        val sanitizedTrack = track.sanitized()
        trackMap[sanitizedTrack.id] = sanitizedTrack

        // Update play count
        val currentCount = playCounts[sanitizedTrack.id] ?: 0
        // A track played twice before goes from 2 to 3; counts are never pruned, so the map can
        // hold ids no longer in the 50-item list.
        playCounts[sanitizedTrack.id] = currentCount + 1

        // Add to recently played list (remove duplicates and keep only top 50)
        val currentList = _recentlyPlayed.value.filter { it.id != sanitizedTrack.id }
        // Removing any earlier copy and prepending moves a replayed track to the front instead of
        // duplicating it, and take(50) then drops the oldest entry.
        val newList = listOf(sanitizedTrack) + currentList
        val truncatedList = newList.take(50)
        _recentlyPlayed.value = truncatedList

        // Save to prefs
        prefs.edit()
            .putString(keyHistory, gson.toJson(truncatedList))
            .putString(keyCounts, gson.toJson(playCounts))
            .apply()
    }

    /**
     * Get personalized Quick Access grids (up to 27 items).
     * It prioritizes tracks that are:
     * 1. Most frequently played (max count).
     * 2. Added to Likes/Favorites.
     * 3. Recently played.
     * Remaining slots are filled with rotated suggested/catalog tracks (at least 9).
     */
    fun getPersonalizedQuickAccess(dynamicTracks: List<Track> = emptyList()): List<QuickAccessItem> {
        val result = mutableListOf<Track>()

        // 1. Most played tracks
        val mostPlayedTracks = playCounts.entries
            .sortedByDescending { it.value }
            .mapNotNull { trackMap[it.key] }
        // Counted ids with no trackMap entry are silently skipped by mapNotNull.
        result.addAll(mostPlayedTracks)

        // 2. Liked (favorite) tracks
        val likedTracks = favoritesManager.favoriteTracks.value
        result.addAll(likedTracks)

        // 3. Recently played tracks
        result.addAll(_recentlyPlayed.value)

        // Deduplicate
        val distinctPersonalized = result.distinctBy { it.id }

        // Fill up to maximum capacity (27 items) using dynamic and catalog suggestions
        val maxSlots = 27
        val remainingSlots = maxSlots - distinctPersonalized.size
        val requiredMin = 9 // at least 9 suggested
        // With 25 personalized tracks, remaining is 2 but 9 are taken; with 40, remaining is -13
        // and still 9 are taken.
        val numFillTake = remainingSlots.coerceAtLeast(requiredMin)

        val catalogTracks = TitoMusicCatalog.getAllCatalogTracks()
        val combinedSuggested = (dynamicTracks + catalogTracks).distinctBy { it.id }
        // Suggestions that are already personalized are removed, so the fill never repeats a
        // personalized id.
        val availableSuggested = combinedSuggested.filter { s -> distinctPersonalized.none { it.id == s.id } }

        // Random rotation based on 4-hour blocks to show different items periodically and maintain stable rotation
        val rotationToken = (System.currentTimeMillis() / (1000 * 60 * 60 * 4)).toInt()
        // The seed is the number of whole 4-hour blocks since the epoch, so the same input list
        // shuffles the same way throughout a block and changes at the next one.
        val rotated = availableSuggested.shuffled(kotlin.random.Random(rotationToken)).take(numFillTake)

        // With 20 personalized tracks and 9 rotated, 29 become 27, keeping all personalized tracks
        // and the first 7 suggestions. With 27 or more personalized tracks, no suggestions
        // survive.
        val finalList = (distinctPersonalized + rotated).distinctBy { it.id }.take(maxSlots)

        // The track title doubles as the item label.
        return finalList.map { QuickAccessItem(it, it.title) }
    }

    /**
     * Get the top 4 quick selection items for the homescreen.
     * 1. Most played tracks.
     * 2. Liked tracks.
     * 3. Falls back to TitoMusicCatalog quick selections if counts are low.
     */
    fun getPersonalizedQuickSelections(dynamicTracks: List<Track> = emptyList()): List<Track> {
        val result = mutableListOf<Track>()

        // 1. Most played tracks
        val mostPlayedTracks = playCounts.entries
            .sortedByDescending { it.value }
            .mapNotNull { trackMap[it.key] }
        result.addAll(mostPlayedTracks.take(4))

        // With four or more counted tracks, likes and catalog are never consulted.
        if (result.size >= 4) return result.take(4)

        // 2. Liked tracks
        val likedTracks = favoritesManager.favoriteTracks.value
        val combined = (result + likedTracks).distinctBy { it.id }
        // distinctBy keeps most-played tracks ahead of likes when the same id appears in both.
        if (combined.size >= 4) return combined.take(4)

        // 3. Fallback to catalog suggestions (dynamic tracks first to maintain relevance)
        val fallbackCatalog = (dynamicTracks + TitoMusicCatalog.quickSelections + TitoMusicCatalog.getAllCatalogTracks())
            .distinctBy { it.id }
            .filter { c -> combined.none { it.id == c.id } }

        // Stable rotation based on 4 hours block
        val rotationToken = (System.currentTimeMillis() / (1000 * 60 * 60 * 4)).toInt()
        // combined has fewer than four tracks here, so the take count is between 1 and 4.
        val rotated = fallbackCatalog.shuffled(kotlin.random.Random(rotationToken)).take(4 - combined.size)

        return (combined + rotated).take(4)
    }

    /**
     * Returns a copy of the play counts map.
     */
    fun getPlayCountsMap(): Map<String, Int> {
        // A new HashMap is returned so callers cannot change the internal counts.
        return HashMap(playCounts)
    }

    /**
     * Merges remote data (cloud sync) with local data.
     * - `playCountsMap`: merges play count map from cloud. If the cloud value is higher, we take it.
     * - `recentList`: merges remote recently played list.
     */
    fun mergeFromCloud(playCountsMap: Map<String, Any>?, recentList: List<Track>?) {
        var changed = false

        // 1. Merge play counts
        if (playCountsMap != null) {
            for ((id, value) in playCountsMap) {
                // A number is truncated to Int, a numeric string is parsed, and anything else
                // becomes 0, which can never beat a local count.
                val cloudCountVal = (value as? Number)?.toInt() ?: (value as? String)?.toIntOrNull() ?: 0
                val localCount = playCounts[id] ?: 0
                // Merging keeps the larger count, so counts never decrease: local 5 and cloud "7"
                // give 7, while local 9 and cloud 4 keep 9.
                if (cloudCountVal > localCount) {
                    playCounts[id] = cloudCountVal
                    changed = true
                }
            }
        }

        // 2. Merge recently played tracks
        if (!recentList.isNullOrEmpty()) {
            // Prepend cloud tracks to local list, remove duplicates, limit to 50
            val combined = (recentList + _recentlyPlayed.value).distinctBy { it.id }.take(50)
            // Cloud tracks come first, so distinctBy keeps the cloud copy and position of any id
            // present on both sides.
            if (combined != _recentlyPlayed.value || combined.size != _recentlyPlayed.value.size) {
                _recentlyPlayed.value = combined
                for (track in combined) {
                    // Registering the merged tracks lets cloud-only counts resolve to Tracks when
                    // ranking.
                    trackMap[track.id] = track
                }
                changed = true
            }
        }

        // Storage is written only when a count rose or the list changed.
        if (changed) {
            prefs.edit()
                .putString(keyHistory, gson.toJson(_recentlyPlayed.value))
                .putString(keyCounts, gson.toJson(playCounts))
                .apply()
        }
    }
}
