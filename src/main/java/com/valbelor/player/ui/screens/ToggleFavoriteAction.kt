/*
 * Toggles the captured track's favorite flag through the view model, so each call flips it again.
 * Given a context, it also reports the outcome in a short toast.
 */
package com.valbelor.player.ui.screens

import android.content.Context
import android.widget.Toast

import com.valbelor.player.data.model.Track
import com.valbelor.player.ui.viewmodel.MusicViewModel

internal class ToggleFavoriteAction(
    private val viewModel: MusicViewModel,
    private val track: Track,
    private val context: Context? = null
) : () -> Unit {
    override fun invoke() {
        // The returned Boolean is taken as the new state: true selects the added message and false
        // the removed one.
        val isFav: Boolean = viewModel.toggleFavorite(track)
        if (context == null) return
        val msg = if (isFav) "Añadida a canciones que te gustan" else "Eliminada de canciones que te gustan"
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    }

}
