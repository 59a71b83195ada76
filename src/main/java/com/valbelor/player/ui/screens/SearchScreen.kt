/*
 * Renders the search screen from the view model's state flows and sends every user action back
 * through view model calls. The screen shows the query field and then exactly one panel, chosen in
 * priority order: an offline notice, the results of a submitted search, or suggestions and recent
 * searches. Three overlays sit above the layout: a local action sheet, a local delete confirmation
 * and a playlist dialog whose state the view model owns. The sheet's download action leads to the
 * confirmation when the track is already downloaded. A private row composable draws each
 * suggestion or history entry with select, fill and optional delete callbacks.
 */
package com.valbelor.player.ui.screens

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.NorthWest
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valbelor.player.data.model.Track
import com.valbelor.player.playback.MusicPlayerState
import com.valbelor.player.ui.components.AddToPlaylistDialog
import com.valbelor.player.ui.components.OfflineBanner
import com.valbelor.player.ui.components.TrackActionBottomSheet
import com.valbelor.player.ui.theme.darkBackground
import com.valbelor.player.ui.theme.darkCard
import com.valbelor.player.ui.theme.darkSurface
import com.valbelor.player.ui.theme.primaryNeon
import com.valbelor.player.ui.theme.secondaryNeon
import com.valbelor.player.ui.theme.textMuted
import com.valbelor.player.ui.theme.textPrimary
import com.valbelor.player.ui.theme.textSecondary
import com.valbelor.player.ui.util.tvFocusable
import com.valbelor.player.ui.viewmodel.MusicViewModel

/**
 * The state values below are read through collectAsState, so any new emission from these flows
 * recomposes this screen. The overlays are declared before the Column, so they exist whenever
 * their state is non-null, whichever panel is showing.
 */
