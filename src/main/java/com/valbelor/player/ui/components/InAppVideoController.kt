/*
 * Plays a video in-app with an ExoPlayer. It resolves stream URLs through YouTubeStreamResolver,
 * then picks a media source for the requested quality: either one progressive stream, or a
 * video-only stream merged with a separate audio URL. Player callbacks and a 250 ms polling job
 * feed the state flow with playback, buffering, position and duration. Callers should run
 * loadVideo before changeQuality, and release last. A playback error gets one retry with freshly
 * resolved URLs; after that the controller reports the video as unavailable.
 */
package com.valbelor.player.ui.components

import android.content.Context
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.dash.DashMediaSource
import androidx.media3.exoplayer.source.MergingMediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import com.valbelor.player.data.api.HostOverride
import com.valbelor.player.data.api.ResolvedStreams
import com.valbelor.player.data.api.YouTubeStreamResolver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Controlador de video dedicado basado en ExoPlayer; obtiene las URLs de
 * reproducción con YouTubeStreamResolver según la calidad elegida.
 */
class InAppVideoController(
    context: Context,
    private val onVideoEnded: () -> Unit,
    private val onVideoUnavailable: () -> Unit
) {
    /**
     * The player, the track selector and the data sources are all built from the application
     * context, not from the caller's context.
     */
    private val appContext = context.applicationContext
    /**
     * Coroutines run on the main thread, where the player is touched. The SupervisorJob keeps one
     * failing child from cancelling the others, and the whole scope is cancelled only in release.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    val player: ExoPlayer

    private val _state = MutableStateFlow(VideoPlayerUiState())
    val state: StateFlow<VideoPlayerUiState> = _state.asStateFlow()

    private var progressJob: Job? = null
    /** The pending resolve, cancelled by stop and by the next load so a stale one never plays. */
    private var loadJob: Job? = null
    /**
     * Null means nothing is loaded. With it null, changeQuality does nothing and the error
     * listener does not retry.
     */
    private var activeVideoId: String? = null
    private var usedFallbackRemoteAudio = false
    /**
     * This keeps the audio URL from the last loadVideo call, so that changeQuality can rebuild the
     * merged source without asking the caller for it again.
     */
    private var activeAudioUrl: String? = null
    /**
     * Connect and read attempts time out after 15 and 25 seconds. Redirects are followed even when
     * they switch between http and https.
     */
    private val httpDataSourceFactory = DefaultHttpDataSource.Factory()
        .setUserAgent(
            "Mozilla/5.0 (Linux; Android 14; Mobile) AppleWebKit/537.36 " +
                "(KHTML, like Gecko) Chrome/124.0.0.0 Mobile Safari/537.36"
        )
        .setDefaultRequestProperties(
            mapOf(
                "Accept-Language" to "es-419,es;q=0.9,es-ES;q=0.8,en;q=0.5"
            )
        )
        .setConnectTimeoutMs(15_000)
        .setReadTimeoutMs(25_000)
        .setAllowCrossProtocolRedirects(true)
        .setKeepPostFor302Redirects(true)

    private val dataSourceFactory = DefaultDataSource.Factory(appContext, httpDataSourceFactory)
    private val progressiveFactory = ProgressiveMediaSource.Factory(dataSourceFactory)
    private val dashSourceFactory = DashMediaSource.Factory(dataSourceFactory)

    /**
     * Audio tracks in the listed Spanish variants are preferred in that order. Text tracks with an
     * undetermined language are not auto-selected.
     */
    private val trackSelector = DefaultTrackSelector(appContext).apply {
        setParameters(
            buildUponParameters()
                .setPreferredAudioLanguages("es", "es-419", "es-ES", "es-MX", "es-CO", "spa")
                .setSelectUndeterminedTextLanguage(false)
        )
    }

    /**
     * ExoPlayer's own HTTP stack does not pass the OkHttp interceptor, so under the setting remote
     * URLs are rewritten here; a local file:// URL is left as it is.
     */
    private fun mediaItemOf(url: String) =
        MediaItem.fromUri(runCatching { HostOverride.rewrite(url) }.getOrDefault(url))

    private val videoItagCandidates = listOf("134", "133", "135", "160")

    init {
        val renderersFactory = DefaultRenderersFactory(appContext).apply {
            setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF)
            setEnableDecoderFallback(true)
        }

        // The buffer aims for 30 to 90 seconds of media. Playback starts after 2.5 seconds are
        // buffered, or 4 seconds after a rebuffer. Fifteen seconds are kept behind the playhead
        // for quick backward seeks. Passing true with the audio attributes lets the player handle
        // audio focus itself.
        player = ExoPlayer.Builder(appContext)
            .setRenderersFactory(renderersFactory)
            .setTrackSelector(trackSelector)
            .setLoadControl(
                DefaultLoadControl.Builder()
                    .setBufferDurationsMs(30_000, 90_000, 2_500, 4_000)
                    .setPrioritizeTimeOverSizeThresholds(true)
                    .setBackBuffer(15_000, true)
                    .build()
            )
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                    .setUsage(C.USAGE_MEDIA)
                    .build(),
                true
            )
            .setHandleAudioBecomingNoisy(true)
            .setWakeMode(C.WAKE_MODE_NETWORK)
            .build()

        player.addListener(object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                _state.update { it.copy(isPlaying = isPlaying) }
                if (isPlaying) {
                    // Going back to playing re-arms the end notification, so a replay after the
                    // end can report the end again.
                    mEndedNotified = false
                    startProgressTracker()
                } else {
                    stopProgressTracker()
                }
            }

            override fun onPlaybackStateChanged(state: Int) {
                // While the duration is still unknown it comes back negative. It is clamped to
                // zero, and the previous duration in state is kept rather than overwritten.
                val duration = player.duration.coerceAtLeast(0L)
                _state.update {
                    it.copy(
                        isBuffering = state == Player.STATE_BUFFERING,
                        currentPositionMs = player.currentPosition.coerceAtLeast(0L),
                        durationMs = if (duration > 0L) duration else it.durationMs
                    )
                }
                // This flag ensures that repeated STATE_ENDED callbacks call onVideoEnded only
                // once per playthrough.
                if (state == Player.STATE_ENDED && !mEndedNotified) {
                    mEndedNotified = true
                    onVideoEnded()
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                error.printStackTrace()
                // With no active video (for example after stop), errors are only printed.
                val vid = activeVideoId ?: return
                // The position is captured before the async resolve so the retry can resume from
                // where the failure happened.
                val resumeAt = player.currentPosition.coerceAtLeast(0L)

                // Un único reintento con URLs recién resueltas; después se da el video por no disponible
                if (currentAttemptIndex == 0) {
                    // The attempt counter is reset only by loadVideo. This means an error after a
                    // quality change that follows an earlier retry goes straight to unavailable.
                    currentAttemptIndex++
                    loadJob = scope.launch(Dispatchers.Main) {
                        YouTubeStreamResolver.invalidate(vid)
                        val freshStreams = YouTubeStreamResolver.resolve(vid)
                        val freshVideo = freshStreams.videoUrl
                            .takeIf { it.startsWith("https://") }
                        if (freshVideo != null) {
                            prepareDirectProgressiveStream(freshVideo, startPositionMs = resumeAt, autoPlay = true)
                        } else {
                            _state.update { it.copy(isPlaying = false, isBuffering = false) }
                            onVideoUnavailable()
                        }
                    }
                } else {
                    _state.update { it.copy(isPlaying = false, isBuffering = false) }
                    onVideoUnavailable()
                }
            }
        })
    }


    // ─── Carga ────────────────────────────────────────────────────────────────

    private var mEndedNotified = false
    /**
     * This is 0 before the retry and 1 after it. The error listener reads it to allow a single
     * retry.
     */
    private var currentAttemptIndex = 0
    private var isUsingDash = false

    /**
     * This plays a single progressive URL and, unlike the merged path, adds no separate audio
     * source. The start position is clamped at zero.
     */
    private fun prepareDirectProgressiveStream(videoUrl: String, startPositionMs: Long, autoPlay: Boolean) {
        isUsingDash = false
        val videoSource = progressiveFactory.createMediaSource(mediaItemOf(videoUrl))
        player.setMediaSource(videoSource, startPositionMs.coerceAtLeast(0L))
        player.prepare()
        player.playWhenReady = autoPlay
    }

    /**
     * Carga un video: resuelve sus URLs con YouTubeStreamResolver y prepara la
     * reproducción según la calidad pedida, desde la posición indicada.
     */
    fun loadVideo(videoId: String, preferredAudioUrl: String, startPositionMs: Long = 0L, autoPlay: Boolean = true, quality: String = currentQuality) {
        // Per-video flags and the retry counter are reset before the async resolve, so callbacks
        // from the new source start clean.
        activeVideoId = videoId
        activeAudioUrl = preferredAudioUrl   // ← URL audio (m4a remoto o file://)
        currentQuality = quality
        currentAttemptIndex = 0
        usedFallbackRemoteAudio = false
        mEndedNotified = false

        // The UI shows buffering at the requested position right away. The old duration is cleared
        // so the previous video's length does not stay visible.
        _state.update {
            it.copy(
                isBuffering = true,
                currentPositionMs = startPositionMs,
                durationMs = 0L,
                videoId = videoId
            )
        }

        // Resolution suspends on the main scope, and the source is prepared on the main thread
        // once the URLs arrive.
        loadJob?.cancel()
        loadJob = scope.launch(Dispatchers.Main) {
            // Usar YouTubeStreamResolver para obtener todas las URLs de una sola vez
            val streams = YouTubeStreamResolver.resolve(videoId)

            prepareByQuality(streams, preferredAudioUrl, quality, startPositionMs, autoPlay)
        }
    }

    // ─── API pública para cambio de calidad ──────────────────────────────────────

    /** Calidad de video actualmente seleccionada por el usuario. */
    private var currentQuality = "Auto"

    /**
     * Cambia la calidad del video conservando la posición actual de reproducción
     * y si se estaba reproduciendo.
     *
     * @param quality  "1080p", "720p" o "480p"; cualquier otro valor usa el stream progresivo por defecto.
     */
    fun changeQuality(quality: String) {
        // The quality is stored even before the resolve completes, so a later loadVideo without an
        // explicit quality reuses it.
        val vid = activeVideoId ?: return
        currentQuality = quality
        val currentPos = player.currentPosition.coerceAtLeast(0L)
        // Counting playWhenReady means a player that is still buffering toward playback resumes
        // playing after the switch.
        val wasPlaying = player.isPlaying || player.playWhenReady

        _state.update { it.copy(isBuffering = true) }

        loadJob?.cancel()
        loadJob = scope.launch(Dispatchers.Main) {
            val streams = YouTubeStreamResolver.resolve(vid)
            
            prepareByQuality(
                streams,
                activeAudioUrl ?: "",
                quality,
                currentPos,   // ← retoma desde el mismo segundo
                wasPlaying
            )
        }
    }

    private fun prepareByQuality(
        streams: ResolvedStreams,
        preferredAudioUrl: String,
        quality: String,
        startPositionMs: Long,
        autoPlay: Boolean
    ) {
        val audioUrl = if (preferredAudioUrl.startsWith("file://")) preferredAudioUrl else streams.audioUrl

        when (quality) {
            "1080p" -> {
                val directHd = streams.videoUrl1080p ?: streams.videoUrl720p // Fallback 720p si no hay 1080p
                if (directHd != null && audioUrl.startsWith("http")) {
                    // Solo si el audio es una URL remota
                    prepareDirectMergedUrls(directHd, audioUrl, startPositionMs, autoPlay)
                } else {
                    // Si no hay URL HD o el audio no es remoto, usamos 720p si trae su audio (itag 22)
                    val fallback = streams.videoUrl720p?.takeIf { it.contains("itag=22") } ?: streams.videoUrl
                    prepareDirectProgressiveStream(fallback, startPositionMs, autoPlay)
                }
            }
            "720p" -> {
                // A 720p URL containing "itag=22" is played on its own as a progressive stream.
                // Other 720p URLs are merged with remote audio, and without remote audio the
                // default stream is used.
                val directHd = streams.videoUrl720p
                // Si es un itag 22, sirve el audio junto (MP4 combinado normal, no requerimos MergingMediaSource)
                if (directHd != null && directHd.contains("itag=22")) {
                    prepareDirectProgressiveStream(directHd, startPositionMs, autoPlay)
                } else if (directHd != null && audioUrl.startsWith("http")) {
                    // Solo enviamos el directHd si el audio es una URL remota
                    prepareDirectMergedUrls(directHd, audioUrl, startPositionMs, autoPlay)
                } else {
                    prepareDirectProgressiveStream(streams.videoUrl, startPositionMs, autoPlay) // fallback
                }
            }
            "480p" -> {
                val directSd = streams.videoUrl480p
                // This is the same rule as in the 1080p and 720p branches: merging happens only
                // when both a 480p URL and remote audio exist.
                if (directSd != null && audioUrl.startsWith("http")) {
                    prepareDirectMergedUrls(directSd, audioUrl, startPositionMs, autoPlay)
                } else {
                    prepareDirectProgressiveStream(streams.videoUrl, startPositionMs, autoPlay)
                }
            }
            else -> {
                // Auto y demás calidades usan el stream progresivo por defecto.
                prepareDirectProgressiveStream(streams.videoUrl, startPositionMs, autoPlay)
            }
        }
    }

    /**
     * Both URLs go through the progressive factory, so the video and the audio load as two
     * separate progressive streams.
     */
    private fun prepareDirectMergedUrls(videoUrl: String, audioUrl: String, startPositionMs: Long, autoPlay: Boolean) {
        isUsingDash = false
        val vSrc = progressiveFactory.createMediaSource(mediaItemOf(videoUrl))
        val aSrc = progressiveFactory.createMediaSource(mediaItemOf(audioUrl))
        // The first flag aligns the period start times of both sources. The second clips the
        // merged duration to the shorter source.
        val merged = MergingMediaSource(true, true, vSrc, aSrc)
        player.setMediaSource(merged, startPositionMs.coerceAtLeast(0L))
        player.prepare()
        player.playWhenReady = autoPlay
    }





    // ─── Reproducción básica ──────────────────────────────────────────────────

    fun togglePlayPause() {
        // Playing from STATE_ENDED would not restart on its own, so the player rewinds to 0 first.
        if (player.isPlaying) { player.pause() }
        else {
            if (player.playbackState == Player.STATE_ENDED) player.seekTo(0L)
            player.play()
        }
    }

    fun play() {
        // En STATE_ENDED hay que volver al inicio antes de reproducir de nuevo
        if (player.playbackState == Player.STATE_ENDED) player.seekTo(0L)
        player.play()
    }
    fun pause() { player.pause() }

    /**
     * The state is updated immediately so the UI jumps to the target position without waiting for
     * the next poll.
     */
    fun seekTo(positionMs: Long) {
        val clamped = positionMs.coerceAtLeast(0L)
        player.seekTo(clamped)
        _state.update { it.copy(currentPositionMs = clamped) }
    }

    /**
     * Does nothing until a duration is known. For example, with durationMs 200000 and fraction
     * 0.25 it seeks to 50000, and a fraction of 1.5 is clamped to 1, seeking to 200000.
     */
    fun seekToFraction(fraction: Float) {
        val dur = _state.value.durationMs
        if (dur > 0L) seekTo((dur * fraction.coerceIn(0f, 1f)).toLong())
    }

    /**
     * This returns the larger of the player's position and the last position in state. Right after
     * a seek or load, that makes it report the requested position instead of an earlier one.
     */
    fun getCurrentPositionMs(): Long =
        player.currentPosition.coerceAtLeast(_state.value.currentPositionMs)

    /**
     * The pending resolve is cancelled and the tracker stopped first, and the video id is cleared
     * so a late error does not trigger a retry. The state is reset to its defaults.
     */
    fun stop() {
        loadJob?.cancel()
        stopProgressTracker()
        activeVideoId = null
        player.stop()
        player.clearMediaItems()
        _state.value = VideoPlayerUiState()
    }

    /**
     * Any earlier polling job is cancelled so only one loop ever updates the position.
     */
    private fun startProgressTracker() {
        progressJob?.cancel()
        progressJob = scope.launch {
            while (isActive) {
                val pos = player.currentPosition.coerceAtLeast(0L)
                val dur = player.duration.coerceAtLeast(0L)
                _state.update {
                    it.copy(currentPositionMs = pos, durationMs = if (dur > 0L) dur else it.durationMs)
                }
                // Polling every 250 ms gives about four position updates per second while playing.
                delay(250)
            }
        }
    }

    private fun stopProgressTracker() { progressJob?.cancel(); progressJob = null }

    /**
     * The scope is cancelled before the player is released, so no pending resolve or poll touches
     * a released player. The controller cannot be reused after this.
     */
    fun release() {
        stopProgressTracker()
        scope.cancel()
        player.release()
    }
}
