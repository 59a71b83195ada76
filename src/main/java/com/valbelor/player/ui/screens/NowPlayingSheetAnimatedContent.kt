/*
 * Renders the bottom "Mix" sheet: a drag handle, a header naming the mix, a row of filter chips
 * and a scrolling track list. It first picks a source list, which is the active playlist when that
 * playlist already holds the current track, or else the seed track followed by the related tracks
 * with duplicate ids removed. It then narrows or reorders that list by the chip label stored in
 * selectedFilter. Chip and row rendering are handed to filterChips and relatedTrackItems along
 * with the shared state holders. The sheet itself writes only isQueueExpanded, setting it to false
 * on a downward drag or when the hide button is pressed.
 */
package com.valbelor.player.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.QueueMusic
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.valbelor.player.data.model.Track
import com.valbelor.player.playback.MusicPlayerState
import com.valbelor.player.ui.components.VideoPlayerUiState
import com.valbelor.player.ui.theme.darkBackground
import com.valbelor.player.ui.theme.secondaryNeon
import com.valbelor.player.ui.theme.textMuted
import com.valbelor.player.ui.theme.textPrimary
import com.valbelor.player.ui.theme.textSecondary
import com.valbelor.player.ui.util.tvFocusable
import com.valbelor.player.ui.viewmodel.MusicViewModel

// ─── Hoja "Mix" filtrada con chips ───────────────

