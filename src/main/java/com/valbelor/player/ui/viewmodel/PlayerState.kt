package com.valbelor.player.ui.viewmodel

/** The UI's name for the player snapshot that the view model exposes as playerState. */
typealias PlayerState = com.valbelor.player.playback.MusicPlayerState
