/*
 * The home tab ("Principal"): a header with the notifications bell and the account button, then
 * one lazy list of the home feeds, each drawn by its own section helper: the offline banner, the
 * chips row, the quick-access pager, quick selections, trending for you, the trending feed with
 * load more, daily discoveries, the featured and the community playlists, forgotten favorites and
 * albums for you. Pulling the list down refreshes the feeds. The track options sheet, the delete
 * confirmation, the add-to-playlist dialog, the notifications dialog and the account dialog sit
 * above the list while their state is set.
 */
package com.valbelor.player.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.width
import com.valbelor.player.MusicApplication
import com.valbelor.player.NavTab
import com.valbelor.player.auth.TitoAccountStatusDialog
import com.valbelor.player.auth.TitoAuthState
import com.valbelor.player.data.model.Track
import com.valbelor.player.ui.components.AddToPlaylistDialog
import com.valbelor.player.ui.components.TrackActionBottomSheet
import com.valbelor.player.ui.theme.darkBackground
import com.valbelor.player.ui.theme.darkSurface
import com.valbelor.player.ui.theme.primaryNeon
import com.valbelor.player.ui.theme.secondaryNeon
import com.valbelor.player.ui.theme.textMuted
import com.valbelor.player.ui.theme.textPrimary
import com.valbelor.player.ui.theme.textSecondary
import com.valbelor.player.ui.viewmodel.MusicViewModel

