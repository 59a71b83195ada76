/*
 * Composes the featured community section of a lazy list: a one-line bold heading above a card for
 * the current featured playlist. The card gets three callbacks: one plays the whole playlist, one
 * plays a tapped track with the playlist as its queue, and one stores a track in the action-track
 * state. Both play actions hold the State object rather than its value, so they use the playlist
 * that is current at tap time.
 */
package com.valbelor.player.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valbelor.player.data.model.CommunityPlaylist
import com.valbelor.player.data.model.Track
import com.valbelor.player.ui.theme.textPrimary
import com.valbelor.player.ui.viewmodel.MusicViewModel

internal class FeaturedCommunityItem(
    private val featuredState: State<CommunityPlaylist>,
    private val viewModel: MusicViewModel,
    private val actionTrackState: MutableState<Track?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 18.dp, end = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The heading never wraps: text that is too long is cut off with an ellipsis on a
            // single line.
            Text(
                "Playlists del momento en la comunidad",
                modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp),
                color = textPrimary,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1
            )
            FeaturedCommunityCard(
                playlist = featuredState.value,
                onPlayFeatured = PlayFeaturedPlaylistAction(viewModel, featuredState),
                onPlayTrack = PlayFeaturedTrackAction(viewModel, featuredState),
                onActionTrack = remember { SetActionTrackAction(actionTrackState) }
            )
        }
    }
}
