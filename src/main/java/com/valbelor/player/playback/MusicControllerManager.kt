/*
 * Connects asynchronously to the media session of MusicPlaybackService and mirrors the player's
 * state into one StateFlow that callers collect. When the controller future completes, a
 * Player.Listener is attached and an initial snapshot is copied. After that, the listener pushes
 * track, playing, buffering, shuffle and repeat changes into the flow, and a coroutine polls
 * position and duration while playback runs. Public commands drive the controller, and some also
 * update the flow at once instead of waiting for a callback. Until the connection succeeds, every
 * command returns without effect, and the class keeps its own currentPlaylist in step with the
 * controller's queue.
 */
package com.valbelor.player.playback

import android.content.ComponentName
import android.content.Context
import androidx.core.content.ContextCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.valbelor.player.data.model.Track
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Starts connecting during construction, so the controller is usually still null for a short time
 * after the object exists.
 */
class MusicControllerManager(private val context: Context) {
    /**
     * Stays null until the future yields a controller, and stays null for good if that fails;
     * every command checks it before acting.
     */
    private var mediaController: MediaController? = null
    /**
     * The Main dispatcher runs the polling loop and the delayed error check on the main thread,
     * where the listener callbacks also arrive through the main executor.
     */
    private val scope = CoroutineScope(Dispatchers.Main + Job())
    
    /**
     * Every write goes through update, which applies a copy of the current value, so concurrent
     * writers don't lose each other's fields.
     */
    private val _playerState = MutableStateFlow(MusicPlayerState())
    val playerState: StateFlow<MusicPlayerState> = _playerState.asStateFlow()

    /**
     * Holds the one running poll loop, or null when playback is not active.
     */
    private var progressJob: Job? = null

    init {
        initializeController()
    }

    /**
     * The listener runs on the main executor. Any exception from get() is printed and leaves
     * mediaController null.
     */
    private fun initializeController() {
        val sessionToken = SessionToken(
            context,
            ComponentName(context, MusicPlaybackService::class.java)
        )
        val controllerFuture = MediaController.Builder(context, sessionToken).buildAsync()
        controllerFuture.addListener(
            {
                try {
                    mediaController = controllerFuture.get()
                    // The listener is attached before the snapshot is taken, so a change that
                    // happens after attaching is still delivered as a callback.
                    setupPlayerListener(mediaController!!)
                    // Sync initial state from the connected controller
                    syncPlayerState(mediaController!!)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            },
            ContextCompat.getMainExecutor(context)
        )
    }

    private fun setupPlayerListener(controller: MediaController) {
        controller.addListener(object : Player.Listener {
            // A null item, such as an emptied queue, clears currentTrack. The position resets
            // because the poll loop may not run again until playback starts.
            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                val track = mediaItem?.let { Track.fromMediaItem(it) }
                _playerState.update {
                    it.copy(
                        currentTrack = track,
                        positionMs = 0L // Reset position on track transition
                    )
                }
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                _playerState.update { it.copy(isPlaying = isPlaying) }
                // Polling follows isPlaying, so the loop runs only while the position actually
                // advances.
                if (isPlaying) {
                    startProgressTracker()
                } else {
                    stopProgressTracker()
                }
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                val isBuffering = playbackState == Player.STATE_BUFFERING
                // An unknown duration is negative, so coercing it gives 0. A 0 then keeps the
                // earlier durationMs, which stops the shown length from dropping to zero while the
                // next item buffers.
                val duration = controller.duration.coerceAtLeast(0L)
                _playerState.update {
                    it.copy(
                        isBuffering = isBuffering,
                        durationMs = if (duration > 0) duration else it.durationMs
                    )
                }
            }

            override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {
                _playerState.update { it.copy(shuffleEnabled = shuffleModeEnabled) }
            }

            override fun onRepeatModeChanged(repeatMode: Int) {
                _playerState.update { it.copy(repeatMode = repeatMode) }
            }

            override fun onPlayerError(error: PlaybackException) {
                error.printStackTrace()
                // After a delay, reset playing state unless playback has recovered
                scope.launch {
                    kotlinx.coroutines.delay(1500)
                    if (mediaController?.isPlaying != true && mediaController?.playbackState != Player.STATE_BUFFERING) {
                        _playerState.update {
                            it.copy(
                                isPlaying = false,
                                isBuffering = false
                            )
                        }
                    }
                }
            }
        })
    }

