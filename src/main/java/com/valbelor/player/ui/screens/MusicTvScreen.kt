/*
 * Draws a full-screen TV layout with a collapsible navigation rail on the left and a main column
 * holding a title bar, a routed page body and a bottom player bar. All data comes from
 * MusicViewModel's flows and the application's subscription manager, collected as Compose state so
 * that each new emission recomposes the screen. Three remembered local values drive the layout:
 * the selected menu entry picks both the page title and the body, the rail focus flag sets the
 * rail's animated width and whether labels show, and a dialog flag shows the account dialog. Each
 * interactive element gets its action through tvFocusable, and those actions call back into the
 * view model or the caller's callbacks. TvAlbumCard renders one square artwork card with an
 * overlay for the current track.
 */
package com.valbelor.player.ui.screens

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Cast
import androidx.compose.material.icons.filled.CastConnected
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.valbelor.player.MusicApplication
import com.valbelor.player.R
import com.valbelor.player.auth.TitoAccountStatusDialog
import com.valbelor.player.auth.TitoAuthState
import com.valbelor.player.ui.theme.DarkBackground
import com.valbelor.player.ui.theme.DarkCard
import com.valbelor.player.ui.theme.DarkSurface
import com.valbelor.player.ui.theme.PrimaryNeon
import com.valbelor.player.ui.theme.SecondaryNeon
import com.valbelor.player.ui.theme.TextMuted
import com.valbelor.player.ui.theme.TextPrimary
import com.valbelor.player.ui.theme.TextSecondary
import com.valbelor.player.ui.util.tvFocusable
import com.valbelor.player.ui.viewmodel.MusicViewModel