/**
 * The section helpers take the collected State objects themselves, not their values, so each
 * section reads them while composing and only that section recomposes on a change.
 * [onNavigateToTab] is how the playlists and downloads chips open the library tab.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    viewModel: MusicViewModel,
    onNavigateToTab: (NavTab) -> Unit = NavTabSelectedHandler,
    modifier: Modifier = Modifier
) {
    // The context is captured here for the favorite and download actions, which run later from
    // click callbacks.
    val context = LocalContext.current
    val playlists = viewModel.playlists.collectAsState()
    // A track counts as downloaded when any entry here has its id. The offline banner, the chips
    // row, the rows and the options sheet all use this list.
    val downloadedTracks = viewModel.downloadedTracks.collectAsState()
    val selectedMoodChip = viewModel.selectedMoodChip.collectAsState()
    val quickAccess = viewModel.quickAccess.collectAsState()
    // Rows, quick-access tiles and cards compare the current track's id against this state to mark
    // themselves.
    val playerState = viewModel.playerState.collectAsState()
    val quickSelections = viewModel.quickSelections.collectAsState()
    val trendingForYou = viewModel.trendingForYou.collectAsState()
    val trendingTracks = viewModel.trendingTracks.collectAsState()
    // This is keyed by track id. A track counts as downloading while its id is a key here,
    // whatever the value.
    val downloadProgress = viewModel.downloadProgress.collectAsState()
    val dailyDiscoveries = viewModel.dailyDiscoveries.collectAsState()
    val featuredCommunityPlaylist = viewModel.featuredCommunityPlaylist.collectAsState()
    val communityPlaylists = viewModel.communityPlaylists.collectAsState()
    val forgottenFavorites = viewModel.forgottenFavorites.collectAsState()
    val isOnline = viewModel.isOnline.collectAsState()
    // These values are read through delegation, so each use below reads the current value directly
    // instead of passing a State on.
    val albumsForYou by viewModel.albumsForYou.collectAsState()
    val notifications by viewModel.notifications.collectAsState()
    val unreadCount by viewModel.unreadNotificationCount.collectAsState()
    val isRefreshing by viewModel.isRefreshingHome.collectAsState()
    val isLoadingMoreTrending by viewModel.isLoadingMoreTrending.collectAsState()
    val favoriteTracks by viewModel.favoriteTracks.collectAsState()
    val trackForPlaylist by viewModel.trackForPlaylist.collectAsState()
    // Auth comes from the application-wide subscription manager, not the view model. Only the
    // Authenticated state carries the session the account dialog needs.
    val authState by MusicApplication.instance.subscriptionManager.authState.collectAsState()

    // These dialog flags are remembered, so they reset once HomeScreen leaves composition. The
    // flag objects themselves go to the action helpers so those can open or close the dialogs.
    val showNotificationsDialog = remember { mutableStateOf(false) }
    val showAccountDialog = remember { mutableStateOf(false) }
    // Set by a row's options button; the options sheet shows while it holds a track.
    val actionTrack = remember { mutableStateOf<Track?>(null) }
    // A downloaded track whose removal waits for the confirmation dialog.
    val trackToDeleteDownload = remember { mutableStateOf<Track?>(null) }
    // The pager's page count is a fixed constant rather than the size of the quick-access list.
    // HomeScreenQuickAccessPage draws each page from its index.
    val pagerState = rememberPagerState(pageCount = HomeScreenPageCount)

    // Notificaciones: a tap plays the notification's track and closes the dialog.
    if (showNotificationsDialog.value) {
        AlertDialog(
            onDismissRequest = { showNotificationsDialog.value = false },
            containerColor = darkSurface,
            title = { Text("Notificaciones", color = textPrimary) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // With no notifications, this line is the whole body, and the loop below draws
                    // nothing.
                    if (notifications.isEmpty()) Text("No tienes notificaciones", color = textMuted)
                    for (notif in notifications) {
                        // The whole entry, all three lines of text, is the tap target.
                        Column(Modifier.fillMaxWidth().clickable(onClick = NotificationPlayAction(notif, viewModel, showNotificationsDialog))) {
                            Text(notif.title, color = textPrimary, fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
                            Text(notif.subtitle, color = textSecondary, fontSize = 12.sp)
                            Text(notif.timeAgo, color = textMuted, fontSize = 11.sp)
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = MarkNotificationsReadAction(viewModel, showNotificationsDialog)) { Text("Marcar como leídas") }
            }
        )
    }

    // The account dialog needs a session, which exists only while access is granted.
    val session = (authState as? TitoAuthState.Authenticated)?.session
    // Both checks must pass. While there is no session, a set flag draws nothing.
    if (showAccountDialog.value && session != null) {
        TitoAccountStatusDialog(
            appName = "MusicGo",
            session = session,
            onDismiss = { showAccountDialog.value = false },
            onRefresh = { MusicApplication.instance.subscriptionManager.verifyNow() },
            onLogout = { MusicApplication.instance.subscriptionManager.logout() }
        )
    }

    // This is called on every composition because it draws nothing while trackToDeleteDownload is
    // null.
    DeleteDownloadDialog(viewModel, trackToDeleteDownload)

    // trackForPlaylist lives in the view model, so the options sheet's
    // showAddToPlaylistSheet(track) opens this dialog. Passing null closes it.
    trackForPlaylist?.let { track ->
        AddToPlaylistDialog(track = track, viewModel = viewModel, onDismiss = { viewModel.showAddToPlaylistSheet(null) })
    }

    actionTrack.value?.let { track ->
        val isDownloaded = downloadedTracks.value.any { it.id == track.id }
        // A running download is reported even when an older copy is already in downloadedTracks.
        // DownloadOrDeleteAction receives both flags.
        val isDownloading = downloadProgress.value.containsKey(track.id)
        // The favorite state is looked up in favoriteTracks by id, not taken from
        // track.isFavorite. A track object captured when the sheet opened therefore still shows
        // the current state.
        TrackActionBottomSheet(
            track = track,
            isFavorite = favoriteTracks.any { it.id == track.id },
            isDownloaded = isDownloaded,
            isDownloading = isDownloading,
            onDismiss = { actionTrack.value = null },
            onToggleFavorite = ToggleFavoriteAction(viewModel, track, context),
            // A downloaded track is removed only through the confirmation above.
            onDownload = DownloadOrDeleteAction(isDownloaded, track, isDownloading, viewModel, context, trackToDeleteDownload),
            onAddToPlaylist = { viewModel.showAddToPlaylistSheet(track) }
        )
    }

    // The header row takes its natural height, and the pull-to-refresh area gets the rest through
    // weight(1f).
    Column(modifier = modifier.fillMaxSize().background(darkBackground)) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 12.dp, end = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) lets the title take the free width, pushing the two buttons to the end.
            Text("MusicGo", modifier = Modifier.weight(1f), color = textPrimary, fontSize = 26.sp, fontWeight = FontWeight.Bold)
            // Opening the dialog marks every notification read, which clears the badge.
            IconButton(onClick = homeMarkNotificationsAction(viewModel, showNotificationsDialog)) {
                // The badge is drawn only for a positive count; at zero the bell shows alone.
                BadgedBox(badge = { if (unreadCount > 0) Badge { Text("$unreadCount") } }) {
                    Icon(Icons.Filled.Notifications, contentDescription = "Notificaciones", tint = textPrimary)
                }
            }
            // This only sets the flag; the dialog appears only while a session also exists.
            IconButton(onClick = homeShowAccountAction(showAccountDialog)) {
                Icon(Icons.Filled.AccountCircle, contentDescription = "Mi cuenta", tint = secondaryNeon)
            }
        }

        // isRefreshing drives the indicator. The refresh passes isPullRefresh = true, so
        // refreshHome can tell a pull from its other callers.
        PullToRefreshBox(
            isRefreshing = isRefreshing,
            onRefresh = { viewModel.refreshHome(isPullRefresh = true) },
            modifier = Modifier.weight(1f).fillMaxWidth()
        ) {
            // The bottom padding lets the last item, the load-more footer, scroll clear of the
            // screen edge.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(bottom = 24.dp)
            ) {
                // Every item has a fixed string key, so lazy positions and item state follow their
                // section when sections above change size.
                item(key = "offline_banner") {
                    // OfflineBannerItem returns a lambda over the item scope, which is invoked
                    // here with this@item.
                    Box(Modifier.padding(horizontal = 16.dp)) { OfflineBannerItem(isOnline, downloadedTracks, viewModel)(this@item) }
                }
                item(key = "chips_row") {
                    // The chips row uses the same returned-lambda pattern, receiving this item's
                    // scope.
                    HomeScreenLazyRowItem(viewModel, onNavigateToTab, playlists, downloadedTracks, selectedMoodChip)(this)
                }
                item(key = "quick_access") {
                    // pagerState is remembered in HomeScreen, not in this item. The chosen page
                    // therefore survives when the item scrolls out and its content is disposed.
                    HorizontalPager(state = pagerState, modifier = Modifier.padding(vertical = 8.dp)) { page ->
                        HomeScreenQuickAccessPage(quickAccess, playerState, viewModel)(this, page)
                    }
                }

                item(key = "quick_selections_header") {
                    // The header gets the State itself, not a list read now.
                    HomeSectionHeader("Selecciones rápidas", HomeScreenQuickSelectionPlay(viewModel, quickSelections))
                }
                // The list is read once, and that one snapshot feeds the count, key, contentType
                // and itemContent below. Index lookups therefore agree within one pass of the list
                // builder.
                val quickSelectionList = quickSelections.value
                // Keys must be unique across the whole LazyColumn, not just within this section,
                // because the lazy list rejects duplicate keys.
                items(
                    count = quickSelectionList.size,
                    key = TrackIdSelector quickSelectionKeyAccessor quickSelectionList,
                    contentType = NoContentType quickSelectionContentTypeAccessor quickSelectionList,
                    itemContent = quickSelectionItem(quickSelectionList, playerState, downloadedTracks, downloadProgress, viewModel, quickSelections, actionTrack)
                )

                item(key = "trending_for_you_header") {
                    // Both trending headers use TrendingPlayAction, each with its own State.
                    HomeSectionHeader("Tendencias para ti", TrendingPlayAction(viewModel, trendingForYou))
                }
                // A mood with few matches gives this section the quick selections' own tracks, so
                // its keys carry a prefix to stay distinct from theirs.
                val trendingForYouList = trendingForYou.value
                // For example, a track with id "abc" in both quick selections and this section
                // gets the key "for_you_abc" here, so the two rows never collide.
                items(
                    count = trendingForYouList.size,
                    key = { index -> "for_you_" + trendingForYouList[index].id },
                    contentType = TrendingNullContentType,
                    itemContent = trendingItem(trendingForYouList, playerState, downloadedTracks, downloadProgress, viewModel, trendingForYou, actionTrack)
                )

                item(key = "daily_discoveries") {
                    // DailyDiscoveriesItem is called directly here, unlike the banner and chips,
                    // whose helpers return lambdas.
                    Box(Modifier.padding(start = 16.dp, top = 18.dp)) { DailyDiscoveriesItem(dailyDiscoveries, playerState, viewModel) }
                }
                // The featured section gets actionTrack, so the options of its rows open the same
                // sheet as the other rows.
                item(key = "featured_community") { FeaturedCommunityItem(featuredCommunityPlaylist, viewModel, actionTrack)(this) }
                item(key = "community") { CommunitySection(communityPlaylists, viewModel) }
                item(key = "forgotten_favorites") { ForgottenFavoritesSection(forgottenFavorites, viewModel) }
                // This is called at list-building level, not inside an item block. It gets the
                // quick selections as a plain list read now, which HomeAlbumCard uses as its
                // fallback queue.
                homeForYouItem(viewModel, quickSelections.value, albumsForYou)

                // The trending feed the refresh fills; "Cargar más" appends its next page.
                item(key = "trending_header") {
                    // This plays the trending feed, not the personalized one above, though the
                    // action is the same.
                    HomeSectionHeader("Tendencias", TrendingPlayAction(viewModel, trendingTracks))
                }
                // This is the same one-snapshot rule as the quick selections: the count and every
                // index lookup use this list.
                val trendingList = trendingTracks.value
                // The "trending_" prefix keeps this feed's keys apart from the "for_you_" ones,
                // even when both lists hold the same track.
                items(
                    count = trendingList.size,
                    key = { index -> "trending_" + trendingList[index].id },
                    itemContent = trendingItem(trendingList, playerState, downloadedTracks, downloadProgress, viewModel, trendingTracks, actionTrack)
                )
                // The footer is always last, so appended tracks land above it.
                item(key = "trending_more") {
                    Box(Modifier.fillMaxWidth().padding(12.dp), contentAlignment = Alignment.Center) {
                        // While a page loads, the spinner replaces the button, so this footer
                        // cannot start a second request.
                        if (isLoadingMoreTrending) {
                            CircularProgressIndicator(color = primaryNeon, modifier = Modifier.size(28.dp))
                        } else {
                            // The footer only calls loadMoreTrendingTracks; the new rows appear
                            // once trendingTracks emits its longer list.
                            TextButton(onClick = { viewModel.loadMoreTrendingTracks() }) { Text("Cargar más", color = primaryNeon) }
                        }
                    }
                }
            }
        }
    }
}

/** A section title with a play button that starts the section from its first track. */
@Composable
private fun HomeSectionHeader(title: String, onPlay: () -> Unit) {
    // The start and top padding match the section items, and the smaller end padding leaves room
    // for the button's own touch area.
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 18.dp, end = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) keeps a long title from pushing the play button off the row.
        Text(title, modifier = Modifier.weight(1f), color = textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        IconButton(onClick = onPlay) {
            // The section title is part of the description, so each header's button reads
            // differently to accessibility services.
            Icon(Icons.Filled.PlayArrow, contentDescription = "Reproducir $title", tint = primaryNeon)
        }
    }
}

/**
 * The cards of "Favoritos olvidados", one per track; a tap plays the track with the section as the
 * queue.
 */
internal fun LazyListScope.ForgottenFavoritesItems(
    forgottenFavorites: State<List<Track>>,
    viewModel: MusicViewModel
) {
    // Items are keyed by track id, so ids must be unique within this list, or the lazy list
    // rejects the duplicate key.
    items(forgottenFavorites.value, key = { it.id }) { track ->
        val playerState by viewModel.playerState.collectAsState()
        // Matching is by id, so a card is marked current even when the track was started from
        // another section's list.
        val isCurrent = playerState.currentTrack?.id == track.id
        // The click reads forgottenFavorites.value when tapped, so the queue is the section's list
        // as it stands at that moment.
        MusicCard(
            title = track.title,
            subtitle = track.artist,
            imageUrl = track.artworkUrl,
            modifier = Modifier.width(140.dp),
            active = isCurrent,
            isPlaying = isCurrent && playerState.isPlaying
        ) { viewModel.playTrack(track, forgottenFavorites.value, false) }
    }
}
