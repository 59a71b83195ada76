/*
 * Hosts the app's Compose UI and sends hardware media keys to playback. On start it binds the cast
 * context in the background. It then shows either the main screen or a login gate, depending on
 * the subscription manager's auth state. An observer started from the composition tells that
 * manager each time the activity resumes. Key presses check the view model's active-video
 * callbacks first and fall back to the music player's toggle, so one view model instance serves
 * both the UI and key handling.
 */
package com.valbelor.player

import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.lifecycleScope
import com.valbelor.player.auth.TitoAuthGateScreen
import com.valbelor.player.auth.TitoAuthState
import com.valbelor.player.ui.theme.TitoMusicTheme
import com.valbelor.player.ui.viewmodel.MusicViewModel
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    /**
     * Scoped to this activity, so the screen composed below and dispatchKeyEvent share the same
     * instance and player state.
     */
    private val viewModel: MusicViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Runs on the IO dispatcher inside runCatching, so any exception from cast binding is
        // dropped and does not stop onCreate or the UI from loading.
        lifecycleScope.launch(kotlinx.coroutines.Dispatchers.IO) {
            runCatching { MusicApplication.instance.castManager.bindActivityCastContext(this@MainActivity) }
        }

        setContent {
            TitoMusicTheme {
                val subscriptionManager = MusicApplication.instance.subscriptionManager
                // Collecting both flows as state recomposes this block whenever either changes,
                // which swaps between the gate and the main screen.
                val authState by subscriptionManager.authState.collectAsState()
                val isBusy by subscriptionManager.isBusy.collectAsState()

                val lifecycleOwner = LocalLifecycleOwner.current
                // Keyed on lifecycleOwner, so a new owner removes the old observer before adding a
                // new one, and onDispose detaches it with the composition.
                DisposableEffect(lifecycleOwner) {
                    val observer = LifecycleEventObserver { _, event ->
                        if (event == Lifecycle.Event.ON_RESUME) {
                            // Fires on every ON_RESUME, not just the first, so the manager is told
                            // each time the activity returns to the foreground.
                            subscriptionManager.onAppResumed()
                        }
                    }
                    lifecycleOwner.lifecycle.addObserver(observer)
                    onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
                }

                // Only Authenticated shows the main screen; every other state goes to the gate and
                // is passed through unchanged.
                if (authState is TitoAuthState.Authenticated) {
                    MainScreen(viewModel = viewModel)
                } else {
                    TitoAuthGateScreen(
                        appName = "MusicGo",
                        appTagline = "Tu música y videos sin límites",
                        state = authState,
                        isBusy = isBusy,
                        onLogin = { u, p -> subscriptionManager.login(u, p) },
                        onCheckNow = { subscriptionManager.verifyNow() },
                        onLogout = { subscriptionManager.logout() }
                    )
                }
            }
        }
    }

    /**
     * Routes hardware media buttons (headset, car-kit, Bluetooth, keyboard space) to the
     * active in-app video player, or to the music player when no video is active.
     *
     * KEYCODE_SPACE            = 62
     * KEYCODE_HEADSETHOOK      = 79
     * KEYCODE_MEDIA_PLAY_PAUSE = 85
     * KEYCODE_MEDIA_PLAY       = 126
     * KEYCODE_MEDIA_PAUSE      = 127
     * KEYCODE_MEDIA_NEXT       = 87
     * KEYCODE_MEDIA_PREVIOUS   = 88
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only ACTION_DOWN is acted on, so one press triggers once. The matching ACTION_UP falls
        // through to the default dispatch.
        if (event.action == KeyEvent.ACTION_DOWN) {
            // A space typed into a focused text field stays text and toggles nothing.
            if (event.keyCode == KeyEvent.KEYCODE_SPACE && window.decorView.findFocus()?.onCheckIsTextEditor() == true) {
                return super.dispatchKeyEvent(event)
            }
            // Read once per event, so every branch below sees the same video callback.
            val videoToggle = viewModel.activeVideoTogglePlayPause
            when (event.keyCode) {
                KeyEvent.KEYCODE_SPACE,
                KeyEvent.KEYCODE_HEADSETHOOK,
                KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                    // If a video player is active inside the app, toggle it
                    // instead of the background music.
                    if (videoToggle != null) videoToggle() else viewModel.togglePlayPause()
                    return true
                }
                KeyEvent.KEYCODE_MEDIA_PLAY -> {
                    if (videoToggle != null) {
                        // Only toggle if paused
                        if (!(viewModel.activeVideoIsPlaying?.invoke() ?: false)) videoToggle()
                    } else if (!viewModel.playerState.value.isPlaying) {
                        viewModel.togglePlayPause()
                    }
                    return true
                }
                KeyEvent.KEYCODE_MEDIA_PAUSE -> {
                    if (videoToggle != null) {
                        // Here a missing is-playing callback counts as not playing, so nothing is
                        // toggled.
                        if (viewModel.activeVideoIsPlaying?.invoke() == true) videoToggle()
                    } else if (viewModel.playerState.value.isPlaying) {
                        viewModel.togglePlayPause()
                    }
                    return true
                }
                KeyEvent.KEYCODE_MEDIA_NEXT -> {
                    // Always operates on the playlist
                    viewModel.skipNext()
                    return true
                }
                KeyEvent.KEYCODE_MEDIA_PREVIOUS -> {
                    viewModel.skipPrevious()
                    return true
                }
            }
        }
        // Unlisted keys and non-down actions get the default activity handling.
        return super.dispatchKeyEvent(event)
    }
}