@Composable
internal fun AnimatedVisibilityScope.NowPlayingSheetAnimatedContent(
    track: Track,
    mixSeedTrack: State<Track?>,
    mixArtistName: State<String>,
    relatedTracks: State<List<Track>>,
    playerState: State<MusicPlayerState>,
    selectedFilter: MutableState<String>,
    isQueueExpanded: MutableState<Boolean>,
    isLoadingRelated: State<Boolean>,
    isVideoMode: MutableState<Boolean>,
    videoState: State<VideoPlayerUiState>,
    favoriteTracks: State<List<Track>>,
    downloadedTracks: State<List<Track>>,
    downloadProgress: State<Map<String, Float>>,
    viewModel: MusicViewModel,
    pendingVideoStartPosMs: MutableLongState,
    trackForActionSheet: MutableState<Track?>
) {
    // Título del mix: track semilla o el actual; si no hay artista del mix, se usa track.artist sin " - Topic"
    val mixTitle = mixSeedTrack.value?.title ?: track.title
    // When mixArtistName is blank, the artist comes from the seed track or the current track with
    // " - Topic" removed, so "Foo - Topic" becomes "Foo". The value also becomes the fifth chip
    // label. If it equals one of the fixed labels, the earlier branch of the filter below handles
    // it.
    val mixArtist = mixArtistName.value.ifBlank {
        (mixSeedTrack.value ?: track).artist.replace(" - Topic", "").trim()
    }

    // ── Filtros dinámicos del mix ──
    val filterOptions = listOf(
        "Todas",
        "Canciones conocidas",
        "Popular",
        "Canciones por descubrir",
        mixArtist
    )

    // ── Cache de relatedTracks (evita recombinación en cada recomposición) ──
    // Usamos la playlist local activa si ya contiene el track actual, para mostrar el orden exacto del usuario.
    val currentPlaylist = playerState.value.currentPlaylist
    // The result is rebuilt only when the seed track, the related list or the active playlist
    // changes. Between those changes the cached list is reused on every recomposition.
    val rawTracks = remember(mixSeedTrack.value, relatedTracks.value, currentPlaylist) {
        // A single matching id is enough to show the whole playlist in its own order instead of
        // the related tracks.
        if (currentPlaylist.any { it.id == track.id }) {
            currentPlaylist
        } else {
            (listOfNotNull(mixSeedTrack.value) + relatedTracks.value).distinctBy { it.id }
        }
    }

    // ── Filtrar displayedTracks según selectedFilter ──
    val displayedTracks = remember(rawTracks, selectedFilter.value, mixArtist) {
        // Each branch builds a new list, so rawTracks is never changed. "Canciones conocidas"
        // sorts by duration from longest to shortest. "Popular" keeps the first 15 tracks in source
        // order, so a list of 10 stays at 10. Labels with no branch of their own, such as "Todas",
        // fall through to the full list.
        when (selectedFilter.value) {
            "Canciones conocidas" -> rawTracks.sortedWith(TrackDurationDescending())
            "Popular" -> rawTracks.take(15)
            "Canciones por descubrir" -> rawTracks.filter {
                // A track counts as "to discover" only if none of the three case-insensitive
                // checks links it to the mix artist. If every track is excluded, the full list is
                // shown rather than an empty one.
                !it.artist.contains(mixArtist, ignoreCase = true) &&
                !mixArtist.contains(it.artist, ignoreCase = true) &&
                !it.title.contains(mixArtist, ignoreCase = true)
            }.ifEmpty { rawTracks }
            // This is the inverse test: any one of the three checks keeps the track. For example,
            // mix artist "Foo" keeps a track by "Foo feat. Bar" through the first check. An empty
            // result again falls back to the full list.
            mixArtist -> rawTracks.filter {
                it.artist.contains(mixArtist, ignoreCase = true) ||
                mixArtist.contains(it.artist, ignoreCase = true) ||
                it.title.contains(mixArtist, ignoreCase = true)
            }.ifEmpty { rawTracks }
            else -> rawTracks
        }
    }

    // The sheet fills 82% of the available height. Because pointerInput is keyed on Unit, the drag
    // detector is installed once and is not restarted on recomposition.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .fillMaxHeight(0.82f)
            .clip(RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp))
            .background(darkBackground)
            .pointerInput(Unit) {
                // Arrastrar hacia abajo oculta la cola
                detectVerticalDragGestures { change, dragAmount ->
                    if (dragAmount > 0f) {
                        // Only a positive dragAmount, which is downward in Compose coordinates, is
                        // consumed. Upward movement is left unconsumed for other handlers.
                        change.consume()
                        // The sheet collapses on the first downward movement, with no distance
                        // threshold and no wait for the drag to end.
                        isQueueExpanded.value = false
                    }
                }
            }
    ) {
        // Drag handle
        Box(
            modifier = Modifier
                .padding(top = 10.dp, bottom = 6.dp)
                .width(42.dp)
                .height(4.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(textMuted.copy(alpha = 0.4f))
                .align(Alignment.CenterHorizontally)
        )

        // Header: Mix de <título> con botón para ocultar
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // weight(1f) gives the title row only the width left after the 38dp button, so a long
            // title is cut with an ellipsis instead of pushing the button off screen.
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The icon has no content description, so accessibility services skip it and the
                // title text carries the meaning.
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.QueueMusic,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = secondaryNeon
                )
                Spacer(Modifier.width(8.dp))
                // The title shows the seed track's title when a seed exists, otherwise the current
                // track's title.
                Text(
                    text = "Mix de $mixTitle",
                    color = textPrimary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }

            // Botón para ocultar
            Box(
                modifier = Modifier
                    .size(38.dp)
                    .tvFocusable(
                        focusColor = Color.White,
                        scale = 1.15f,
                        cornerRadius = 19.dp,
                        onClick = { isQueueExpanded.value = false }
                    ),
                contentAlignment = Alignment.Center
            ) {
                // Pressing this button through tvFocusable's onClick has the same effect as a
                // downward drag: isQueueExpanded becomes false.
                Icon(
                    Icons.Filled.KeyboardArrowDown,
                    contentDescription = "Ocultar",
                    modifier = Modifier.size(28.dp),
                    tint = textSecondary
                )
            }
        }

        // Chips de filtro scrollables horizontalmente
        LazyRow(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The chip labels come from filterOptions, and the selection lives in selectedFilter.
            // Because that value is a key of the displayedTracks cache, changing it triggers a
            // refilter.
            filterChips(filterOptions, selectedFilter)
        }

        // Lista principal de canciones
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // The rows receive the filtered list together with the unfiltered relatedTracks and
            // the loading flag. They also get the mutable holders pendingVideoStartPosMs,
            // trackForActionSheet and isVideoMode.
            relatedTrackItems(
                displayedTracks = displayedTracks,
                isLoadingRelated = isLoadingRelated,
                relatedTracks = relatedTracks,
                isVideoMode = isVideoMode,
                videoState = videoState,
                playerState = playerState,
                track = track,
                favoriteTracks = favoriteTracks,
                downloadedTracks = downloadedTracks,
                downloadProgress = downloadProgress,
                viewModel = viewModel,
                pendingVideoStartPosMs = pendingVideoStartPosMs,
                trackForActionSheet = trackForActionSheet
            )
        }
    }
}