@Composable
fun MusicTvScreen(
    viewModel: MusicViewModel,
    onOpenSearch: () -> Unit = {},
    onOpenFavorites: () -> Unit = {},
    onOpenNowPlaying: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Each collectAsState subscribes for as long as this composable is in the composition, so a
    // new home section list, player state or cast state recomposes only the parts that read it.
    val quickAccess by viewModel.quickAccess.collectAsState()
    val dailyDiscoveries by viewModel.dailyDiscoveries.collectAsState()
    val communityPlaylists by viewModel.communityPlaylists.collectAsState()
    val quickSelections by viewModel.quickSelections.collectAsState()
    val playerState by viewModel.playerState.collectAsState()
    val selectedMood by viewModel.selectedMoodChip.collectAsState()
    // moodChips is read as a plain property, not collected, so changes to it do not by themselves
    // cause a recomposition here. Only the selected chip is observed.
    val moodChips = viewModel.moodChips
    val castState by viewModel.castState.collectAsState()

    // The subscription manager is taken from the application singleton rather than passed in, so
    // this screen depends on MusicApplication.instance being set up before it is composed.
    val subscriptionManager = MusicApplication.instance.subscriptionManager
    val authState by subscriptionManager.authState.collectAsState()
    // session is non-null only while authState is TitoAuthState.Authenticated. Any other state
    // yields null, which hides both the profile badge and the account dialog.
    val session = (authState as? TitoAuthState.Authenticated)?.session
    
    // Remembered selection for the rail. It picks the title text and which body is shown below,
    // and starts on HOME each time this screen enters the composition.
    var currentNav by remember { mutableStateOf(MusicTvNavMenu.HOME) }
    // Set by onFocusChanged on the rail column. hasFocus is true while the rail or any of its rows
    // holds focus, so moving focus into the rail expands it.
    var isRailFocused by remember { mutableStateOf(false) }
    // Raised by the ACCOUNT rail entry (only with a session) and the profile badge, and lowered by
    // the dialog's onDismiss and onLogout.
    var showAccountDialog by remember { mutableStateOf(false) }

    // The dialog needs both the flag and an authenticated session. Without a session, setting the
    // flag composes nothing.
    if (showAccountDialog && session != null) {
        TitoAccountStatusDialog(
            appName = "MusicGo",
            session = session,
            onDismiss = { showAccountDialog = false },
            onRefresh = { subscriptionManager.verifyNow() },
            onLogout = { showAccountDialog = false; subscriptionManager.logout() }
        )
    }

    // Width is animated rather than switched, so the rail slides between 68dp collapsed (icon
    // only) and 195dp expanded whenever isRailFocused flips. For example, focusing a rail row
    // drives the target from 68dp to 195dp over the default animation spec.
    val railWidth by animateDpAsState(
        targetValue = if (isRailFocused) 195.dp else 68.dp, 
        label = "musicTvRailWidth"
    )

    // Root row: the rail takes its animated width and the content column takes all the remaining
    // width through weight(1f). The status and navigation bar padding keep both clear of system
    // bars.
    Row(
        modifier = modifier
            .fillMaxSize()
            .background(DarkBackground)
            .statusBarsPadding()
            .navigationBarsPadding(),
        horizontalArrangement = Arrangement.Start, 
        verticalAlignment = Alignment.Top
    ) {
        // ═══════════════════════════════════════════════════════════════════
        // 1. RAIL COLAPSABLE DE NAVEGACIÓN (OPTIMIZADO PARA TV/CAR EDITION)
        // ═══════════════════════════════════════════════════════════════════
        Column(
            modifier = Modifier
                .width(railWidth)
                .fillMaxHeight()
                .background(Color(0xFF0C0C12)) // Deep matte black
                .padding(horizontal = 8.dp, vertical = 16.dp)
                .onFocusChanged { state -> isRailFocused = state.hasFocus },
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.Start
        ) {
            // Groups the branding and menu rows at the top so that SpaceBetween on the outer rail
            // column pushes the edition caption to the bottom.
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Branding Section
                Row(
                    modifier = Modifier.padding(start = 6.dp, bottom = 26.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The logo is always drawn at 36dp, so the collapsed 68dp rail shows just the
                    // icon. The name text beside it appears only when expanded.
                    Image(
                        painter = painterResource(id = R.drawable.app_logo),
                        contentDescription = "MusicGo",
                        modifier = Modifier
                            .size(36.dp)
                            .clip(RoundedCornerShape(8.dp))
                    )
                    // Labels are composed only while the rail is focused, because the collapsed
                    // width has no room for them.
                    if (isRailFocused) {
                        Spacer(Modifier.width(10.dp))
                        Text(
                            text = "MusicGo",
                            color = Color.White,
                            fontSize = 17.sp,
                            fontWeight = FontWeight.ExtraBold,
                            maxLines = 1
                        )
                    }
                }

                // Navigation List
                for (menu in MusicTvNavMenu.values()) {
                    // ACCOUNT is excluded from the selection highlight because it opens a dialog
                    // instead of changing the page.
                    val isSelected = currentNav == menu && menu != MusicTvNavMenu.ACCOUNT
                    
                    // One row per enum entry, in declaration order. Each row's focus scale and
                    // highlight come from tvFocusable, and the row background marks the selected
                    // entry.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 5.dp)
                            .tvFocusable(Color.White, 1.06f, 8.dp) {
                                // ACCOUNT only raises the dialog flag and leaves currentNav
                                // untouched. SEARCH and LIBRARY both switch the inline body and
                                // notify the caller, and any other entry (HOME) just switches the
                                // body.
                                when (menu) {
                                    MusicTvNavMenu.ACCOUNT -> {
                                        // The page behind the dialog stays as it was, so
                                        // dismissing the dialog returns to the same body.
                                        showAccountDialog = session != null
                                    }
                                    // currentNav is set before the callback runs, so the inline
                                    // SearchScreen is selected even if onOpenSearch is the default
                                    // no-op.
                                    MusicTvNavMenu.SEARCH -> {
                                        currentNav = menu
                                        onOpenSearch()
                                    }
                                    MusicTvNavMenu.LIBRARY -> {
                                        currentNav = menu
                                        onOpenFavorites()
                                    }
                                    else -> {
                                        // Only HOME reaches this branch, since the other three
                                        // entries are handled above.
                                        currentNav = menu
                                    }
                                }
                            }
                            .background(
                                if (isSelected) Color.White.copy(alpha = 0.22f) else Color.Transparent,
                                RoundedCornerShape(8.dp)
                            )
                            .padding(horizontal = 10.dp, vertical = 10.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Tint priority: the selected entry is white, ACCOUNT is always
                        // SecondaryNeon (it can never be selected), and everything else is
                        // TextSecondary.
                        Icon(
                            imageVector = menu.icon,
                            contentDescription = menu.title,
                            modifier = Modifier.size(24.dp),
                            tint = if (isSelected) Color.White else if (menu == MusicTvNavMenu.ACCOUNT) SecondaryNeon else TextSecondary
                        )

                        // As with the branding, the title label exists only in the expanded rail.
                        // The icon's contentDescription still carries the title for accessibility
                        // when collapsed.
                        if (isRailFocused) {
                            Spacer(Modifier.width(12.dp))
                            Text(
                                text = menu.title,
                                color = Color.White,
                                fontSize = 14.sp,
                                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium,
                                maxLines = 1
                            )
                        }
                    }
                }
            }

            // Footer caption, shown only when expanded. SpaceBetween places it at the bottom of
            // the rail.
            if (isRailFocused) {
                Text(
                    text = "Smart TV / Car Edition",
                    modifier = Modifier.padding(start = 6.dp),
                    color = TextMuted.copy(alpha = 0.6f),
                    fontSize = 10.sp
                )
            }
        }

        // ═══════════════════════════════════════════════════════════════════
        // 2. MAIN CONTENT AREA
        // ═══════════════════════════════════════════════════════════════════
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Unified Top Bar Navigation
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Page Title
                Text(
                    text = when (currentNav) {
                        // The when expression has no else, so it must list every MusicTvNavMenu
                        // entry. Adding an entry to the enum means adding a title here and a body
                        // branch below.
                        MusicTvNavMenu.HOME -> "MusicGo"
                        MusicTvNavMenu.SEARCH -> "Buscar Música"
                        MusicTvNavMenu.LIBRARY -> "Tu Biblioteca"
                        // ACCOUNT is listed to keep the when exhaustive, even though the rail
                        // never assigns it to currentNav.
                        MusicTvNavMenu.ACCOUNT -> "Mi Perfil"
                    },
                    color = TextPrimary,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.ExtraBold
                )

                // Top actions (Cast, Search, Account)
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Cast Button
                    val isCasting = castState.connectedTv != null || castState.isWebCastActive
                    // The cast sheet is opened through the same view model call from both onClick
                    // and the tvFocusable action. isCasting counts either a connected TV or an
                    // active web cast, and it switches the icon and tint below.
                    IconButton(
                        onClick = { viewModel.openCastSheet() },
                        modifier = Modifier
                            .size(40.dp)
                            .tvFocusable(Color.White, 1.12f, 20.dp) { viewModel.openCastSheet() }
                    ) {
                        // Connected state shows CastConnected in SecondaryNeon, and idle shows
                        // Cast in white.
                        Icon(
                            imageVector = if (isCasting) Icons.Filled.CastConnected else Icons.Filled.Cast,
                            contentDescription = "Transmitir a TV",
                            modifier = Modifier.size(22.dp),
                            tint = if (isCasting) SecondaryNeon else Color.White
                        )
                    }

                    // Search Button
                    IconButton(
                        onClick = { 
                            currentNav = MusicTvNavMenu.SEARCH
                            onOpenSearch() 
                        },
                        modifier = Modifier
                            .size(40.dp)
                            .tvFocusable(Color.White, 1.12f, 20.dp) {
                                // This mirrors the rail's SEARCH entry: the selection changes
                                // first, then the caller is notified.
                                currentNav = MusicTvNavMenu.SEARCH
                                onOpenSearch()
                            }
                    ) {
                        Icon(
                            imageVector = Icons.Filled.Search,
                            contentDescription = "Buscar",
                            modifier = Modifier.size(22.dp),
                            tint = Color.White
                        )
                    }

                    // Profile Badge
                    if (session != null) {
                        // Shown only with an authenticated session. Selecting it opens the same
                        // account dialog as the rail's ACCOUNT entry.
                        Row(
                            modifier = Modifier
                                .tvFocusable(Color.White, 1.08f, 20.dp) { showAccountDialog = true }
                                .clip(RoundedCornerShape(20.dp))
                                .background(DarkCard)
                                .padding(horizontal = 12.dp, vertical = 6.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(
                                imageVector = Icons.Filled.AccountCircle,
                                contentDescription = "Mi Perfil",
                                modifier = Modifier.size(22.dp),
                                tint = SecondaryNeon
                            )
                            Spacer(Modifier.width(6.dp))
                            // The username is capped at one line with no ellipsis, so a long name
                            // is cut at the badge edge.
                            Text(
                                text = session.username,
                                color = Color.White,
                                fontSize = 12.5.sp,
                                fontWeight = FontWeight.SemiBold,
                                maxLines = 1
                            )
                        }
                    }
                }
            }

            // Routed Page Body Content
            when (currentNav) {
                // HOME and ACCOUNT share the home feed, which keeps this when exhaustive.
                // weight(1f) gives the body all the height left after the title bar and the
                // optional player bar.
                MusicTvNavMenu.HOME, MusicTvNavMenu.ACCOUNT -> {
                    LazyColumn(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth(),
                        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 6.dp),
                        verticalArrangement = Arrangement.spacedBy(18.dp)
                    ) {
                        // Stable string keys let the LazyColumn keep each section's item state
                        // across recompositions when the section data changes.
                        item(key = "mood_chips") {
                            moodChipsSection(
                                chips = moodChips,
                                selectedChip = selectedMood,
                                viewModel = viewModel
                            )
                        }
                        item(key = "section_quick_access") {
                            quickAccessSection(
                                tracks = quickAccess,
                                playerState = playerState,
                                viewModel = viewModel
                            )
                        }
                        item(key = "section_daily") {
                            dailyDiscoverySection(
                                tracks = dailyDiscoveries,
                                playerState = playerState,
                                viewModel = viewModel
                            )
                        }
                        item(key = "section_playlists") {
                            communityPlaylistsSection(
                                playlists = communityPlaylists,
                                playerState = playerState,
                                viewModel = viewModel
                            )
                        }
                        item(key = "section_quick_selections") {
                            quickSelectionsSection(
                                tracks = quickSelections,
                                playerState = playerState,
                                viewModel = viewModel
                            )
                        }
                        // The trailing item has no key, so it is identified by its position after
                        // the five keyed sections.
                        item { trailingItem() }
                    }
                }
                // The search body fills the same weighted slot as the home feed, so the player bar
                // below stays in place.
                MusicTvNavMenu.SEARCH -> {
                    SearchScreen(
                        viewModel = viewModel,
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth()
                    )
                }
                // LIBRARY shows FavoritesScreen inline, after onOpenFavorites has also been called
                // from the rail.
                MusicTvNavMenu.LIBRARY -> {
                    FavoritesScreen(
                        viewModel = viewModel,
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth()
                    )
                }
            }

            // ═══════════════════════════════════════════════════════════════
            // 3. COMPACT BOTTOM PLAYER CONTROL BAR
            // ═══════════════════════════════════════════════════════════════
            val currentTrack = playerState.currentTrack
            // The player bar exists only while a track is loaded. With a null currentTrack the
            // body's weight takes the full height.
            if (currentTrack != null) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(DarkSurface)
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Left info block
                    Row(
                        modifier = Modifier
                            .weight(1f)
                            .tvFocusable(Color.White, 1.02f, 8.dp, onOpenNowPlaying)
                            .padding(horizontal = 6.dp, vertical = 4.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The artwork loads asynchronously from currentTrack.artworkUrl. The
                        // DarkCard background shows behind it until the image arrives, and it
                        // stays if loading fails.
                        AsyncImage(
                            model = currentTrack.artworkUrl,
                            contentDescription = currentTrack.title,
                            modifier = Modifier
                                .size(46.dp)
                                .clip(RoundedCornerShape(6.dp))
                                .background(DarkCard),
                            contentScale = ContentScale.Crop
                        )
                        Spacer(Modifier.width(12.dp))
                        // weight(1f) on the text column lets it shrink inside the weighted info
                        // block, so the ellipsis on title and artist applies before the controls
                        // are pushed off the bar.
                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {
                            Text(
                                text = currentTrack.title,
                                color = Color.White,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Bold,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1
                            )
                            Text(
                                text = currentTrack.artist,
                                color = TextSecondary,
                                fontSize = 12.sp,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1
                            )
                        }
                    }

                    // This fixed gap keeps the weighted info block from touching the controls when
                    // the title fills its space.
                    Spacer(Modifier.width(12.dp))

                    // Center controls
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Modifier order matters here: tvFocusable wraps the button first, then
                        // clip(CircleShape) followed by background makes the PrimaryNeon fill a
                        // 42dp circle rather than a square.
                        IconButton(
                            onClick = { viewModel.togglePlayPause() },
                            modifier = Modifier
                                .size(42.dp)
                                .tvFocusable(Color.White, 1.15f, 21.dp) { viewModel.togglePlayPause() }
                                .clip(CircleShape)
                                .background(PrimaryNeon)
                        ) {
                            // The icon and description show the action the button will take: Pause
                            // while playing, PlayArrow while stopped.
                            Icon(
                                imageVector = if (playerState.isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                                contentDescription = if (playerState.isPlaying) "Pausar" else "Reproducir",
                                modifier = Modifier.size(26.dp),
                                tint = Color.White
                            )
                        }

                        // Skip gets the same action from touch and from tvFocusable, but no
                        // background, so only the play button is filled.
                        IconButton(
                            onClick = { viewModel.skipNext() },
                            modifier = Modifier
                                .size(42.dp)
                                .tvFocusable(Color.White, 1.15f, 21.dp) { viewModel.skipNext() }
                        ) {
                            Icon(
                                imageVector = Icons.Filled.SkipNext,
                                contentDescription = "Siguiente",
                                modifier = Modifier.size(26.dp),
                                tint = Color.White
                            )
                        }
                    }

                    // Right action
                    Box(
                        modifier = Modifier
                            .tvFocusable(Color.White, 1.06f, 8.dp, onOpenNowPlaying)
                            .clip(RoundedCornerShape(8.dp))
                            .background(PrimaryNeon.copy(alpha = 0.2f))
                            .padding(horizontal = 12.dp, vertical = 7.dp)
                    ) {
                        Text(
                            text = "Abrir",
                            color = PrimaryNeon,
                            fontSize = 12.5.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
        }
    }
}

