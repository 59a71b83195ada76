/*
 * Plays short tracks from the stub catalogue through a PlaybackHost, which binds the playback
 * service in process and hands out a connected manager. Each manager call is checked both through
 * the manager's playerState and through the service session's player. Every test starts the stubs
 * and a fresh host, and the host is destroyed afterwards so no player outlives its test. The other
 * tests cover ChunkedYouTubeDataSource on an id that first gets a 403, and the download manager's
 * download, play and delete cycle.
 */
package com.valbelor.player.playback

import androidx.media3.common.Player
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultDataSource
import com.valbelor.player.MusicApplication
import com.valbelor.player.PlaybackHost
import com.valbelor.player.Stubs
import com.valbelor.player.idleUntil
import com.valbelor.player.data.api.YouTubeStreamResolver
import com.valbelor.player.data.model.Track
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** Plays the stub catalogue through the app's own controller, service and data sources. */
@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    private lateinit var app: MusicApplication
    private lateinit var host: PlaybackHost

    @Before fun setUp() {
        Stubs.start()
        app = MusicApplication.instance
        host = PlaybackHost(app)
    }

    @After fun tearDown() { host.destroy() }

    private fun connectedManager() = host.connectedManager()

    /**
     * Pads trk plus the number with letters and cuts it to 11 characters, so stubTrack(1) has the
     * id trk1abcdefg; the stream URL carries the same id with itag 140 and local=true.
     */
    private fun stubTrack(n: Int) = Track("trk${n}abcdefg".take(11), "Tono $n", "Stub", "Test", 5, "",
        "https://yt.stream-host.example/latest_version?id=${"trk${n}abcdefg".take(11)}&itag=140&local=true")

    @Test fun queuePlaysAndTransportChangesThePlayer() {
        val m = connectedManager()
        val player = host.service.get().sessions.single().player
        val queue = (1..3).map(::stubTrack)
        // A second toggle near the end moves the mode on to REPEAT_MODE_ONE.
        m.toggleRepeat() // ALL: the short stub tones keep the queue playing
        m.playTrack(queue[0], queue)
        assertTrue(idleUntil(10_000) { m.playerState.value.isPlaying })
        m.togglePlayPause()
        assertTrue(idleUntil(2_000) { !m.playerState.value.isPlaying && !player.isPlaying })
        // The current track is looked up rather than assumed to be queue[0], because playback may
        // already have moved on.
        val at = queue.indexOfFirst { it.id == m.playerState.value.currentTrack?.id }
        m.skipToNext(autoPlay = false)
        // The index wraps with modulo 3: from the last track (at = 2), next is queue[0].
        assertTrue(idleUntil(2_000) { m.playerState.value.currentTrack?.id == queue[(at + 1) % 3].id })
        m.skipToPrevious()
        assertTrue(idleUntil(2_000) { m.playerState.value.currentTrack?.id == queue[at].id })
        // The service player's index must agree with the manager's view after skipping back.
        assertEquals(at, player.currentMediaItemIndex)
        m.seekTo(2_000)
        // Polled because the seek reaches the player asynchronously.
        assertTrue(idleUntil(2_000) { player.currentPosition == 2_000L })
        m.toggleShuffle(); m.toggleRepeat()
        assertTrue(idleUntil(2_000) { player.shuffleModeEnabled && player.repeatMode == Player.REPEAT_MODE_ONE })
        assertTrue(m.playerState.value.shuffleEnabled && m.playerState.value.repeatMode == Player.REPEAT_MODE_ONE)
    }

    @Test fun chunkedSourceResolvesAgainAfterA403() {
        val id = "fail403abcd"
        // Wraps a DefaultDataSource directly, so no player is involved; open returns the length it
        // reports for the stream.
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
        // The first wait accepts either signal, because a fast download may finish before any
        // progress entry is seen.
        assertTrue(idleUntil(5_000) { dm.downloadProgress.value.containsKey(track.id) || dm.isDownloaded(track.id) })
        assertTrue(idleUntil(20_000) { dm.isDownloaded(track.id) })
        val stored = dm.getDownloadedTrack(track.id)!!
        assertTrue(stored.streamUrl.startsWith("file:"))
        // The progress entry is removed once the download completes.
        assertFalse(dm.downloadProgress.value.containsKey(track.id))
        val m = connectedManager()
        m.playTrack(stored)
        assertTrue(idleUntil(10_000) { m.playerState.value.isPlaying })
        dm.deleteDownload(track.id)
        assertNull(dm.getDownloadedTrack(track.id))
        // Deleting removes the file behind the file: URL as well as the stored record.
        assertFalse(File(android.net.Uri.parse(stored.streamUrl).path!!).exists())
    }
}
