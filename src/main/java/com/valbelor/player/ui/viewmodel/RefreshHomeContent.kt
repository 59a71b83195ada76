/*
 * Reloads trending tracks and builds the home sections from that one list, then force-reloads the
 * tracks for the selected genre. A pull refresh first syncs with the cloud and keeps the
 * refreshing flag true for the whole run.
 */
package com.valbelor.player.ui.viewmodel

import com.valbelor.player.data.model.Genre

/**
 * Force-refresh the home content.
 * When [isPullRefresh] is true, also syncs with the cloud first.
 */
suspend fun MusicViewModel.refreshHomeContent(isPullRefresh: Boolean = false) {
    if (isPullRefresh) {
        _isRefreshingHome.value = true
        // Sync with the cloud before reloading the home content.
        app.cloudSyncManager.syncNow()
    }
    val result = repository.getDynamicTrendingTracks()
    result.onSuccess { tracks ->
        if (tracks.isNotEmpty()) {
            _trendingTracks.value = tracks
            _quickSelections.value = userTasteManager.getPersonalizedQuickSelections(tracks)
            _quickAccess.value = userTasteManager.getPersonalizedQuickAccess(tracks)
            // With 12 tracks, trending-for-you gets indices 4–7 and daily discoveries gets 8–10; a
            // failed or empty result leaves every section unchanged.
            _trendingForYou.value = tracks.drop(4).take(4)
            _dailyDiscoveries.value = tracks.drop(8).take(3)
        }
    }

    // Refresh tracks for the currently selected genre too.
    loadTracksForGenre(_selectedGenre.value, silent = true)

    if (isPullRefresh) _isRefreshingHome.value = false
}