    /**
     * Copies the whole state once after connecting, for example when the service was already
     * playing. The tracker is started here because no isPlaying change fires for playback that was
     * already in progress.
     */
    private fun syncPlayerState(controller: MediaController) {
        val currentItem = controller.currentMediaItem
        val track = currentItem?.let { Track.fromMediaItem(it) }
        val duration = controller.duration.coerceAtLeast(0L)
        
        _playerState.update { state ->
            state.copy(
                currentTrack = track,
                isPlaying = controller.isPlaying,
                positionMs = controller.currentPosition.coerceAtLeast(0L),
                durationMs = duration,
                shuffleEnabled = controller.shuffleModeEnabled,
                repeatMode = controller.repeatMode
            )
        }

        if (controller.isPlaying) {
            startProgressTracker()
        }
    }

    private fun startProgressTracker() {
        // Cancelling the previous job first means that repeated starts never leave two loops
        // writing the position.
        progressJob?.cancel()
        progressJob = scope.launch {
            while (isActive) {
                // Each pass, about every 400 ms, writes the position and keeps the earlier
                // duration when the current one is unknown.
                mediaController?.let { controller ->
                    val currentPos = controller.currentPosition.coerceAtLeast(0L)
                    val totalDur = controller.duration.coerceAtLeast(0L)
                    _playerState.update {
                        it.copy(
                            positionMs = currentPos,
                            durationMs = if (totalDur > 0) totalDur else it.durationMs
                        )
                    }
                }
                kotlinx.coroutines.delay(400)
            }
        }
    }

    private fun stopProgressTracker() {
        progressJob?.cancel()
        progressJob = null
    }

    /**
     * Changes only the local flow, not the controller's media items. It matches by id in both
     * currentTrack and currentPlaylist, and an id that is not found leaves the state as it was.
     */
    fun updateCurrentTrackFavorite(trackId: String, isFavorite: Boolean) {
        _playerState.update { state ->
            val updatedTrack = state.currentTrack?.let {
                if (it.id == trackId) it.copy(isFavorite = isFavorite) else it
            }
            val updatedPlaylist = state.currentPlaylist.map {
                if (it.id == trackId) it.copy(isFavorite = isFavorite) else it
            }
            state.copy(
                currentTrack = updatedTrack,
                currentPlaylist = updatedPlaylist
            )
        }
    }

    fun playTrack(track: Track, playlist: List<Track> = listOf(track), autoPlay: Boolean = true) {
        val controller = mediaController ?: return
        try {
            // An empty list falls back to the single track. indexOfFirst returns -1 when the track
            // is missing, and coercing it gives 0. For example, a track B in [A, B, C] gives index
            // 1, while a track D that is absent from the list gives 0.
            val safePlaylist = if (playlist.isEmpty()) listOf(track) else playlist
            val mediaItems = safePlaylist.map { it.toMediaItem() }
            val startIndex = safePlaylist.indexOfFirst { it.id == track.id }.coerceAtLeast(0)
            
            // The flow is set before the controller acts. isBuffering mirrors autoPlay so a
            // loading indicator shows until onPlaybackStateChanged reports the real state.
            _playerState.update {
                it.copy(
                    currentTrack = track,
                    isBuffering = autoPlay,
                    positionMs = 0L,
                    currentPlaylist = safePlaylist
                )
            }
            
            // Set media items to the controller
            controller.setMediaItems(mediaItems, startIndex, 0L)
            controller.prepare()
            if (autoPlay) {
                controller.play()
            } else {
                // Ensure paused state if autoPlay is false
                controller.playWhenReady = false
                controller.pause()
            }
        } catch (e: Exception) {
            android.util.Log.e("MusicControllerManager", "Error in playTrack: ${e.message}", e)
        }
    }

    /**
     * Does nothing unless the controller's current item still has the expected id, which drops a
     * queue built for a track that has already changed.
     */
    fun replaceUpcomingQueue(expectedCurrentTrackId: String, upcomingTracks: List<Track>) {
        val controller = mediaController ?: return
        val currentItem = controller.currentMediaItem ?: return
        if (currentItem.mediaId != expectedCurrentTrackId) return

        val currentIndex = controller.currentMediaItemIndex.coerceAtLeast(0)
        // Removes every item after the current one. With 5 items at index 1, items 2 to 4 are
        // removed.
        if (controller.mediaItemCount > currentIndex + 1) {
            controller.removeMediaItems(currentIndex + 1, controller.mediaItemCount)
        }

        // Rebuilds the local list up to the current item, assuming its indices line up with the
        // controller's queue. For example, with currentPlaylist [A, B, C, D] at index 1 the base
        // is [A, B]. Otherwise it falls back to the current track, or to a track rebuilt from the
        // controller's item.
        val baseTracks = when {
            _playerState.value.currentPlaylist.isNotEmpty() &&
                currentIndex < _playerState.value.currentPlaylist.size -> {
                _playerState.value.currentPlaylist.take(currentIndex + 1)
            }
            _playerState.value.currentTrack != null -> {
                listOf(_playerState.value.currentTrack!!)
            }
            else -> listOf(Track.fromMediaItem(currentItem))
        }

        val existingIds = baseTracks.map { it.id }.toSet()
        // Tracks whose ids are already in the base are dropped from both the controller and the
        // local list, so the two stay the same length.
        val filteredUpcoming = upcomingTracks.filter { it.id !in existingIds }
        if (filteredUpcoming.isNotEmpty()) {
            controller.addMediaItems(
                currentIndex + 1,
                filteredUpcoming.map { it.toMediaItem() }
            )
        }

        _playerState.update {
            it.copy(currentPlaylist = baseTracks + filteredUpcoming)
        }
    }

