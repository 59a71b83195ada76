/*
 * On disposal, puts the activity back to unspecified orientation with system bars shown, then
 * releases the video controller.
 */
package com.valbelor.player.ui.screens

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

import com.valbelor.player.ui.components.InAppVideoController

class VideoScreenDisposable(
    private val context: Context,
    private val videoController: InAppVideoController
) : DisposableEffectResult {
    override fun dispose() {
        val activity = context.findActivity()
        // findActivity may return null; then the orientation and window changes are skipped.
        if (activity != null) {
            activity.requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            WindowCompat.getInsetsController(activity.window, activity.window.decorView)
                .show(WindowInsetsCompat.Type.systemBars())
        }
        // Runs whether or not an activity was found, so the controller is always released.
        videoController.release()
    }
}