@Composable
fun SearchScreen(
    viewModel: MusicViewModel,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val query by viewModel.searchQuery.collectAsState()
    val searchResults by viewModel.searchResults.collectAsState()
    val isSearching by viewModel.isSearching.collectAsState()
    val suggestions by viewModel.searchSuggestions.collectAsState()
    val recentSearches by viewModel.recentSearches.collectAsState()
    val hasSubmittedSearch by viewModel.hasSubmittedSearch.collectAsState()
    val playerState by viewModel.playerState.collectAsState()
    val isOnline by viewModel.isOnline.collectAsState()
    val downloadedTracks by viewModel.downloadedTracks.collectAsState()
    val downloadProgress by viewModel.downloadProgress.collectAsState()
    val favoriteTracks by viewModel.favoriteTracks.collectAsState()
    // A null value hides the action sheet. The SearchResultItem callback sets it, and the sheet's
    // onDismiss clears it. It is held with remember rather than rememberSaveable, so it does not
    // survive a configuration change.
    var actionTrack by remember { mutableStateOf<Track?>(null) }
    // Set only from the sheet's download action when the track is already downloaded. Cancelling,
    // dismissing and confirming all reset it to null, which closes the dialog.
    var pendingDeleteTrack by remember { mutableStateOf<Track?>(null) }
    // Unlike the two local states above, this one lives in the view model. It is opened and closed
    // only through showAddToPlaylistSheet.
    val trackForPlaylist by viewModel.trackForPlaylist.collectAsState()

    // On confirm the dialog removes the download by id, shows a toast built from the captured
    // title, then clears the state. Removal happens only from this button, never straight from the
    // sheet.
    pendingDeleteTrack?.let { track ->
        AlertDialog(
            onDismissRequest = { pendingDeleteTrack = null },
            title = { Text("Eliminar descarga", color = textPrimary) },
            text = {
                Text("¿Deseas eliminar \"${track.title}\" de tus canciones descargadas? Ya no podrás escucharla sin conexión.", color = textSecondary, fontSize = 14.sp)
            },
            confirmButton = {
                Button(
                    onClick = {
                        viewModel.deleteDownload(track.id)
                        Toast.makeText(context, "\"${track.title}\" eliminada del dispositivo", Toast.LENGTH_SHORT).show()
                        pendingDeleteTrack = null
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFF5252))
                ) { Text("Eliminar") }
            },
            dismissButton = { TextButton(onClick = { pendingDeleteTrack = null }) { Text("Cancelar") } },
            containerColor = darkSurface
        )
    }

    // Passing null to showAddToPlaylistSheet is the only way this dialog closes, because the
    // trackForPlaylist state is not owned by this screen.
    trackForPlaylist?.let { track ->
        AddToPlaylistDialog(
            track = track,
            viewModel = viewModel,
            onDismiss = { viewModel.showAddToPlaylistSheet(null) }
        )
    }

    // All three flags are recomputed on every recomposition by matching ids against the current
    // lists. After toggleFavorite emits a favorites list containing this id, isFav flips to true
    // while the sheet stays open.
    actionTrack?.let { track ->
        val isFav = favoriteTracks.any { it.id == track.id }
        val isDown = downloadedTracks.any { it.id == track.id }
        // The track counts as downloading only while downloadProgress has an entry for its id,
        // whatever the progress value is.
        val isDownloading = downloadProgress.containsKey(track.id)
        TrackActionBottomSheet(
            track = track,
            isFavorite = isFav,
            isDownloaded = isDown,
            isDownloading = isDownloading,
            onDismiss = { actionTrack = null },
            onToggleFavorite = { viewModel.toggleFavorite(track) },
            onDownload = {
                if (downloadedTracks.any { it.id == track.id }) {
                    // An already downloaded track turns the download action into a removal, and
                    // that removal must pass through the confirmation dialog above.
                    pendingDeleteTrack = track
                } else {
                    // A track that is not downloaded yet starts downloading, and a toast gives
                    // immediate feedback. The ids in downloadProgress then drive isDownloading.
                    viewModel.downloadTrack(track)
                    Toast.makeText(context, "Descargando para escuchar sin internet...", Toast.LENGTH_SHORT).show()
                }
            },
            onAddToPlaylist = { viewModel.showAddToPlaylistSheet(track) }
        )
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(darkBackground)
            .padding(horizontal = 16.dp)
    ) {
        Spacer(modifier = Modifier.height(16.dp))

        // Banner sin conexión
        OfflineBanner(
            isOnline = isOnline,
            downloadedCount = downloadedTracks.size,
            onPlayDownloaded = { viewModel.playDownloadedTracks() }
        )

        Text(
            text = "Buscar Música",
            fontWeight = FontWeight.Bold,
            color = textPrimary,
            fontSize = 26.sp
        )

        Spacer(modifier = Modifier.height(12.dp))

        // Every keystroke goes to onSearchQueryChanged. A search is only submitted through the
        // leading icon or the keyboard's Search action, and both call submitSearch() with no
        // argument.
        OutlinedTextField(
            value = query,
            onValueChange = { viewModel.onSearchQueryChanged(it) },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("Canciones, artistas o álbumes", color = textMuted) },
            leadingIcon = {
                IconButton(onClick = { viewModel.submitSearch() }) {
                    Icon(Icons.Default.Search, contentDescription = "Buscar", tint = primaryNeon)
                }
            },
            trailingIcon = {
                if (query.isNotBlank()) {
                    // The clear button exists only while the query has non-blank text. It clears
                    // the field through the same onSearchQueryChanged path as typing.
                    IconButton(onClick = { viewModel.onSearchQueryChanged("") }) {
                        Icon(Icons.Default.Close, contentDescription = "Borrar búsqueda", tint = textSecondary)
                    }
                }
            },
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { viewModel.submitSearch() }),
            shape = RoundedCornerShape(16.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = textPrimary,
                unfocusedTextColor = textPrimary,
                focusedContainerColor = darkSurface,
                unfocusedContainerColor = darkSurface,
                focusedBorderColor = primaryNeon,
                unfocusedBorderColor = darkCard
            )
        )

        Spacer(modifier = Modifier.height(12.dp))

        // ── Panel principal ────────────────────────────────────────
        val isOffline = !isOnline
        // Branch order decides what shows. The offline check wins even when hasSubmittedSearch is
        // true. For example, with isOnline false, query "rock" and no results, the offline notice
        // appears. If results are already present, or the query is blank, the later branches run
        // even while offline.
        when {
            // SIN CONEXIÓN + búsqueda escrita sin resultados → mensaje offline
            isOffline && query.isNotBlank() && searchResults.isEmpty() -> {
                Box(
                    modifier = Modifier.fillMaxSize().padding(bottom = 60.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Icon(
                            Icons.Default.WifiOff,
                            null,
                            modifier = Modifier.size(60.dp),
                            tint = secondaryNeon
                        )
                        Spacer(modifier = Modifier.height(14.dp))
                        Text(
                            "Sin conexión a internet",
                            color = textPrimary,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Bold
                        )
                        // The wording depends on the download count. With three downloaded tracks
                        // it says three songs are ready to play offline; with none it asks the
                        // user to connect.
                        Text(
                            if (downloadedTracks.isNotEmpty())
                                "Tienes ${downloadedTracks.size} canciones descargadas listas para reproducir sin conexión."
                            else
                                "Conéctate a una red Wi-Fi o datos móviles para buscar música.",
                            modifier = Modifier.padding(horizontal = 24.dp, vertical = 6.dp),
                            color = textMuted,
                            fontSize = 13.sp,
                            textAlign = TextAlign.Center
                        )
                        // The play button appears only when downloads exist, so
                        // playDownloadedTracks is never offered with an empty list.
                        if (downloadedTracks.isNotEmpty()) {
                            Spacer(modifier = Modifier.height(12.dp))
                            Button(
                                onClick = { viewModel.playDownloadedTracks() },
                                colors = ButtonDefaults.buttonColors(containerColor = secondaryNeon)
                            ) { Text("Escuchar descargas") }
                        }
                    }
                }
            }

            // Usuario ya envió búsqueda → resultados / spinner / vacío
            hasSubmittedSearch -> {
                // isSearching is tested before the result list, so a new search shows the spinner
                // instead of the previous results. The empty message quotes the query as it
                // currently reads.
                when {
                    isSearching -> {
                        Box(
                            modifier = Modifier.fillMaxWidth().height(240.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            CircularProgressIndicator(color = primaryNeon)
                        }
                    }
                    searchResults.isEmpty() -> {
                        Box(
                            modifier = Modifier.fillMaxWidth().padding(32.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                "No se encontraron canciones para \"$query\".",
                                color = textMuted,
                                fontSize = 14.sp
                            )
                        }
                    }
                    else -> {
                        LazyColumn(
                            contentPadding = androidx.compose.foundation.layout.PaddingValues(bottom = 24.dp),
                            verticalArrangement = Arrangement.spacedBy(4.dp)
                        ) {
                            // Each row is keyed by track id, which keeps row identity stable
                            // across result updates. The ids must be unique within searchResults,
                            // because LazyColumn rejects duplicate keys.
                            items(searchResults, key = { it.id }) { track ->
                                SearchResultItem(
                                    track = track,
                                    playerState = playerState,
                                    downloadedTracks = downloadedTracks,
                                    downloadProgress = downloadProgress,
                                    viewModel = viewModel,
                                    onOpenActionSheet = { actionTrack = it }
                                )
                            }
                        }
                    }
                }
            }

            // Sin búsqueda enviada → sugerencias / búsquedas recientes
            else -> {
                LazyColumn(
                    contentPadding = androidx.compose.foundation.layout.PaddingValues(bottom = 24.dp)
                ) {
                    // Suggestions take priority only while the query has text and suggestions
                    // exist. Otherwise recent searches are shown under their header, and with
                    // neither there is one empty item. Selecting an entry submits it, while the
                    // fill button only copies it into the field.
                    if (query.isNotBlank() && suggestions.isNotEmpty()) {
                        items(suggestions) { suggestion ->
                            MusicSearchSuggestionRow(
                                text = suggestion,
                                isHistory = false,
                                onSelect = { viewModel.submitSearch(suggestion) },
                                onFillQuery = { viewModel.onSearchQueryChanged(suggestion) }
                            )
                        }
                    } else if (recentSearches.isNotEmpty()) {
                        item { RecentSearchesHeader(viewModel = viewModel) }
                        // Only history rows receive onDelete, so only they show the extra remove
                        // button.
                        items(recentSearches) { recent ->
                            MusicSearchSuggestionRow(
                                text = recent,
                                isHistory = true,
                                onSelect = { viewModel.submitSearch(recent) },
                                onFillQuery = { viewModel.onSearchQueryChanged(recent) },
                                onDelete = { viewModel.removeRecentSearch(recent) }
                            )
                        }
                    } else {
                        // Estado vacío inicial
                        item { Text("Busca canciones, artistas o álbumes", modifier = Modifier.padding(vertical = 24.dp), color = textMuted, fontSize = 14.sp) }
                    }
                }
            }
        }
    }
}

