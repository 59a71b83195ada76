package com.valbelor.player

import android.content.ComponentName
import android.content.Intent
import android.media.MediaFormat
import android.os.Looper
import androidx.media3.session.MediaSessionService
import com.valbelor.player.data.model.Track
import com.valbelor.player.playback.MusicControllerManager
import com.valbelor.player.playback.MusicPlaybackService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import java.util.concurrent.TimeUnit

/** Runs the main looper (Dispatchers.Main, the player) until [done] or [maxMs] of looper time. */
fun idleUntil(maxMs: Long, done: () -> Boolean): Boolean {
    var t = 0L
    while (!done() && t < maxMs) {
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS)
        Thread.sleep(2)
        t += 10
    }
    return done()
}

/**
 * MusicPlaybackService in-process for the app's MediaController, with a raw decoder for the stubs'
 * WAV media. Build it before app.musicControllerManager is first touched; [destroy] it in @After
 * (a session id stays taken until its service is destroyed).
 */
class PlaybackHost(private val app: MusicApplication) {
    val service: ServiceController<MusicPlaybackService> = Robolectric.buildService(MusicPlaybackService::class.java)
    private var bound = false

    init {
        // The stub media is WAV: register a raw passthrough decoder (the media3 robolectric utils are not served)
        val raw = "c2.android.raw.decoder"
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(raw).setIsEncoder(false)
            .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat().apply { setString(MediaFormat.KEY_MIME, "audio/raw") })
                .setProfileLevels(arrayOf()).setColorFormats(intArrayOf()).build()).build())
        ShadowMediaCodec.addDecoder(raw, ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024) { i, o -> o.put(i) })
    }

    /** Binds the service and waits until the manager's controller acts (a paused probe item stays current). */
    fun connectedManager(): MusicControllerManager {
        val cn = ComponentName(app, MusicPlaybackService::class.java)
        bound = true
        shadowOf(app).setComponentNameAndServiceForBindService(
            cn, service.create().get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(cn)))
        val manager = app.musicControllerManager
        val probe = Track("probe", "p", "p", "p", 1, "", "")
        idleUntil(5_000) { manager.playTrack(probe, autoPlay = false); manager.playerState.value.currentTrack != null }
        return manager
    }

    fun destroy() { if (bound) service.destroy() }
}
