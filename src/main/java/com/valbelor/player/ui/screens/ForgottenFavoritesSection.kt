/*
 * Draws the forgotten-favorites block inside an outer lazy list item: a bold one-line heading,
 * then a horizontally scrolling row that ForgottenFavoritesItems fills. The favorites state and
 * the view model are passed down unchanged, so the row reads the state itself and recomposes when
 * that state changes.
 */
package com.valbelor.player.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valbelor.player.data.model.Track
import com.valbelor.player.ui.theme.TextPrimary
import com.valbelor.player.ui.viewmodel.MusicViewModel

// ── Sección: Favoritos olvidados ─────────────────
@Composable
fun LazyItemScope.ForgottenFavoritesSection(
    forgottenFavorites: State<List<Track>>,
    viewModel: MusicViewModel,
) {
    // The 18 dp top padding sets this block apart from the item above it in the outer list.
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 18.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // A long heading is cut to a single line with an ellipsis and never wraps on a narrow
        // screen.
        Text(
            text = "Favoritos olvidados",
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
            color = TextPrimary,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        // This 6 dp gap adds to the heading's own vertical padding before the row starts.
        Spacer(Modifier.height(6.dp))
        // The 16 dp content padding lines the first and last cards up with the heading, and cards
        // can still scroll into that padded area.
        LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // This call runs in the row's list scope, so whatever it emits becomes the row's
            // scrolling items.
            ForgottenFavoritesItems(
                forgottenFavorites = forgottenFavorites,
                viewModel = viewModel,
            )
        }
    }
}
