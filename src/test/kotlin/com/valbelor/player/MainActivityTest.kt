package com.valbelor.player

import android.view.KeyEvent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.valbelor.player.data.model.Track
import com.valbelor.player.ui.viewmodel.MusicViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private var host: PlaybackHost? = null

    @After fun tearDown() { host?.destroy() }

    @Test fun launchShowsTheGate() {
        compose.onNodeWithText("MusicGo").assertExists()
        compose.onNodeWithText("Tu música y videos sin límites").assertExists()
        compose.onNodeWithText("Iniciar sesión").assertExists()
        // a space typed on a hardware keyboard goes into the focused field, not to play/pause
        compose.onNodeWithText("Usuario").performTextInput("ana")
        compose.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE))
        compose.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SPACE))
        compose.onNodeWithText("ana ").assertExists()
    }

    @Test fun mediaKeysDriveTheMusicOrTheActiveVideo() {
        Stubs.start()
        // the service is bound before the first key builds the activity's view model and its controller
        val host = PlaybackHost(MusicApplication.instance).also { this.host = it }
        host.connectedManager()
        val activity = compose.activity
        // the activity's own view model, the one its key handling reads
        val vm = ViewModelProvider(activity)[MusicViewModel::class.java]
        val player = host.service.get().sessions.single().player
        val queue = (1..3).map { n -> "key${n}abcdefg".take(11).let { id ->
            Track(id, "Tono $n", "Stub", "Test", 6, "", "https://yt.stream-host.example/latest_version?id=$id&itag=140&local=true") } }
        fun key(code: Int) = activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))

        vm.playTrack(queue[0], queue, false)
        vm.toggleRepeat(); vm.toggleRepeat() // ONE: the short stub tone keeps playing on its item
        assertTrue(idleUntil(5_000) { player.isPlaying })
        key(KeyEvent.KEYCODE_MEDIA_PAUSE)
        assertTrue(idleUntil(5_000) { !player.isPlaying })
        key(KeyEvent.KEYCODE_MEDIA_PAUSE) // already paused: stays paused
        key(KeyEvent.KEYCODE_MEDIA_PLAY)
        assertTrue(idleUntil(5_000) { player.isPlaying })
        // off the gate's text fields a space plays and pauses too
        compose.onNodeWithContentDescription("Mostrar u ocultar contraseña").performSemanticsAction(SemanticsActions.RequestFocus)
        key(KeyEvent.KEYCODE_SPACE)
        assertTrue(idleUntil(5_000) { !player.isPlaying })
        key(KeyEvent.KEYCODE_HEADSETHOOK)
        assertTrue(idleUntil(5_000) { player.isPlaying })
        key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        assertTrue(idleUntil(5_000) { !player.isPlaying })
        key(KeyEvent.KEYCODE_MEDIA_NEXT)
        assertTrue(idleUntil(5_000) { player.currentMediaItemIndex == 1 && player.isPlaying })
        key(KeyEvent.KEYCODE_MEDIA_PREVIOUS)
        assertTrue(idleUntil(5_000) { player.currentMediaItemIndex == 0 })

        // with an in-app video active the play keys go to it, and the music stays as it is
        var videoToggles = 0
        var videoPlaying = false
        vm.activeVideoTogglePlayPause = { videoToggles++; videoPlaying = !videoPlaying }
        vm.activeVideoIsPlaying = { videoPlaying }
        key(KeyEvent.KEYCODE_MEDIA_PLAY)
        key(KeyEvent.KEYCODE_MEDIA_PLAY)
        key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        key(KeyEvent.KEYCODE_MEDIA_PAUSE)
        assertEquals(2, videoToggles)
        idleUntil(200) { false }
        assertTrue(player.isPlaying && player.currentMediaItemIndex == 0)
    }
}
