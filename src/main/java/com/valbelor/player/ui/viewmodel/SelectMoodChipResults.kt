/*
 * Turns a mood chip label into a search query, using the label plus generic words for unknown
 * moods, and fills the home sections from the search results.
 */
package com.valbelor.player.ui.viewmodel

import com.valbelor.player.data.model.QuickAccessItem
import com.valbelor.player.data.model.TitoMusicCatalog
import com.valbelor.player.data.repository.runSearchTracks

/**
 * Load tracks that match the selected mood chip (Urbano, Vallenato, Relajación…).
 * Updates [quickSelections], [trendingForYou] and [quickAccess] for the chosen mood.
 */
suspend fun MusicViewModel.selectMoodChipResults(mood: String) {
    val query = when (mood) {
        "Urbano" -> "reggaeton nuevo colombia tendencias"
        "Vallenato" -> "vallenato exitos nuevos canciones"
        "Actívate" -> "reggaeton motivacion entrenar canciones"
        "Para sentirte bien" -> "pop latino positivo exitos"
        "Popular" -> "musica popular colombiana exitos nuevos"
        "Relajación" -> "musica acustica relax espanol"
        "Fiesta" -> "musica para bailar fiesta latina exitos"
        else -> "$mood exitos nuevas canciones"
    }
    val result = repository.runSearchTracks(query)
    result.onSuccess { tracks ->
        if (tracks.isNotEmpty() && _selectedMoodChip.value == mood) {
            _quickSelections.value = tracks.take(4)
            // With four or fewer results, trending-for-you repeats the same first tracks.
            _trendingForYou.value = tracks.drop(4).take(4).ifEmpty { tracks.take(4) }
            // Search results come first, then the catalog quick-access list; for duplicate track
            // ids the first entry is kept, and the list is capped at 27.
            _quickAccess.value = (tracks.map { QuickAccessItem(it, it.title) }
                    + TitoMusicCatalog.quickAccessList)
                .distinctBy { it.track.id }
                .take(27)
        }
    }
}
