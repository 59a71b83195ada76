/*
 * Disposal result that clears the view model's active-video toggle and playing callbacks, leaving
 * both null once the effect ends.
 */
package com.valbelor.player.ui.screens

import androidx.compose.runtime.DisposableEffectResult

import com.valbelor.player.ui.viewmodel.MusicViewModel

class ActiveVideoDisposable(private val viewModel: MusicViewModel) : DisposableEffectResult {
    override fun dispose() {
        viewModel.activeVideoTogglePlayPause = null
        viewModel.activeVideoIsPlaying = null
    }
}