    fun appendUpcomingQueue(newTracks: List<Track>) {
        val controller = mediaController ?: return
        // Filters against the whole local playlist and appends at the end of the controller's
        // queue. Empty input, or input made only of duplicates, changes nothing.
        if (newTracks.isEmpty()) return

        val currentTracks = _playerState.value.currentPlaylist
        val existingIds = currentTracks.map { it.id }.toSet()
        val filtered = newTracks.filter { it.id !in existingIds }
        if (filtered.isEmpty()) return

        controller.addMediaItems(
            controller.mediaItemCount,
            filtered.map { it.toMediaItem() }
        )

        _playerState.update {
            it.copy(currentPlaylist = it.currentPlaylist + filtered)
        }
    }

    fun play() {
        val controller = mediaController ?: return
        // After the queue has ended, playback restarts at item 0, position 0, because play alone
        // would not move an ended player.
        if (controller.playbackState == Player.STATE_ENDED) {
            controller.seekTo(0, 0L)
        }
        controller.play()
    }

    fun pause() {
        val controller = mediaController ?: return
        controller.playWhenReady = false
        controller.pause()
    }

    fun togglePlayPause() {
        val controller = mediaController ?: return
        if (controller.isPlaying) {
            controller.pause()
        } else {
            // Applies the same restart from the first item as play when the queue has ended.
            if (controller.playbackState == Player.STATE_ENDED) {
                controller.seekTo(0, 0L)
            }
            controller.play()
        }
    }

    fun seekTo(positionMs: Long) {
        val controller = mediaController ?: return
        controller.seekTo(positionMs)
        // Sets the position locally right away so a slider does not jump back before the next
        // poll.
        _playerState.update { it.copy(positionMs = positionMs) }
    }

    fun seekToFraction(fraction: Float) {
        val duration = _playerState.value.durationMs
        if (duration > 0) {
            // Scales the last known duration, without clamping the fraction. For example, 200000
            // ms × 0.25 seeks to 50000 ms. A duration of 0 ignores the call.
            seekTo((duration * fraction).toLong())
        }
    }

    fun hasNextMediaItem(): Boolean {
        return mediaController?.hasNextMediaItem() == true
    }

    fun skipToNext(autoPlay: Boolean = true) {
        val controller = mediaController ?: return
        // At the last item this does nothing, including the pause when autoPlay is false.
        if (controller.hasNextMediaItem()) {
            controller.seekToNextMediaItem()
            if (autoPlay) {
                controller.play()
            } else {
                // Keep playback paused on the next item
                controller.playWhenReady = false
                controller.pause()
            }
        }
    }

    fun skipToPrevious() {
        val controller = mediaController ?: return
        // On the first item, it rewinds the current item to 0 instead.
        if (controller.hasPreviousMediaItem()) {
            controller.seekToPreviousMediaItem()
        } else {
            controller.seekTo(0)
        }
    }

    fun toggleShuffle() {
        val controller = mediaController ?: return
        val enabled = !controller.shuffleModeEnabled
        controller.shuffleModeEnabled = enabled
        // Writes the new value at once. The listener callback later writes the same value again.
        _playerState.update { it.copy(shuffleEnabled = enabled) }
    }

    fun toggleRepeat() {
        val controller = mediaController ?: return
        // Cycles OFF -> ALL -> ONE -> OFF
        val nextMode = when (controller.repeatMode) {
            Player.REPEAT_MODE_OFF -> Player.REPEAT_MODE_ALL
            Player.REPEAT_MODE_ALL -> Player.REPEAT_MODE_ONE
            Player.REPEAT_MODE_ONE -> Player.REPEAT_MODE_OFF
            else -> Player.REPEAT_MODE_OFF
        }
        controller.repeatMode = nextMode
        _playerState.update { it.copy(repeatMode = nextMode) }
    }
}