/**
 * Album cover card for the TV rows
 */
@Composable
internal fun TvAlbumCard(
    title: String,
    subtitle: String,
    artworkUrl: String,
    isPlaying: Boolean,
    isCurrent: Boolean,
    onClick: () -> Unit
) {
    // The card is a fixed 140dp wide, and tvFocusable receives onClick as its action. It is
    // applied before clip and background, so the rounding and DarkCard fill sit inside the focus
    // wrapper. The bottom padding comes after background, so it adds space inside the card.
    Column(
        modifier = Modifier
            .width(140.dp)
            .tvFocusable(Color.White, 1.1f, 10.dp, onClick)
            .clip(RoundedCornerShape(10.dp))
            .background(DarkCard)
            .padding(bottom = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // 1:1 Square Artwork
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1f)
                .clip(RoundedCornerShape(topStart = 10.dp, topEnd = 10.dp))
                .background(Color(0xFF1E1E2C))
        ) {
            // A blank URL skips the image load entirely, leaving the box's solid background as a
            // placeholder. Because the box is fillMaxWidth with aspectRatio(1f), it is 140dp by
            // 140dp either way.
            if (artworkUrl.isNotBlank()) {
                AsyncImage(
                    model = artworkUrl,
                    contentDescription = title,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            }

            // Play indicator overlay if current
            if (isCurrent) {
                // This overlay is drawn after the image inside the same Box, so it stacks on top
                // and dims the artwork with 55% black, but only for the current item.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.Black.copy(alpha = 0.55f)),
                    contentAlignment = Alignment.Center
                ) {
                    // A 46dp white circle centred on the dim layer holds the state icon.
                    // Non-current cards never show it, whatever isPlaying says.
                    Box(
                        modifier = Modifier
                            .size(46.dp)
                            .clip(CircleShape)
                            .background(Color.White),
                        contentAlignment = Alignment.Center
                    ) {
                        // isPlaying only matters when isCurrent is true. It selects Pause or
                        // PlayArrow, matching the bottom bar's play button.
                        Icon(
                            imageVector = if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                            contentDescription = if (isPlaying) "Pausar" else "Reproducir",
                            modifier = Modifier.size(30.dp),
                            tint = Color.Black
                        )
                    }
                }
            }
        }

        // Card textual details
        Spacer(Modifier.height(6.dp))
        // The title and subtitle are each limited to one line with an ellipsis, so every card
        // keeps the same height in a row regardless of text length.
        Text(
            text = title,
            modifier = Modifier.padding(horizontal = 8.dp),
            color = Color.White,
            fontSize = 12.5.sp,
            fontWeight = FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        // The subtitle uses a smaller size and the secondary text colour, with 2dp of extra top
        // padding to separate it from the title.
        Text(
            text = subtitle,
            modifier = Modifier.padding(start = 8.dp, top = 2.dp, end = 8.dp),
            color = TextSecondary,
            fontSize = 11.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}
