/*
 * The playlist picker of a track: a sheet listing the user's playlists (a tap adds the track, or
 * warns when the playlist already holds it) and a "new playlist" entry whose dialog creates a
 * playlist with the track in it. The playlists come live from the view model.
 */
package com.valbelor.player.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.QueueMusic
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.valbelor.player.data.model.Track
import com.valbelor.player.ui.theme.darkSurface
import com.valbelor.player.ui.theme.primaryNeon
import com.valbelor.player.ui.theme.secondaryNeon
import com.valbelor.player.ui.theme.textMuted
import com.valbelor.player.ui.theme.textPrimary
import com.valbelor.player.ui.theme.textSecondary
import com.valbelor.player.ui.viewmodel.MusicViewModel

/** Selector de playlist para [track]: agrega a una existente o crea una nueva con ella. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddToPlaylistDialog(track: Track, viewModel: MusicViewModel, onDismiss: () -> Unit) {
    // LocalContext can only be read during composition, so the context is captured here and handed
    // to the click handlers below, which run later, outside composition.
    val context = LocalContext.current
    // Each new value of the view model's playlists recomposes the sheet, so the track counts and
    // check marks follow changes while the sheet is open.
    val playlists by viewModel.playlists.collectAsState()
    // Plain remember keeps the flag across recompositions, but a configuration change resets it to
    // false and closes the create dialog.
    val showCreateDialog = remember { mutableStateOf(false) }
    // The typed name lives here rather than inside the dialog, so it stays in place while the
    // dialog is hidden and shown again.
    val newPlaylistName = remember { mutableStateOf("") }

    // The create dialog is composed alongside the sheet, not instead of it, so closing the dialog
    // leaves the sheet open underneath.
    if (showCreateDialog.value) {
        // A tap outside the dialog and the Cancel button both go through HideCreateDialog, so both
        // only clear the flag and keep the typed name.
        AlertDialog(
            onDismissRequest = HideCreateDialog(showCreateDialog),
            containerColor = darkSurface,
            title = AddToPlaylistDialogLambdas.newPlaylistTitle,
            text = {
                OutlinedTextField(
                    value = newPlaylistName.value,
                    onValueChange = UpdateNewPlaylistName(newPlaylistName),
                    placeholder = AddToPlaylistDialogLambdas.playlistNamePlaceholder,
                    singleLine = true
                )
            },
            confirmButton = {
                Button(
                    onClick = CreatePlaylistAndAdd(viewModel, track, context, onDismiss, newPlaylistName, showCreateDialog),
                    colors = ButtonDefaults.buttonColors(containerColor = primaryNeon),
                    content = AddToPlaylistDialogLambdas.createAndAddLabel
                )
            },
            dismissButton = {
                TextButton(onClick = HideCreateDialog(showCreateDialog), content = AddToPlaylistDialogLambdas.cancelLabel)
            }
        )
    }

    // Dismissing the sheet calls the caller's onDismiss directly, so the caller decides whether
    // this composable stays on screen.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = darkSurface,
        dragHandle = AddToPlaylistDialogLambdas.dragHandle
    ) {
        Column(Modifier.fillMaxWidth().padding(bottom = 24.dp)) {
            Text(
                "Agregar a playlist",
                modifier = Modifier.padding(horizontal = 24.dp, vertical = 8.dp),
                color = textPrimary,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )
            // The "new playlist" row sits outside the LazyColumn, so it stays visible however far
            // the list is scrolled. Its null subtitle makes PlaylistPickerRow draw only the title.
            PlaylistPickerRow(Icons.Filled.Add, "Nueva playlist", null, primaryNeon, ShowCreateDialog(showCreateDialog))
            // The list is capped at 360 dp, so a long list of playlists scrolls inside the sheet
            // instead of growing it.
            LazyColumn(Modifier.heightIn(max = 360.dp)) {
                // Items are addressed by index into the current playlists snapshot, and ItemKeyAt
                // and ItemContentTypeAt give the key and content type for each index.
                items(playlists.size, ItemKeyAt(PlaylistIdSelector, playlists), ItemContentTypeAt(NullContentType, playlists)) { index ->
                    val playlist = playlists[index]
                    // Membership is tested by track id. For example, a playlist holding ids a and
                    // b, with track b, gives true, which draws the check icon in secondaryNeon and
                    // passes true to AddTrackToPlaylistAction.
                    val isAlreadyIn = playlist.tracks.any { it.id == track.id }
                    PlaylistPickerRow(
                        if (isAlreadyIn) Icons.Filled.Check else Icons.AutoMirrored.Filled.QueueMusic,
                        playlist.name,
                        "${playlist.tracks.size} canciones",
                        if (isAlreadyIn) secondaryNeon else textSecondary,
                        AddTrackToPlaylistAction(isAlreadyIn, context, playlist, viewModel, track, onDismiss)
                    )
                }
            }
        }
    }
}

@Composable
private fun PlaylistPickerRow(
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    title: String,
    subtitle: String?,
    tint: androidx.compose.ui.graphics.Color,
    onClick: () -> Unit
) {
    // The clickable is applied before the padding, so the tap target and ripple take in the padded
    // area and span the full width of the row.
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 24.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon has no content description because the title beside it already names the row.
        Icon(icon, contentDescription = null, tint = tint)
        Spacer(Modifier.width(16.dp))
        // The weight gives the text column the width left after the icon, so a long title is cut
        // with an ellipsis instead of overflowing the row.
        Column(Modifier.weight(1f)) {
            Text(title, color = textPrimary, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // A null subtitle skips the second line, and the row collapses to the title alone.
            subtitle?.let { Text(it, color = textMuted, fontSize = 12.sp) }
        }
    }
}