/**
 * Draws one tappable suggestion or history line. Activating the row runs onSelect, and the
 * trailing button runs onFillQuery. The icon and tint are chosen by isHistory, and a remove button
 * is added only when onDelete is given.
 */
@Composable
private fun MusicSearchSuggestionRow(
    text: String,
    isHistory: Boolean,
    onSelect: () -> Unit,
    onFillQuery: () -> Unit,
    onDelete: (() -> Unit)? = null
) {
    // tvFocusable is chained before padding, so its click handling and focus effect cover the
    // whole padded row, not just the content.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .tvFocusable(focusColor = Color.White, scale = 1.02f, cornerRadius = 10.dp, onClick = onSelect)
            .padding(horizontal = 8.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            if (isHistory) Icons.Default.History else Icons.Default.Search,
            null,
            modifier = Modifier.size(20.dp),
            tint = if (isHistory) secondaryNeon else textMuted
        )
        Spacer(modifier = Modifier.width(14.dp))
        // weight(1f) gives the text the remaining width, so the trailing buttons stay visible.
        // Long entries are cut to a single ellipsized line.
        Text(
            text,
            modifier = Modifier.weight(1f),
            color = textPrimary,
            fontSize = 15.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        // A null onDelete means no remove button. Suggestion rows rely on this default.
        if (onDelete != null) {
            IconButton(onClick = onDelete, modifier = Modifier.size(28.dp)) {
                Icon(Icons.Default.Close, contentDescription = "Quitar $text", modifier = Modifier.size(16.dp), tint = textMuted)
            }
        }
        // The fill button is always present. It only puts the text into the field, leaving the
        // user free to edit it before submitting.
        IconButton(onClick = onFillQuery, modifier = Modifier.size(28.dp)) {
            Icon(Icons.Default.NorthWest, contentDescription = "Completar con $text", modifier = Modifier.size(16.dp), tint = textMuted)
        }
    }
}

