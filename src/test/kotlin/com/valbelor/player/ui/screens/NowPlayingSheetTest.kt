/*
 * Drives the full now-playing sheet through its on-screen controls and checks the effects on the
 * real view model and on the player of the bound playback service, using stub tracks. Each test
 * first starts the stubs, connects a PlaybackHost and builds a MusicViewModel, then sets repeat to
 * ONE before any content is composed. Conditions are polled with `until`, which lets both the
 * looper and the Compose clock advance. The sheet must be shown with `show()` after the view model
 * state is set, and the host is destroyed after each test.
 */
package com.valbelor.player.ui.screens

import android.content.pm.ActivityInfo
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import com.valbelor.player.MusicApplication
import com.valbelor.player.PlaybackHost
import com.valbelor.player.Stubs
import com.valbelor.player.idleUntil
import com.valbelor.player.ui.components.InAppVideoController
import com.valbelor.player.data.model.TitoMusicCatalog
import com.valbelor.player.data.model.Track
import com.valbelor.player.ui.theme.TitoMusicTheme
import com.valbelor.player.ui.viewmodel.MusicViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The full player composed directly (behind the gate) with the real view model, service and stubs. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class NowPlayingSheetTest {
    /**
     * Compose rule on a bare ComponentActivity, which gives the tests both the node finders and
     * the activity whose window and orientation they inspect.
     */
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    private lateinit var host: PlaybackHost
    private lateinit var vm: MusicViewModel
    /**
     * Read anew on each access from the service's only session; `single()` throws if the service
     * holds no session or more than one.
     */
    private val player get() = host.service.get().sessions.single().player
    /**
     * Three stub tracks, each 6 seconds long; `take(11)` keeps each id at 11 characters, so n = 1
     * gives "npt1abcdefg".
     */
    private val queue = (1..3).map { n ->
        val id = "npt${n}abcdefg".take(11)
        Track(id, "Tono $n", "Stub", "Test", 6, "", "https://yt.stream-host.example/latest_version?id=$id&itag=140&local=true")
    }

    @Before fun setUp() {
        Stubs.start()
        host = PlaybackHost(MusicApplication.instance)
        host.connectedManager()
        vm = MusicViewModel()
        vm.toggleRepeat(); vm.toggleRepeat() // ONE: the 6 s stub tones loop instead of running through the queue
        // The toggles go through the view model, so the test waits until the service's player
        // actually reports REPEAT_MODE_ONE.
        assertTrue(until { player.repeatMode == Player.REPEAT_MODE_ONE })
    }

    @After fun tearDown() { host.destroy() }

    // the looper runs the players, the compose clock the effects
    private fun until(maxMs: Long = 10_000, done: () -> Boolean) = idleUntil(maxMs) { compose.waitForIdle(); done() }
    /**
     * Composes the sheet directly, with no navigation around it, so everything the sheet reads
     * comes from `vm`.
     */
    private fun show() = compose.setContent { TitoMusicTheme { NowPlayingSheet(vm) } }
    private fun click(description: String) = compose.onNodeWithContentDescription(description).performClick()
    /**
     * Null while nothing is loaded; this is what the skip assertions compare against the queue
     * ids.
     */
    private fun current() = vm.playerState.value.currentTrack?.id

    /**
     * Walks each transport and action button in turn, and each step waits for its effect before
     * the next click.
     */
    @Test fun transportControlsChangeThePlayer() {
        vm.playTrack(queue[0], queue, useArtistMix = false)
        vm.setFullPlayerVisible(true)
        show()
        assertTrue(until { player.isPlaying })
        click("Pausar")
        assertTrue(until { !player.isPlaying })
        // Finds the seek slider as the only node exposing SetProgress and moves it to the
        // midpoint.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(0.5f) }
        // The midpoint of a 6 s track is 3000 ms, and a 100 ms margin on each side absorbs
        // playback drift.
        assertTrue(until { player.currentPosition in 2_900L..3_100L })
        click("Siguiente")
        assertTrue(until { current() == queue[1].id && player.isPlaying })
        click("Anterior")
        assertTrue(until { current() == queue[0].id })
        click("Aleatorio")
        assertTrue(until { player.shuffleModeEnabled })
        click("Añadir a Me gusta")
        assertTrue(until { vm.favoriteTracks.value.any { it.id == queue[0].id } })
        compose.onNodeWithContentDescription("Quitar de Me gusta").assertExists()
        click("Descargar")
        assertTrue(until(20_000) { vm.isDownloaded(queue[0].id) })
        click("Eliminar descarga")
        // Deleting asks for confirmation, so the dialog's "Eliminar" button has to be pressed as
        // well.
        compose.onNodeWithText("Eliminar").performClick()
        assertTrue(until { !vm.isDownloaded(queue[0].id) })
        // With repeat on ONE from setUp, one more press moves the mode to OFF.
        click("Repetir")
        assertTrue(until { player.repeatMode == Player.REPEAT_MODE_OFF })
        click("Cerrar")
        // Checked without waiting, so closing is expected to clear the flag during the click
        // itself.
        assertEquals(false, vm.isFullPlayerVisible.value)
    }

    @Test fun queueShowsTheMixAndPlaysFromIt() {
        // `first` throws if the catalog has no quick-access track titled "Aventurero".
        val seed = TitoMusicCatalog.quickAccessList.first { it.track.title == "Aventurero" }.track
        vm.playTrack(seed)
        show()
        click("Ver cola")
        compose.onNodeWithText("Mix de Aventurero").assertExists()
        assertTrue(until { vm.relatedTracks.value.isNotEmpty() && !vm.isLoadingRelated.value })
        // the chips filter the mix: "to discover" leaves out the seed's artist
        compose.onNodeWithText("Canciones por descubrir").performClick()
        compose.onNodeWithText("Bendecida").assertDoesNotExist()
        compose.onNodeWithText("Todas").performClick()
        compose.onNodeWithText("Bendecida").performClick()
        assertTrue(until { current() == "qa_bendecida" && player.isPlaying })
        compose.onNodeWithContentDescription("Ocultar").performClick()
        compose.onNodeWithText("Mix de Aventurero").assertDoesNotExist()
    }

    /**
     * Switches the same track to video, checks the resolved stream, fullscreen, a quality change
     * and the way back to audio.
     */
    @Test fun videoModeResolvesPlaysChangesQualityAndReturnsToAudio() {
        vm.playTrack(queue[0], listOf(queue[0]), useArtistMix = false)
        show()
        assertTrue(until { player.isPlaying })
        compose.onNodeWithText("Ver video").performClick()
        val video = { videoView()?.player }
        val uri = { video()?.currentMediaItem?.localConfiguration?.uri?.toString().orEmpty() }
        // the stub resolves the id to its googlevideo streams, reached through the setting
        assertTrue(until { "/rr1---sn-stub.googlevideo.com/videoplayback" in uri() && "id=${queue[0].id}" in uri() })
        assertTrue(uri().contains("itag=18") && uri().startsWith(Stubs.base))
        // The stub video may be short, so either ended or playing counts as having started.
        assertTrue(until { video()!!.playbackState == Player.STATE_ENDED || video()!!.isPlaying })
        // While the video runs, the audio player is expected to be paused.
        assertTrue(!player.isPlaying)
        assertTrue(vm.activeVideoTogglePlayPause != null && vm.activeVideoIsPlaying != null)
        click("Ver video en horizontal")
        compose.waitForIdle()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, compose.activity.requestedOrientation)
        click("Salir de pantalla completa")
        compose.onNodeWithText("Calidad: Auto").performClick()
        compose.onNodeWithText("720p").performClick()
        // Choosing 720p reloads the video player with a stream whose URL carries itag=136.
        assertTrue(until { "itag=136" in uri() })
        compose.onNodeWithText("Calidad: 720p").assertExists()
        compose.onNodeWithText("Solo audio").performClick()
        assertTrue(until { player.isPlaying })
        compose.waitForIdle()
        assertNull(vm.activeVideoTogglePlayPause)
        // After "Solo audio", no PlayerView remains anywhere in the window.
        assertNull(videoView())
    }

    /**
     * Calls stop right after loadVideo, before the id can resolve, and checks that the late result
     * is not loaded.
     */
    @Test fun videoStoppedBeforeItResolvesStaysStopped() {
        val controller = InAppVideoController(compose.activity, {}, {})
        controller.loadVideo(queue[0].id, "")
        controller.stop()
        // `idleUntil` returning false means no media item appeared within 2 s.
        assertFalse(idleUntil(2_000) { controller.player.mediaItemCount > 0 })
        controller.release()
    }

    /**
     * Depth-first search of the activity's view tree that returns the first PlayerView found, or
     * null when there is none.
     */
    private fun videoView(): PlayerView? {
        fun find(v: View): PlayerView? = v as? PlayerView
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(compose.activity.window.decorView)
    }
}
