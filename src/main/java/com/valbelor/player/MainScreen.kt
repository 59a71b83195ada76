/*
 * The screen behind the subscription gate. On a phone it hosts the tabs of NavTab above a bottom
 * bar that holds the mini player (while a track is loaded) and the navigation bar; on a television
 * it shows MusicTvScreen instead, which draws its own rail and player bar. Over both layouts sit
 * the full player, the account dialog and the cast sheet, each shown from the view model's or this
 * screen's state.
 */
package com.valbelor.player

import android.content.res.Configuration
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import com.valbelor.player.auth.TitoAccountStatusDialog
import com.valbelor.player.auth.TitoAuthState
import com.valbelor.player.ui.components.CastDialogSheet
import com.valbelor.player.ui.components.MiniPlayer
import com.valbelor.player.ui.screens.FavoritesScreen
import com.valbelor.player.ui.screens.HomeScreen
import com.valbelor.player.ui.screens.MusicTvScreen
import com.valbelor.player.ui.screens.SearchScreen
import com.valbelor.player.ui.theme.darkBackground
import com.valbelor.player.ui.theme.darkSurface
import com.valbelor.player.ui.theme.primaryNeon
import com.valbelor.player.ui.theme.textSecondary
import com.valbelor.player.ui.viewmodel.MusicViewModel

/**
 * The ACCOUNT tab ("Actualizar") opens the account status dialog over the page that is showing
 * rather than a page of its own, as the TV rail's account entry does; the dialog needs the session,
 * which exists only while access is granted.
 */
@Composable
fun MainScreen(viewModel: MusicViewModel) {
    val playerState by viewModel.playerState.collectAsState()
    val castState by viewModel.castState.collectAsState()
    val isCastSheetVisible by viewModel.isCastSheetVisible.collectAsState()
    val subscriptionManager = MusicApplication.instance.subscriptionManager
    val authState by subscriptionManager.authState.collectAsState()
    val session = (authState as? TitoAuthState.Authenticated)?.session

    var selectedTab by rememberSaveable { mutableStateOf(NavTab.HOME) }
    var showAccountDialog by remember { mutableStateOf(false) }
    val selectTab: (NavTab) -> Unit = { tab ->
        if (tab == NavTab.ACCOUNT) showAccountDialog = true else selectedTab = tab
    }
    // A television reports its UI mode type in the configuration (Robolectric: qualifier "television").
    val isTelevision = (LocalConfiguration.current.uiMode and Configuration.UI_MODE_TYPE_MASK) ==
        Configuration.UI_MODE_TYPE_TELEVISION

    if (isTelevision) {
        MusicTvScreen(
            viewModel = viewModel,
            onOpenNowPlaying = { viewModel.setFullPlayerVisible(true) }
        )
    } else {
        Scaffold(
            containerColor = darkBackground,
            bottomBar = {
                Column {
                    playerState.currentTrack?.let { track ->
                        MiniPlayer(
                            track = track,
                            isPlaying = playerState.isPlaying,
                            onTogglePlayPause = { viewModel.togglePlayPause() },
                            onOpenFullPlayer = { viewModel.setFullPlayerVisible(true) },
                            onOpenCastSheet = { viewModel.openCastSheet() }
                        )
                    }
                    NavigationBar(containerColor = darkSurface) {
                        for (tab in NavTab.values()) {
                            NavigationBarItem(
                                selected = tab == selectedTab,
                                onClick = { selectTab(tab) },
                                icon = { Icon(tab.icon, contentDescription = null) },
                                label = { Text(tab.title) },
                                colors = NavigationBarItemDefaults.colors(
                                    selectedIconColor = primaryNeon,
                                    selectedTextColor = primaryNeon,
                                    indicatorColor = darkBackground,
                                    unselectedIconColor = textSecondary,
                                    unselectedTextColor = textSecondary
                                )
                            )
                        }
                    }
                }
            }
        ) { padding ->
            val pageModifier = Modifier.padding(padding)
            when (selectedTab) {
                NavTab.SEARCH -> SearchScreen(viewModel = viewModel, modifier = pageModifier)
                NavTab.LIBRARY -> FavoritesScreen(viewModel = viewModel, modifier = pageModifier)
                // selectTab never selects ACCOUNT; it is listed to keep the when exhaustive.
                NavTab.HOME, NavTab.ACCOUNT -> HomeScreen(viewModel = viewModel, onNavigateToTab = selectTab, modifier = pageModifier)
            }
        }
    }

    // The full player (NowPlayingSheet) goes here, over both layouts while isFullPlayerVisible.

    if (showAccountDialog && session != null) {
        TitoAccountStatusDialog(
            appName = "MusicGo",
            session = session,
            onDismiss = { showAccountDialog = false },
            onRefresh = { subscriptionManager.verifyNow() },
            onLogout = { subscriptionManager.logout() }
        )
    }

    if (isCastSheetVisible) {
        CastDialogSheet(
            state = castState,
            onDismiss = { viewModel.dismissCastSheet() },
            onScan = { viewModel.scanTvs() },
            onSelectTv = { viewModel.selectTv(it) },
            onToggleRemotePlayPause = { viewModel.toggleRemoteCastPlayPause() },
            onStop = { viewModel.stopCasting() },
            onGoogleCast = { viewModel.prepareForNativeGoogleCast() },
            onToggleWebCast = { viewModel.toggleWebCast() },
            onClearStatus = { viewModel.clearCastStatusMessage() },
            onForgetTv = { viewModel.castManager.forgetPairedTv(it) }
        )
    }
}