/**
 * One search result: SearchItemContent draws the row from the player and download state. It asks
 * for the options sheet by writing a MutableState; the one given here passes each write on to
 * [onOpenActionSheet].
 */
@Composable
internal fun LazyItemScope.SearchResultItem(
    track: Track,
    playerState: MusicPlayerState,
    downloadedTracks: List<Track>,
    downloadProgress: Map<String, Float>,
    viewModel: MusicViewModel,
    onOpenActionSheet: (Track) -> Unit
) {
    val openSheet by rememberUpdatedState(onOpenActionSheet)
    val sheetRequest = remember {
        object : MutableState<Track?> {
            override var value: Track?
                get() = null
                set(chosen) { if (chosen != null) openSheet(chosen) }
            override fun component1(): Track? = value
            override fun component2(): (Track?) -> Unit = { value = it }
        }
    }
    SearchItemContent(
        listOf(track),
        rememberUpdatedState(playerState),
        rememberUpdatedState(downloadedTracks),
        rememberUpdatedState(downloadProgress),
        viewModel,
        sheetRequest
    )(this, 0)
}

/** Title of the search history, with the button that clears it. */
@Composable
internal fun RecentSearchesHeader(viewModel: MusicViewModel) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 4.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text("Búsquedas recientes", modifier = Modifier.weight(1f), color = textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        TextButton(onClick = { viewModel.clearRecentSearches() }) {
            Text("Borrar todo", color = secondaryNeon, fontSize = 13.sp)
        }
    }
}
