package com.valbelor.player.playback

import android.content.ComponentName
import android.content.Intent
import android.media.MediaFormat
import android.os.Looper
import androidx.media3.common.Player
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.session.MediaSessionService
import com.valbelor.player.MusicApplication
import com.valbelor.player.Stubs
import com.valbelor.player.data.api.YouTubeStreamResolver
import com.valbelor.player.data.model.Track
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import java.io.File
import java.util.concurrent.TimeUnit

/** Plays the stub catalogue through the app's own controller, service and data sources. */
@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    private lateinit var app: MusicApplication
    private var service: org.robolectric.android.controller.ServiceController<MusicPlaybackService>? = null

    @Before fun setUp() {
        Stubs.start()
        app = MusicApplication.instance
        // The stub media is WAV: register a raw passthrough decoder (the media3 robolectric utils are not served)
        val raw = "c2.android.raw.decoder"
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(raw).setIsEncoder(false)
            .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat().apply { setString(MediaFormat.KEY_MIME, "audio/raw") })
                .setProfileLevels(arrayOf()).setColorFormats(intArrayOf()).build()).build())
        ShadowMediaCodec.addDecoder(raw, ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024) { i, o -> o.put(i) })
    }

    // a session id stays taken until its service is destroyed
    @After fun tearDown() { service?.destroy() }

    private fun idleUntil(maxMs: Long, done: () -> Boolean): Boolean {
        var t = 0L
        while (!done() && t < maxMs) {
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS)
            Thread.sleep(2)
            t += 10
        }
        return done()
    }

    private fun connectedManager(): MusicControllerManager {
        val service = Robolectric.buildService(MusicPlaybackService::class.java).also { this.service = it }.create().get()
        val cn = ComponentName(app, MusicPlaybackService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindService(
            cn, service.onBind(Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(cn)))
        val manager = app.musicControllerManager
        // the manager ignores commands until its controller connects
        val probe = Track("probe", "p", "p", "p", 1, "", "")
        idleUntil(5_000) { manager.playTrack(probe, autoPlay = false); manager.playerState.value.currentTrack != null }
        return manager
    }

    private fun stubTrack(n: Int) = Track("trk${n}abcdefg".take(11), "Tono $n", "Stub", "Test", 5, "",
        "https://yt.stream-host.example/latest_version?id=${"trk${n}abcdefg".take(11)}&itag=140&local=true")

    @Test fun queuePlaysAndTransportChangesThePlayer() {
        val m = connectedManager()
        val player = service!!.get().sessions.single().player
        val queue = (1..3).map(::stubTrack)
        m.toggleRepeat() // ALL: the short stub tones keep the queue playing
        m.playTrack(queue[0], queue)
        assertTrue(idleUntil(10_000) { m.playerState.value.isPlaying })
        m.togglePlayPause()
        assertTrue(idleUntil(2_000) { !m.playerState.value.isPlaying && !player.isPlaying })
        val at = queue.indexOfFirst { it.id == m.playerState.value.currentTrack?.id }
        m.skipToNext(autoPlay = false)
        assertTrue(idleUntil(2_000) { m.playerState.value.currentTrack?.id == queue[(at + 1) % 3].id })
        m.skipToPrevious()
        assertTrue(idleUntil(2_000) { m.playerState.value.currentTrack?.id == queue[at].id })
        assertEquals(at, player.currentMediaItemIndex)
        m.seekTo(2_000)
        assertTrue(idleUntil(2_000) { player.currentPosition == 2_000L })
        m.toggleShuffle(); m.toggleRepeat()
        assertTrue(idleUntil(2_000) { player.shuffleModeEnabled && player.repeatMode == Player.REPEAT_MODE_ONE })
        assertTrue(m.playerState.value.shuffleEnabled && m.playerState.value.repeatMode == Player.REPEAT_MODE_ONE)
    }

    @Test fun chunkedSourceResolvesAgainAfterA403() {
        val id = "fail403abcd"
        val source = ChunkedYouTubeDataSource(DefaultDataSource.Factory(app).createDataSource())
        val length = source.open(DataSpec(android.net.Uri.parse(
            "https://yt.stream-host.example/latest_version?id=$id&itag=140&local=true")))
        val header = ByteArray(4)
        source.read(header, 0, 4)
        source.close()
        assertEquals("RIFF", String(header))
        assertTrue(length > 50_000)
    }

    @Test fun downloadPlaysFromFileAndDeletes() {
        val dm = app.downloadManager
        val track = stubTrack(7)
        dm.downloadTrack(track)
        assertTrue(idleUntil(5_000) { dm.downloadProgress.value.containsKey(track.id) || dm.isDownloaded(track.id) })
        assertTrue(idleUntil(20_000) { dm.isDownloaded(track.id) })
        val stored = dm.getDownloadedTrack(track.id)!!
        assertTrue(stored.streamUrl.startsWith("file:"))
        assertFalse(dm.downloadProgress.value.containsKey(track.id))
        val m = connectedManager()
        m.playTrack(stored)
        assertTrue(idleUntil(10_000) { m.playerState.value.isPlaying })
        dm.deleteDownload(track.id)
        assertNull(dm.getDownloadedTrack(track.id))
        assertFalse(File(android.net.Uri.parse(stored.streamUrl).path!!).exists())
    }
}
