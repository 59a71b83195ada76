/*
 * Renders the library tab as one composable that switches between four views: the base library
 * with filter chips and cards, an open user playlist, the favorites auto-playlist and the
 * downloads auto-playlist. The view is chosen on every recomposition from local state, checked in
 * order: an open playlist wins, then the active detail, otherwise the base library. Favorites,
 * downloads and playlists come from view model state flows and are sanitized once per emission.
 * Every view, dialog and the options sheet then share those lists. Taps either change local state
 * or call view model actions; dialogs and the options sheet appear only while a nullable state
 * field holds the track they act on.
 */
package com.valbelor.player.ui.screens

import android.util.Log
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.PlaylistPlay
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.DownloadDone
import androidx.compose.material.icons.filled.Equalizer
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valbelor.player.data.model.Playlist
import com.valbelor.player.data.model.Track
import com.valbelor.player.ui.components.AddToPlaylistDialog
import com.valbelor.player.ui.components.TrackActionBottomSheet
import com.valbelor.player.ui.theme.accentPink
import com.valbelor.player.ui.theme.darkBackground
import com.valbelor.player.ui.theme.darkCardElevated
import com.valbelor.player.ui.theme.darkSurface
import com.valbelor.player.ui.theme.primaryNeon
import com.valbelor.player.ui.theme.secondaryNeon
import com.valbelor.player.ui.theme.textMuted
import com.valbelor.player.ui.theme.textPrimary
import com.valbelor.player.ui.theme.textSecondary
import com.valbelor.player.ui.viewmodel.MusicViewModel

/**
 * All navigation state is kept locally with remember, so when this composable leaves the
 * composition it comes back on the base library with the ALL filter. The view model owns the data,
 * downloads and playback; this function only reads its flows and calls its actions.
 */
