/*
 * The library rows' names for what the view model hands them: its player snapshot, and the
 * progress fraction (0..1) each downloading track id maps to in downloadProgress.
 */
package com.valbelor.player.ui.screens

typealias PlayerUiState = com.valbelor.player.playback.MusicPlayerState

typealias DownloadProgress = Float
