/*
 * Exercises SmartTvCastManager against the Stubs server, which answers discovery as a TV named
 * Sala TV, keeps a log of the commands that TV receives and serves resolved streams. The tests
 * cover scanning, casting with a start offset, remote play/pause and stop, remembering a paired TV
 * across manager instances, serving the web cast page, a TV that refuses a stream, and preparing
 * Google Cast when Google Play services are absent. Results are read from manager.state through
 * await, because updates arrive through main-thread posts.
 */
package com.valbelor.player.cast

import android.app.Activity
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.valbelor.player.Stubs
import com.valbelor.player.data.api.HostOverride
import com.valbelor.player.data.model.Track
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SmartTvCastManagerTest {
    private val http = OkHttpClient()
    private lateinit var manager: SmartTvCastManager

    /**
     * Stubs.start() launches the server once per JVM; each test then gets a fresh manager.
     */
    @Before fun setUp() {
        Stubs.start()
        manager = SmartTvCastManager(ApplicationProvider.getApplicationContext())
    }

    private fun video(stream: String) =
        Track("yt_abcdefghijk", "Canción", "Artista", "Pop", 200, "", stream).toCastVideoItem()
    /**
     * An item whose stream is a latest_version link rather than a direct file, so casting it
     * relies on a resolved stream.
     */
    private val youTubeOnly = video("https://yt.stream-host.example/latest_version?id=abcdefghijk")

    /** Polls the state (running main-thread posts meanwhile) until [done] holds. */
    private fun await(done: (CastUiState) -> Boolean): CastUiState {
        // Ten-second deadline; check throws with the current state in its message so a timeout
        // shows where the manager stopped.
        val end = System.currentTimeMillis() + 10_000
        while (!done(manager.state.value)) {
            check(System.currentTimeMillis() < end) { "timed out in ${manager.state.value}" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // One last idle runs posts queued after the condition first held, before the state is
        // returned.
        shadowOf(Looper.getMainLooper()).idle()
        return manager.state.value
    }

    /**
     * Blocking GET that returns the body as text; the command log is read at /tv.stub/commands.
     */
    private fun get(url: String) = http.newCall(Request.Builder().url(url).build()).execute().use { it.body!!.string() }
    private fun tvCommands() = get("${Stubs.base}/tv.stub/commands")

    /**
     * single fails unless exactly one discovered TV is named Sala TV.
     */
    private fun scanStandInTv(): SmartTvDevice {
        manager.scanForSmartTvs()
        return await { !it.isScanning }.discoveredTvs.single { it.name == "Sala TV" }
    }

    @Test fun scanFindsTvAndCastingSendsStreamThenRemoteControlsReachIt() {
        val tv = scanStandInTv()
        assertEquals("StubVision • Wi-Fi / DLNA (127.0.0.1)", tv.subtitle())

        var paused = 0
        // nanoTime makes the URL unique per run, so substringAfter skips commands that earlier
        // tests wrote to the same log.
        val stream = "https://media.example/stream/cast-${System.nanoTime()}.mp4"
        // A start of 65 seconds must reach the TV as 0:01:05, and the callback must pause local
        // playback exactly once.
        manager.castVideo(tv, video(stream), 65) { paused++ }
        val playing = await { it.isCastPlaying }
        assertEquals(1, paused)
        assertEquals("Sala TV", playing.connectedTv!!.name)
        assertTrue(playing.connectedTv!!.isPairedCodeTv)
        // The manager sends the URL after HostOverride.rewrite, so the log is searched for the
        // rewritten form.
        val sent = tvCommands().substringAfter(HostOverride.rewrite(stream))
        assertTrue(sent, sent.contains("\"Play\"") && sent.contains("0:01:05"))

        manager.sendRemotePlayPause()
        await { !it.isCastPlaying }
        manager.sendRemotePlayPause()
        await { it.isCastPlaying }
        manager.stopCasting()
        assertNull(manager.state.value.connectedTv)
        val end = System.currentTimeMillis() + 5_000
        // Stop may reach the log after stopCasting returns, so the log is polled for up to five
        // seconds.
        while (!tvCommands().substringAfter(HostOverride.rewrite(stream)).contains("Stop")) check(System.currentTimeMillis() < end)
        assertTrue(tvCommands().substringAfter(HostOverride.rewrite(stream)).contains("\"Pause\"}, {\"action\": \"Play\"}, {\"action\": \"Stop\""))

        // A TV cast to stays listed as linked until it is forgotten.
        assertTrue(SmartTvCastManager(ApplicationProvider.getApplicationContext()).state.value.discoveredTvs.any { it.id == tv.id })
        // A new manager built after forgetting lists no TVs, which shows the pairing is stored
        // outside any one instance.
        manager.forgetPairedTv(tv)
        assertTrue(SmartTvCastManager(ApplicationProvider.getApplicationContext()).state.value.discoveredTvs.isEmpty())
    }

    /**
     * With no item, toggling starts nothing and only sets the hint message.
     */
    @Test fun webCastServesPageWithTheStream() {
        manager.toggleWebCast(null)
        assertEquals("Reproduce una canción para proyectarla", manager.state.value.statusMessage)
        val stream = "https://media.example/stream/web.mp4"
        manager.toggleWebCast(video(stream))
        val page = get(await { it.isWebCastActive }.webCastUrl!!)
        assertTrue(page, page.contains("<video src=\"${HostOverride.rewrite(stream)}\""))
        // A second toggle with an active web cast stops it and clears the URL.
        manager.toggleWebCast(video(stream))
        assertFalse(manager.state.value.isWebCastActive)
        assertNull(manager.state.value.webCastUrl)

        // A YouTube-only item plays its resolved stream, served by the stubs.
        manager.toggleWebCast(youTubeOnly)
        // The page HTML-escapes & in the src attribute, so it is unescaped before the stream is
        // fetched.
        val src = get(await { it.isWebCastActive }.webCastUrl!!).substringAfter("<video src=\"").substringBefore('"').replace("&amp;", "&")
        http.newCall(Request.Builder().url(src).build()).execute().use { assertTrue(src, it.isSuccessful && it.body!!.bytes().isNotEmpty()) }
    }

    @Test fun refusingTvAndMissingGoogleCastLeaveStatusMessages() {
        val tv = scanStandInTv()
        var paused = false
        // The stub TV refuses this stream, which must leave a status message, no playing state and
        // no pause callback.
        manager.castVideo(tv, video("https://media.example/refuse.mp4"), 0) { paused = true }
        val refused = await { it.statusMessage == "No se pudo transmitir a Sala TV" }
        assertFalse(paused || refused.isCastPlaying)
        manager.clearStatusMessage()
        assertNull(manager.state.value.statusMessage)

        // Without Google Play services, binding leaves Google Cast off and preparing says so.
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        // Binding runs on IO while the loop keeps draining the main looper, so any work the bind
        // posts there can run until the coroutine ends.
        val bind = CoroutineScope(Dispatchers.IO).launch { manager.bindActivityCastContext(activity) }
        while (bind.isActive) shadowOf(Looper.getMainLooper()).idle()
        for (item in listOf(video("https://media.example/x.mp4"), youTubeOnly)) {
            manager.clearStatusMessage()
            manager.prepareCurrentVideoForNativeCastSelection(item, 0) { paused = true }
            // A direct-URL item and a YouTube-only item both end with preparation finished and the
            // same message.
            assertEquals("Google Cast no está disponible en este dispositivo", await { it.prepareProgress == null && it.statusMessage != null }.statusMessage)
        }
        assertFalse(paused)
    }
}
