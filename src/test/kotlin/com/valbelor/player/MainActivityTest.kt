package com.valbelor.player

import android.content.ComponentName
import android.content.Intent
import android.media.MediaFormat
import android.os.Looper
import android.view.KeyEvent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.lifecycle.ViewModelProvider
import androidx.media3.session.MediaSessionService
import com.valbelor.player.data.model.Track
import com.valbelor.player.playback.MusicPlaybackService
import com.valbelor.player.ui.viewmodel.MusicViewModel
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private var service: ServiceController<MusicPlaybackService>? = null

    @After fun tearDown() { service?.destroy() }

    private fun idleUntil(maxMs: Long = 5_000, done: () -> Boolean): Boolean {
        var t = 0L
        while (!done() && t < maxMs) {
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS)
            Thread.sleep(2)
            t += 10
        }
        return done()
    }

    @Test fun launchShowsTheGate() {
        compose.onNodeWithText("MusicGo").assertExists()
        compose.onNodeWithText("Tu música y videos sin límites").assertExists()
        compose.onNodeWithText("Iniciar sesión").assertExists()
    }

    @Test fun mediaKeysDriveTheMusicOrTheActiveVideo() {
        Stubs.start()
        val app = MusicApplication.instance
        val raw = "c2.android.raw.decoder"
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(raw).setIsEncoder(false)
            .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat().apply { setString(MediaFormat.KEY_MIME, "audio/raw") })
                .setProfileLevels(arrayOf()).setColorFormats(intArrayOf()).build()).build())
        ShadowMediaCodec.addDecoder(raw, ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024) { i, o -> o.put(i) })
        service = Robolectric.buildService(MusicPlaybackService::class.java).create()
        val cn = ComponentName(app, MusicPlaybackService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindService(
            cn, service!!.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(cn)))
        val activity = compose.activity
        // the activity's own view model, the one its key handling reads
        val vm = ViewModelProvider(activity)[MusicViewModel::class.java]
        val player = service!!.get().sessions.single().player
        val queue = (1..3).map { n -> "key${n}abcdefg".take(11).let { id ->
            Track(id, "Tono $n", "Stub", "Test", 6, "", "https://yt.stream-host.example/latest_version?id=$id&itag=140&local=true") } }
        fun key(code: Int) = activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))

        assertTrue(idleUntil { vm.playTrack(queue[0], queue, false); vm.playerState.value.currentPlaylist.size == 3 })
        vm.toggleRepeat() // the short stub tones keep the queue playing
        assertTrue(idleUntil { player.isPlaying })
        key(KeyEvent.KEYCODE_MEDIA_PAUSE)
        assertTrue(idleUntil { !player.isPlaying })
        key(KeyEvent.KEYCODE_MEDIA_PAUSE) // already paused: stays paused
        key(KeyEvent.KEYCODE_MEDIA_PLAY)
        assertTrue(idleUntil { player.isPlaying })
        key(KeyEvent.KEYCODE_SPACE)
        assertTrue(idleUntil { !player.isPlaying })
        key(KeyEvent.KEYCODE_HEADSETHOOK)
        assertTrue(idleUntil { player.isPlaying })
        key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        assertTrue(idleUntil { !player.isPlaying })
        val at = player.currentMediaItemIndex
        key(KeyEvent.KEYCODE_MEDIA_NEXT)
        assertTrue(idleUntil { player.currentMediaItemIndex == (at + 1) % 3 })
        key(KeyEvent.KEYCODE_MEDIA_PREVIOUS)
        assertTrue(idleUntil { player.currentMediaItemIndex == at })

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
        assertTrue(!player.isPlaying)
    }
}
