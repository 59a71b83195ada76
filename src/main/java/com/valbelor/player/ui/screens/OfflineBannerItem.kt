/*
 * Draws the offline banner as a lazy-list item. It reads the connectivity flag and the downloaded
 * tracks from State holders while composing, so the banner updates when either one changes. Its
 * play button starts the downloaded tracks.
 */
package com.valbelor.player.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.valbelor.player.data.model.Track
import com.valbelor.player.ui.components.OfflineBanner
import com.valbelor.player.ui.viewmodel.MusicViewModel

internal class OfflineBannerItem(
    private val isOnlineState: State<Boolean>,
    private val downloadedTracksState: State<List<Track>>,
    private val viewModel: MusicViewModel
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        OfflineBanner(
            isOnline = isOnlineState.value,
            downloadedCount = downloadedTracksState.value.size,
            onPlayDownloaded = PlayDownloadedTracksAction(viewModel)
        )
    }
}