@Composable
fun FavoritesScreen(
    viewModel: MusicViewModel,
    modifier: Modifier = Modifier
) {
    // Captured during composition so the toast calls inside click lambdas, which run later outside
    // composition, still have a context to show against.
    val context = LocalContext.current
    // Filtro activo de la biblioteca.
    var selectedFilter by remember { mutableStateOf(LibraryFilter.ALL) }
    // VISTA DE DETALLE: determina si el usuario entró a
    // "Canciones que te gustan" (auto-playlist de favoritos) o "Descargas"
    // (auto-playlist de canciones descargadas). null -> se muestra la
    // biblioteca normal. Lo reutilizamos también para manejar el
    // botón "atrás" del sistema.
    var activeDetail by remember { mutableStateOf<LibraryDetail?>(null) }
    // PLAYLISTS: estado para la vista si una
    // playlist está abierta, y para el diálogo de crear una nueva.
    var selectedPlaylist by remember { mutableStateOf<Playlist?>(null) }
    // This flag only shows or hides the create dialog. The typed name lives in newPlaylistName and
    // is kept when the dialog is cancelled, so reopening it shows the earlier text.
    var showCreatePlaylistDialog by remember { mutableStateOf(false) }
    // Cleared only after a successful create, so the next dialog opened after creating a playlist
    // starts with an empty field.
    var newPlaylistName by remember { mutableStateOf("") }
    // track al que se le abrió el bottom sheet de opciones.
    var actionTrack by remember { mutableStateOf<Track?>(null) }
    // Descarga pendiente de confirmar antes de borrarla.
    var trackToDeleteDownload by remember { mutableStateOf<Track?>(null) }
    // diálogo global "Agregar a playlist" (se controla desde el viewModel).
    val trackForPlaylist by viewModel.trackForPlaylist.collectAsState()
    // Each collectAsState subscription recomposes this whole function when its flow emits, so
    // every view and dialog below reads the current list without any manual refresh.
    val rawFavoriteTracks by viewModel.favoriteTracks.collectAsState()
    val rawDownloads by viewModel.downloadedTracks.collectAsState()
    // Keyed by track id. An entry that is present means that track is downloading, and its value
    // is read as a fraction for the percentage label. A missing key means there is no active
    // download for that track.
    val downloadStates by viewModel.downloadProgress.collectAsState()
    // PLAYLISTS: playlists creadas por el usuario.
    val rawPlaylists by viewModel.playlists.collectAsState()
    // Used only for highlighting rows. Rows compare currentTrack by id, and they show the
    // equalizer icon only when isPlaying is also true.
    val playerState by viewModel.playerState.collectAsState()

    // Se sanean las canciones antes de mostrarlas.
    val favoriteTracks = remember(rawFavoriteTracks) { rawFavoriteTracks.map { it.sanitized() } }
    // Because remember is keyed on the raw list, the mapping reruns only when the flow emits a new
    // list. Recompositions caused by other state reuse the sanitized copies. map keeps order and
    // size, which the downloads view relies on when it passes row indexes to playDownloadedTracks.
    val downloadedTracks = remember(rawDownloads) { rawDownloads.map { it.sanitized() } }
    // Each playlist is copied with sanitized tracks instead of being rebuilt. Its id, name and
    // other fields stay as emitted, and the playlist detail view looks playlists up by that id.
    val playlists = remember(rawPlaylists) {
        rawPlaylists.map { it.copy(tracks = it.tracks.map { t -> t.sanitized() }) }
    }

    // BACK DEL SISTEMA: cierra la playlist abierta o la vista de detalle
    // (Me gusta / Descargas) y vuelve a la biblioteca base.
    BackHandler(enabled = activeDetail != null || selectedPlaylist != null) {
        // All three fields are reset together, so back from any detail lands on the base library
        // with every card visible, even if a chip had narrowed the list before. When both
        // activeDetail and selectedPlaylist are null the handler is disabled, and back goes to
        // outer handlers instead.
        activeDetail = null
        selectedPlaylist = null
        selectedFilter = LibraryFilter.ALL
    }

    // The confirmation dialog exists only while trackToDeleteDownload is non-null. Confirm, Cancel
    // and dismiss all set it back to null, which removes the dialog on the next recomposition.
    trackToDeleteDownload?.let { songToDelete ->
        val safeSongToDelete = songToDelete.sanitized()
        // The delete call gets the same sanitized copy whose title appears in the message, so the
        // prompt and the action always refer to one object.
        AlertDialog(
            onDismissRequest = { trackToDeleteDownload = null },
            containerColor = darkSurface,
            title = { Text("Eliminar descarga", color = textPrimary) },
            text = {
                Text(
                    "¿Deseas eliminar \"${safeSongToDelete.title}\" de tus canciones descargadas? " +
                        "Ya no podrás escucharla sin conexión.",
                    color = textSecondary,
                    fontSize = 14.sp
                )
            },
            confirmButton = {
                Button(
                    onClick = {
                        viewModel.deleteDownload(safeSongToDelete.id)
                        Toast.makeText(context, "Descarga eliminada", Toast.LENGTH_SHORT).show()
                        trackToDeleteDownload = null
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFF5252))
                ) { Text("Eliminar") }
            },
            dismissButton = {
                TextButton(onClick = { trackToDeleteDownload = null }) { Text("Cancelar") }
            }
        )
    }

    // The view model controls whether this dialog shows. The dismiss callback passes null to
    // showAddToPlaylistSheet, and once trackForPlaylist emits null the let block no longer runs
    // and the dialog disappears.
    trackForPlaylist?.let { track ->
        AddToPlaylistDialog(track.sanitized(), viewModel, { viewModel.showAddToPlaylistSheet(null) })
    }

    // The sheet's flags are computed from the screen's sanitized lists, so a track opened from a
    // playlist, favorites or downloads row gets the same status wherever it was tapped.
    actionTrack?.let { selected ->
        val safeActionTrack = selected.sanitized()
        // Membership is checked by id rather than object equality, so a copy of the track that
        // came from another list still matches.
        val isFavorite = favoriteTracks.any { it.id == safeActionTrack.id }
        val isDownloaded = downloadedTracks.any { it.id == safeActionTrack.id }
        // Any entry in downloadStates counts as downloading, whatever its current progress value
        // is.
        val isDownloading = downloadStates.containsKey(safeActionTrack.id)
        TrackActionBottomSheet(
            safeActionTrack,
            isFavorite,
            isDownloaded,
            isDownloading,
            { actionTrack = null },
            {
                // toggleFavorite returns whether the track ended up added, and that picks the
                // toast text. The sheet's heart state follows once favoriteTracks emits the
                // changed list.
                val added = viewModel.toggleFavorite(safeActionTrack)
                Toast.makeText(
                    context,
                    if (added) "Añadida a canciones que te gustan" else "Eliminada de tus favoritos",
                    Toast.LENGTH_SHORT
                ).show()
            },
            {
                // Si ya está descargada se pide confirmación para borrarla.
                if (downloadedTracks.any { it.id == safeActionTrack.id }) {
                    // Deleting goes through the confirmation dialog rather than happening here, so
                    // the dialog's confirm button is the only place that calls deleteDownload.
                    trackToDeleteDownload = safeActionTrack
                } else {
                    // Starts the download. Progress then shows in rows through downloadStates,
                    // under this track's id, until the entry is removed.
                    viewModel.downloadTrack(safeActionTrack)
                    Toast.makeText(context, "Descargando para escuchar sin internet...", Toast.LENGTH_SHORT).show()
                }
            },
            { viewModel.showAddToPlaylistSheet(safeActionTrack) }
        )
    }

    // The confirm button stays disabled while the name is empty or only whitespace, so
    // createPlaylist always gets a non-blank, trimmed name. For example, "  Rock  " is sent as
    // "Rock".
    if (showCreatePlaylistDialog) {
        // Tapping outside or pressing Cancel only hides the dialog; the typed name stays in
        // newPlaylistName.
        AlertDialog(
            onDismissRequest = { showCreatePlaylistDialog = false },
            containerColor = darkSurface,
            title = { Text("Nueva playlist", color = textPrimary) },
            text = {
                OutlinedTextField(
                    value = newPlaylistName,
                    onValueChange = { newPlaylistName = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("Nombre de la playlist") },
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = textPrimary,
                        unfocusedTextColor = textPrimary,
                        focusedBorderColor = primaryNeon,
                        unfocusedBorderColor = textMuted
                    )
                )
            },
            confirmButton = {
                Button(
                    onClick = {
                        viewModel.createPlaylist(newPlaylistName.trim())
                        Toast.makeText(context, "Playlist creada", Toast.LENGTH_SHORT).show()
                        newPlaylistName = ""
                        showCreatePlaylistDialog = false
                    },
                    enabled = newPlaylistName.isNotBlank(),
                    colors = ButtonDefaults.buttonColors(containerColor = primaryNeon)
                ) { Text("Crear") }
            },
            dismissButton = {
                TextButton(onClick = { showCreatePlaylistDialog = false }) { Text("Cancelar") }
            }
        )
    }

    // One column hosts every view. Children given weight(1f) receive the height left after headers
    // and buttons, so each list scrolls inside the screen instead of pushing content past the
    // bottom.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(darkBackground)
            .padding(horizontal = 16.dp)
    ) {
        Spacer(modifier = Modifier.height(16.dp))

        // Copied into a local val so the smart cast to non-null holds for the whole branch, since
        // selectedPlaylist is a delegated var and cannot be smart cast itself.
        val initialPlaylist = selectedPlaylist
        if (initialPlaylist != null) {
            // VISTA DETALLE DE UNA PLAYLIST
            // Sincronizamos con la versión más reciente de esa playlist en el estado
            // del viewModel (para que los cambios se reflejen en vivo al agregar
            // o quitar canciones sin tener que volver atrás).
            val playlist = playlists.find { it.id == initialPlaylist.id } ?: initialPlaylist

            // The header row holds a back arrow, the title with the track count and total
            // duration, and a delete button.
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // This button clears the open playlist and resets the filter. activeDetail is
                // already null here, because playlist rows can only be tapped from the base
                // library.
                IconButton(onClick = {
                    selectedPlaylist = null
                    selectedFilter = LibraryFilter.ALL
                }) {
                    Icon(Icons.Filled.ArrowBack, contentDescription = "Volver", tint = textPrimary)
                }
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        playlist.name,
                        color = textPrimary,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // The count is the size of the tracks list, so an entry that appears twice is
                    // counted twice. The duration text comes from Playlist.formattedTotalDuration.
                    Text(
                        "${playlist.tracks.size} canciones • ${playlist.formattedTotalDuration()}",
                        color = textSecondary,
                        fontSize = 12.sp
                    )
                }
                // Deletes by id and closes the detail view in the same click. Unlike the back
                // arrow, this leaves the chip filter as it was.
                IconButton(onClick = {
                    viewModel.deletePlaylist(playlist.id)
                    selectedPlaylist = null
                    Toast.makeText(context, "Playlist eliminada", Toast.LENGTH_SHORT).show()
                }) {
                    Icon(Icons.Filled.DeleteOutline, contentDescription = "Eliminar playlist", tint = Color(0xFFFF5252))
                }
            }

            Spacer(modifier = Modifier.height(12.dp))

            // Play, shuffle and the list render only when there is at least one track, which keeps
            // the random index range below non-empty. An empty playlist shows the hint instead.
            if (playlist.tracks.isNotEmpty()) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Starts the playlist at its first track, index 0.
                    Button(
                        onClick = { viewModel.playPlaylist(playlist, 0) },
                        modifier = Modifier.weight(1f),
                        colors = ButtonDefaults.buttonColors(containerColor = primaryNeon),
                        shape = RoundedCornerShape(20.dp)
                    ) {
                        Icon(Icons.Filled.PlayArrow, contentDescription = null)
                        Spacer(modifier = Modifier.width(4.dp))
                        Text("Reproducir", fontWeight = FontWeight.Bold)
                    }
                    // Shuffle is switched on if it is off, then playback starts at a
                    // random position. For 5 tracks, 0 until 5 gives an index from 0 to 4.
                    // random() throws on an empty range, which the isNotEmpty check above keeps
                    // from happening here.
                    Button(
                        onClick = {
                            if (!playerState.shuffleEnabled) viewModel.toggleShuffle()
                            val randomIndex = (0 until playlist.tracks.size).random()
                            viewModel.playPlaylist(playlist, randomIndex)
                        },
                        modifier = Modifier.weight(1f),
                        colors = ButtonDefaults.buttonColors(containerColor = darkCardElevated),
                        shape = RoundedCornerShape(20.dp)
                    ) {
                        Icon(Icons.Filled.Shuffle, contentDescription = null)
                        Spacer(modifier = Modifier.width(4.dp))
                        Text("Aleatorio", fontWeight = FontWeight.Bold)
                    }
                }

                Spacer(modifier = Modifier.height(12.dp))

                // Taking weight(1f) lets the list fill the height below the buttons and scroll on
                // its own. The bottom content padding keeps the last row clear of the screen edge.
                LazyColumn(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    contentPadding = PaddingValues(bottom = 24.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // Keys combine id and position, so two entries with the same id still get
                    // distinct keys. A track "abc" at positions 0 and 3 gets "abc_0" and "abc_3";
                    // the id alone would repeat, and LazyColumn rejects duplicate keys.
                    itemsIndexed(playlist.tracks, key = { index, track -> "${track.id}_$index" }) { index, track ->
                        val isCurrent = playerState.currentTrack?.id == track.id
                        // Download status is looked up per row, by id, in both the downloads list
                        // and the progress map, so the icon changes as either flow emits.
                        val isDownloaded = downloadedTracks.any { it.id == track.id }
                        val progress = downloadStates[track.id]
                        val isDownloading = progress != null
                        // Tapping anywhere on a row plays the playlist from this row's index, so
                        // the queue starts at the position shown rather than searching for the
                        // track.
                        Column(modifier = Modifier
                            .fillMaxWidth()
                            .background(
                                if (isCurrent) primaryNeon.copy(alpha = 0.12f) else Color.Transparent,
                                RoundedCornerShape(12.dp)
                            )
                            .clickable { viewModel.playPlaylist(playlist, index) }
                            .padding(8.dp)
                        ) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Box(
                                    modifier = Modifier
                                        .size(40.dp)
                                        .background(
                                            Brush.verticalGradient(listOf(accentPink, secondaryNeon)),
                                            RoundedCornerShape(8.dp)
                                        ),
                                    contentAlignment = Alignment.Center
                                ) {
                                    // Only ids are compared, so if the same track appears more
                                    // than once, every copy is highlighted and shows the equalizer
                                    // while playing.
                                    if (isCurrent && playerState.isPlaying) {
                                        Icon(Icons.Filled.Equalizer, contentDescription = null, tint = Color.Black, modifier = Modifier.size(18.dp))
                                    } else {
                                        // The position label is 1-based: the first row shows 1 and
                                        // the tenth shows 10.
                                        Text("${index + 1}", color = Color.Black, fontWeight = FontWeight.Bold, fontSize = 13.sp)
                                    }
                                }

                                Spacer(modifier = Modifier.width(10.dp))

                                Column(modifier = Modifier.weight(1f)) {
                                    Text(
                                        track.title,
                                        color = if (isCurrent) primaryNeon else textPrimary,
                                        fontSize = 14.sp,
                                        fontWeight = if (isCurrent) FontWeight.Bold else FontWeight.Medium,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis
                                    )
                                    Text(track.formattedDuration(), color = textMuted, fontSize = 11.sp)
                                }

                                // Porcentaje de descarga, solo mientras esta canción se está descargando.
                                if (progress != null) {
                                    // toInt truncates, so a progress of 0.457 reads 45%, and a
                                    // value just under 1 still reads 99% rather than rounding up.
                                    Text(
                                        "${(progress * 100).toInt()}%",
                                        color = primaryNeon,
                                        fontSize = 13.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                    // The status icon that follows checks "downloaded and not
                                    // downloading" first. A track that is already in the downloads
                                    // list but also has a progress entry therefore shows the
                                    // spinner, not the check.
                                    Spacer(modifier = Modifier.width(6.dp))
                                }

                                when {
                                    // Ya descargada (y no en proceso) → check, sin acción.
                                    isDownloaded && !isDownloading -> Icon(Icons.Filled.DownloadDone, contentDescription = "En caché", tint = secondaryNeon, modifier = Modifier.size(22.dp))
                                    // En proceso → solo loading.
                                    isDownloading -> CircularProgressIndicator(modifier = Modifier.size(18.dp), color = primaryNeon, strokeWidth = 2.dp)
                                    else -> Icon(Icons.Filled.Download, contentDescription = "Descargar", tint = textSecondary, modifier = Modifier.size(22.dp))
                                }

                                // Abre el bottom sheet de opciones compartido.
                                IconButton(onClick = { actionTrack = track }) {
                                    // Setting actionTrack opens the shared options sheet for this
                                    // row's track. The sheet then computes its favorite and
                                    // download flags from the screen lists.
                                    Icon(Icons.Filled.MoreVert, contentDescription = "Opciones", tint = textPrimary)
                                }
                            }
                        }
                    }
                }
            } else {
                // Estado vacío dentro de una playlist (aún no tiene canciones).
                Box(modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(bottom = 60.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        // An empty playlist keeps its header, including delete, but has no play or
                        // shuffle buttons and no list.
                        Icon(Icons.AutoMirrored.Filled.PlaylistPlay, contentDescription = null, tint = textMuted, modifier = Modifier.size(64.dp))
                        Spacer(modifier = Modifier.height(12.dp))
                        Text("Esta playlist está vacía", color = textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        Text("Toca los 3 puntos en cualquier canción para agregarla aquí", color = textSecondary, fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp))
                    }
                }
            }
        } else if (activeDetail == LibraryDetail.FAVORITES) {
            // VISTA DETALLE: CANCIONES QUE TE GUSTAN
            // Auto-playlist de favoritos, reproducible desde aquí con los mismos
            // botones "Reproducir" y "Aleatorio" que tienen las playlists del usuario.
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // Leaving the favorites view also resets the chip filter to ALL, the same as the
                // system back handler does.
                IconButton(onClick = {
                    activeDetail = null
                    selectedFilter = LibraryFilter.ALL
                }) {
                    Icon(Icons.Filled.ArrowBack, contentDescription = "Volver", tint = textPrimary)
                }
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        "Tus Me gusta",
                        color = textPrimary,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // The count is the sanitized list's size, which always equals the number of
                    // rows rendered below.
                    Text(
                        "${favoriteTracks.size} canciones • Auto-playlist",
                        color = accentPink,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }

            Spacer(modifier = Modifier.height(12.dp))

            // The buttons and list exist only when favorites are non-empty. The list captured by
            // their lambdas then has an element for first() and for the random range.
            if (favoriteTracks.isNotEmpty()) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Plays from the first favorite, with the whole favorites list as the queue.
                    // Any exception from the view model is logged under the FavoritesScreen tag,
                    // and the click ends without other feedback.
                    Button(
                        onClick = {
                            // Protegido con try/catch.
                            try {
                                viewModel.playTrack(favoriteTracks.first(), favoriteTracks, false)
                            } catch (e: Exception) {
                                Log.e("FavoritesScreen", "Error: ${e.message}")
                            }
                        },
                        modifier = Modifier.weight(1f),
                        colors = ButtonDefaults.buttonColors(containerColor = accentPink),
                        shape = RoundedCornerShape(20.dp)
                    ) {
                        Icon(Icons.Filled.PlayArrow, contentDescription = null)
                        Spacer(modifier = Modifier.width(4.dp))
                        Text("Reproducir", fontWeight = FontWeight.Bold)
                    }
                    Button(
                        onClick = {
                            // Protegido con try/catch.
                            try {
                                // Works like playlist shuffle, but the chosen track itself is
                                // passed together with favoriteTracks as the queue, instead of
                                // passing an index.
                                if (!playerState.shuffleEnabled) viewModel.toggleShuffle()
                                val randomIndex = (0 until favoriteTracks.size).random()
                                viewModel.playTrack(favoriteTracks[randomIndex], favoriteTracks, false)
                            } catch (e: Exception) {
                                Log.e("FavoritesScreen", "Error: ${e.message}")
                            }
                        },
                        modifier = Modifier.weight(1f),
                        colors = ButtonDefaults.buttonColors(containerColor = darkCardElevated),
                        shape = RoundedCornerShape(20.dp)
                    ) {
                        Icon(Icons.Filled.Shuffle, contentDescription = null)
                        Spacer(modifier = Modifier.width(4.dp))
                        Text("Aleatorio", fontWeight = FontWeight.Bold)
                    }
                }

                Spacer(modifier = Modifier.height(12.dp))

                LazyColumn(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    contentPadding = PaddingValues(bottom = 24.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // Uses the same id_index key scheme as the playlist view, so repeated ids
                    // still produce unique keys.
                    itemsIndexed(favoriteTracks, key = { index, track -> "${track.id}_$index" }) { index, track ->
                        val isCurrent = playerState.currentTrack?.id == track.id
                        val isDownloaded = downloadedTracks.any { it.id == track.id }
                        val progress = downloadStates[track.id]
                        val isDownloading = progress != null
                        Column(modifier = Modifier
                            .fillMaxWidth()
                            .background(
                                if (isCurrent) primaryNeon.copy(alpha = 0.12f) else Color.Transparent,
                                RoundedCornerShape(12.dp)
                            )
                            .clickable {
                                // Protegido con try/catch.
                                try {
                                    // Tapping a row plays this track within the favorites queue.
                                    // Unlike the header buttons, a failure here also shows a
                                    // toast.
                                    viewModel.playTrack(track, favoriteTracks, false)
                                } catch (e: Exception) {
                                    Log.e("FavoritesScreen", "Error: ${e.message}")
                                    Toast.makeText(context, "No se pudo reproducir", Toast.LENGTH_SHORT).show()
                                }
                            }
                            .padding(8.dp)
                        ) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Box(
                                    modifier = Modifier
                                        .size(44.dp)
                                        .background(
                                            Brush.verticalGradient(listOf(accentPink, secondaryNeon)),
                                            RoundedCornerShape(8.dp)
                                        ),
                                    contentAlignment = Alignment.Center
                                ) {
                                    // The leading tile shows a play icon here instead of a
                                    // position number, and switches to the equalizer only for the
                                    // track that is current and playing.
                                    if (isCurrent && playerState.isPlaying) Icon(Icons.Filled.Equalizer, contentDescription = null, tint = Color.Black)
                                    else Icon(Icons.Filled.PlayArrow, contentDescription = null, tint = Color.Black)
                                }

                                Spacer(modifier = Modifier.width(10.dp))

                                Column(modifier = Modifier.weight(1f)) {
                                    Text(track.title, color = if (isCurrent) primaryNeon else textPrimary, fontSize = 14.sp, fontWeight = if (isCurrent) FontWeight.Bold else FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                    Text(track.formattedDuration(), color = textMuted, fontSize = 11.sp)
                                }

                                // Porcentaje de descarga, solo mientras esta canción se está descargando.
                                if (progress != null) {
                                    Text(
                                        "${(progress * 100).toInt()}%",
                                        color = primaryNeon,
                                        fontSize = 13.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                    Spacer(modifier = Modifier.width(6.dp))
                                }
                                // Mini-estado del ícono: ya descargada → check, descargando → loading.
                                when {
                                    // Uses the same ordering as the playlist rows: an in-progress
                                    // entry wins over the downloaded check.
                                    isDownloaded && !isDownloading -> Icon(Icons.Filled.DownloadDone, contentDescription = "En caché", tint = secondaryNeon, modifier = Modifier.size(22.dp).padding(2.dp))
                                    isDownloading -> CircularProgressIndicator(modifier = Modifier.size(18.dp).padding(2.dp), color = primaryNeon, strokeWidth = 2.dp)
                                    else -> Icon(Icons.Filled.Download, contentDescription = "Descargar", tint = textSecondary, modifier = Modifier.size(22.dp))
                                }
                                // Opens the same shared options sheet, whose heart toggle acts on
                                // the favorites list this view renders.
                                IconButton(onClick = { actionTrack = track }) {
                                    Icon(Icons.Filled.MoreVert, contentDescription = "Opciones", tint = textPrimary)
                                }
                            }
                        }
                    }
                }
            } else {
                // Estado vacío si aún no dio like a ninguna canción.
                Box(modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(bottom = 60.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        // Shown when there are no favorites. The play buttons are absent, so
                        // nothing in this view indexes an empty list.
                        Icon(Icons.Filled.Favorite, contentDescription = null, tint = accentPink.copy(alpha = 0.5f), modifier = Modifier.size(72.dp))
                        Spacer(modifier = Modifier.height(16.dp))
                        Text("Aún no tienes canciones favoritas", color = textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        Text("Toca el corazón en cualquier canción o video para guardarla aquí automáticamente.", color = textMuted, fontSize = 13.sp, modifier = Modifier.padding(start = 24.dp, top = 6.dp, end = 24.dp), textAlign = TextAlign.Center)
                    }
                }
            }
        } else if (activeDetail == LibraryDetail.DOWNLOADS) {
            // VISTA DETALLE: DESCARGAS
            // Auto-playlist con todas las canciones descargadas,
            // para escucharlas sin internet.
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // Like the favorites back arrow, this clears the detail and resets the filter to
                // ALL.
                IconButton(onClick = {
                    activeDetail = null
                    selectedFilter = LibraryFilter.ALL
                }) {
                    Icon(Icons.Filled.ArrowBack, contentDescription = "Volver", tint = textPrimary)
                }
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        "Descargas",
                        color = textPrimary,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // The count uses the sanitized downloads list, which has the same size as the
                    // raw list it was mapped from.
                    Text(
                        "${downloadedTracks.size} canciones disponibles sin internet",
                        color = secondaryNeon,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }

            Spacer(modifier = Modifier.height(12.dp))

            // Downloads play through playDownloadedTracks, which takes only a start index. Every
            // index comes from positions in downloadedTracks, and that list keeps the order of the
            // emitted downloads list.
            if (downloadedTracks.isNotEmpty()) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Index 0 starts from the first row shown.
                    Button(
                        onClick = { viewModel.playDownloadedTracks(0) },
                        modifier = Modifier.weight(1f),
                        colors = ButtonDefaults.buttonColors(containerColor = secondaryNeon),
                        shape = RoundedCornerShape(20.dp)
                    ) {
                        Icon(Icons.Filled.PlayArrow, contentDescription = null)
                        Spacer(modifier = Modifier.width(4.dp))
                        Text("Reproducir", fontWeight = FontWeight.Bold)
                    }
                    // Shuffle is switched on first, as in the other views. With 3 downloads, the
                    // random start index is 0, 1 or 2.
                    Button(
                        onClick = {
                            if (!playerState.shuffleEnabled) viewModel.toggleShuffle()
                            val randomIndex = (0 until downloadedTracks.size).random()
                            viewModel.playDownloadedTracks(randomIndex)
                        },
                        modifier = Modifier.weight(1f),
                        colors = ButtonDefaults.buttonColors(containerColor = darkCardElevated),
                        shape = RoundedCornerShape(20.dp)
                    ) {
                        Icon(Icons.Filled.Shuffle, contentDescription = null)
                        Spacer(modifier = Modifier.width(4.dp))
                        Text("Aleatorio", fontWeight = FontWeight.Bold)
                    }
                }

                Spacer(modifier = Modifier.height(12.dp))

                LazyColumn(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    contentPadding = PaddingValues(bottom = 24.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // Uses the same key scheme. These rows show no progress or download icon,
                    // since the list is itself the downloaded set.
                    itemsIndexed(downloadedTracks, key = { index, track -> "${track.id}_$index" }) { index, track ->
                        val isCurrent = playerState.currentTrack?.id == track.id
                        Column(modifier = Modifier
                            .fillMaxWidth()
                            .background(
                                if (isCurrent) primaryNeon.copy(alpha = 0.12f) else Color.Transparent,
                                RoundedCornerShape(12.dp)
                            )
                            .clickable {
                                // Protegido con try/catch.
                                try {
                                    // La cola de reproducción es la lista de descargas.
                                    viewModel.playDownloadedTracks(index)
                                } catch (e: Exception) {
                                    // Failures from this row are only logged; no toast is shown,
                                    // unlike the favorites rows.
                                    Log.e("FavoritesScreen", "Error: ${e.message}")
                                }
                            }
                            .padding(8.dp)
                        ) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // The gradient's top color cycles with position. Alpha 0.4 +
                                // (index % 4) * 0.15 gives 0.40, 0.55, 0.70 and 0.85 for indexes 0
                                // to 3, then repeats from 0.40 at index 4. The bottom color
                                // becomes primaryNeon for the current track.
                                Box(
                                    modifier = Modifier
                                        .size(44.dp)
                                        .background(
                                            Brush.verticalGradient(
                                                listOf(
                                                    secondaryNeon.copy(alpha = 0.4f + (index % 4) * 0.15f),
                                                    if (isCurrent) primaryNeon else secondaryNeon
                                                )
                                            ),
                                            RoundedCornerShape(8.dp)
                                        ),
                                    contentAlignment = Alignment.Center
                                ) {
                                    // The equalizer replaces the check icon only while this row's
                                    // track is current and playing.
                                    if (isCurrent && playerState.isPlaying) Icon(Icons.Filled.Equalizer, contentDescription = null, tint = Color.Black)
                                    else Icon(Icons.Filled.DownloadDone, contentDescription = null, tint = Color.Black)
                                }

                                Spacer(modifier = Modifier.width(10.dp))

                                Column(modifier = Modifier.weight(1f)) {
                                    Text(track.title, color = if (isCurrent) primaryNeon else textPrimary, fontSize = 14.sp, fontWeight = if (isCurrent) FontWeight.Bold else FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                    Text(track.formattedDuration(), color = textMuted, fontSize = 11.sp)
                                }

                                // El "..." lleva al bottom sheet de opciones (incluye "Eliminar descarga").
                                IconButton(onClick = { actionTrack = track }) {
                                    Icon(Icons.Filled.MoreVert, contentDescription = "Opciones", tint = textPrimary)
                                }
                            }
                        }
                    }
                }
            } else {
                // Shown when nothing is downloaded. Both play buttons are absent, so this view
                // never calls playDownloadedTracks on an empty list.
                Box(modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(bottom = 60.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Icon(Icons.Filled.DownloadDone, contentDescription = null, tint = textMuted.copy(alpha = 0.5f), modifier = Modifier.size(72.dp))
                        Spacer(modifier = Modifier.height(16.dp))
                        Text("Sin canciones descargadas", color = textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        Text("Toca los 3 puntos en cualquier canción y elige 'Descargar' para escucharla sin conexión.", color = textMuted, fontSize = 13.sp, modifier = Modifier.padding(start = 24.dp, top = 6.dp, end = 24.dp), textAlign = TextAlign.Center)
                    }
                }
            }
        } else {
            // VISTA PRINCIPAL DE LA BIBLIOTECA:
            // cabecera "Biblioteca", chips de filtro horizontales y lista vertical
            // con: "Me gusta", "Descargadas", "Playlists".
            Text("Biblioteca", color = textPrimary, fontSize = 26.sp, fontWeight = FontWeight.Bold)

            Spacer(modifier = Modifier.height(12.dp))

            // Chips de filtro (Todo / Me gusta / Descargadas / Playlists).
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
                // Chips appear in the declaration order of LibraryFilter. A click sets the filter
                // and clears activeDetail, and only the cards matching the filter are added to the
                // list below.
                items(LibraryFilter.values()) { filter ->
                    FilterChip(selected = selectedFilter == filter, onClick = { selectedFilter = filter; activeDetail = null }, label = { Text(filter.label, fontWeight = if (selectedFilter == filter) FontWeight.Bold else FontWeight.Normal) }, colors = FilterChipDefaults.filterChipColors(selectedContainerColor = primaryNeon.copy(alpha = 0.2f), selectedLabelColor = primaryNeon, containerColor = darkCardElevated, labelColor = textSecondary), border = FilterChipDefaults.filterChipBorder(enabled = true, selected = selectedFilter == filter, borderColor = if (selectedFilter == filter) primaryNeon.copy(alpha = 0.4f) else textMuted.copy(alpha = 0.2f), selectedBorderColor = primaryNeon.copy(alpha = 0.5f), borderWidth = 1.dp, selectedBorderWidth = 1.dp), shape = RoundedCornerShape(10.dp))
                }
            }

            Spacer(modifier = Modifier.height(16.dp))

            // Items are added per filter with fixed string keys, so switching chips adds or
            // removes whole cards without one card taking over another's item state.
            LazyColumn(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                contentPadding = PaddingValues(bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // TARJETA 1: "Me gusta"
                if (selectedFilter == LibraryFilter.ALL || selectedFilter == LibraryFilter.LIKED) {
                    // Tapping the card body opens the favorites detail, while the inner play
                    // button starts playback without leaving the library.
                    item(key = "card_liked_songs") {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(darkCardElevated, RoundedCornerShape(12.dp))
                                .clickable { activeDetail = LibraryDetail.FAVORITES }
                                .padding(12.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(Icons.Filled.Favorite, contentDescription = null, tint = accentPink, modifier = Modifier.size(40.dp))
                            Spacer(modifier = Modifier.width(12.dp))
                            Column(modifier = Modifier.weight(1f)) {
                                Text("Me gusta", color = textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                                Text("${favoriteTracks.size} canciones", color = textSecondary, fontSize = 12.sp)
                            }
                            if (favoriteTracks.isNotEmpty()) {
                                // Plays from the first favorite with the full list as the queue,
                                // the same call the detail view's play button makes. It is shown
                                // only when that list is non-empty.
                                IconButton(onClick = { viewModel.playTrack(favoriteTracks.first(), favoriteTracks, false) }) {
                                    Icon(Icons.Filled.PlayArrow, contentDescription = "Reproducir", tint = accentPink)
                                }
                            }
                        }
                    }
                }

                // TARJETA 2: "Descargadas"
                if (selectedFilter == LibraryFilter.ALL || selectedFilter == LibraryFilter.DOWNLOADS) {
                    // Tapping the card body opens the downloads detail view.
                    item(key = "card_downloads") {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(darkCardElevated, RoundedCornerShape(12.dp))
                                .clickable { activeDetail = LibraryDetail.DOWNLOADS }
                                .padding(12.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(Icons.Filled.DownloadDone, contentDescription = null, tint = secondaryNeon, modifier = Modifier.size(40.dp))
                            Spacer(modifier = Modifier.width(12.dp))
                            Column(modifier = Modifier.weight(1f)) {
                                Text("Descargadas", color = textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                                Text("${downloadedTracks.size} canciones", color = textSecondary, fontSize = 12.sp)
                            }
                            if (downloadedTracks.isNotEmpty()) {
                                // Starts the downloads queue at index 0, the same call the detail
                                // view's play button makes.
                                IconButton(onClick = { viewModel.playDownloadedTracks(0) }) {
                                    Icon(Icons.Filled.PlayArrow, contentDescription = "Reproducir", tint = secondaryNeon)
                                }
                            }
                        }
                    }
                }

                // SECCIÓN PLAYLISTS: cabecera + estado vacío + lista.
                if (selectedFilter == LibraryFilter.ALL || selectedFilter == LibraryFilter.PLAYLISTS) {
                    // The header always shows, even with no playlists, so the create button is
                    // always reachable under the ALL and PLAYLISTS filters.
                    item(key = "playlists_header") {
                        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                "Tus playlists (${playlists.size})",
                                color = textPrimary,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Bold,
                                modifier = Modifier.weight(1f)
                            )
                            // Only opens the dialog; the playlist is created by the dialog's
                            // confirm button.
                            IconButton(onClick = { showCreatePlaylistDialog = true }) {
                                Icon(Icons.Filled.Add, contentDescription = "Crear playlist", tint = primaryNeon)
                            }
                        }
                    }

                    // With no playlists, a single hint item replaces the list. Its own key keeps
                    // it from colliding with the header item.
                    if (playlists.isEmpty()) {
                        item(key = "playlists_empty") {
                            Text("Aún no tienes playlists", color = textMuted, fontSize = 13.sp)
                        }
                    } else {
                        // Keyed by playlist id alone, so ids must be unique across the emitted
                        // playlists for LazyColumn to accept them.
                        itemsIndexed(playlists, key = { _, playlist -> playlist.id }) { _, playlist ->
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .background(darkCardElevated, RoundedCornerShape(12.dp))
                                    .clickable { selectedPlaylist = playlist }
                                    .padding(12.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // Tapping a row stores this sanitized playlist as
                                // selectedPlaylist. The detail view then swaps in the newest copy
                                // with the same id on every recomposition.
                                Icon(Icons.AutoMirrored.Filled.PlaylistPlay, contentDescription = null, tint = primaryNeon, modifier = Modifier.size(40.dp))
                                Spacer(modifier = Modifier.width(12.dp))
                                Column(modifier = Modifier.weight(1f)) {
                                    Text(playlist.name, color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                    Text("${playlist.tracks.size} canciones", color = textSecondary, fontSize = 12.sp)
                                }
                                if (playlist.tracks.isNotEmpty()) {
                                    // Quick play starts at index 0 without opening the playlist,
                                    // and appears only when it has tracks.
                                    IconButton(onClick = { viewModel.playPlaylist(playlist, 0) }) {
                                        Icon(Icons.Filled.PlayArrow, contentDescription = "Reproducir", tint = primaryNeon)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
