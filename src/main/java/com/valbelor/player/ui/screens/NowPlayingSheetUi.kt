/*
 * The full player: artwork or the in-app video, the track's actions, the progress slider, the
 * transport row and, over them, the "Mix" queue sheet. Every action is one of the small callback
 * classes of this package. Audio and video share one position: switching to video pauses the audio
 * and loads the video from the audio's position; switching back seeks the audio to where the video
 * was and resumes it. While the video is active, the view model's activeVideo* callbacks point at
 * it, so the hardware media keys reach the video.
 */
package com.valbelor.player.ui.screens

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.PlaylistAdd
import androidx.compose.material.icons.automirrored.filled.QueueMusic
import androidx.compose.material.icons.filled.Cast
import androidx.compose.material.icons.filled.CastConnected
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.DownloadDone
import androidx.compose.material.icons.filled.Downloading
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.FullscreenExit
import androidx.compose.material.icons.filled.HighQuality
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.OndemandVideo
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material.icons.filled.RepeatOne
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.media3.common.Player
import coil.compose.AsyncImage

import com.valbelor.player.data.model.Track
import com.valbelor.player.ui.components.AddToPlaylistDialog
import com.valbelor.player.ui.components.InAppVideoController
import com.valbelor.player.ui.components.InAppVideoPlayer
import com.valbelor.player.ui.components.PlayerProgressSlider
import com.valbelor.player.ui.components.TrackActionBottomSheet
import com.valbelor.player.ui.theme.accentPink
import com.valbelor.player.ui.theme.darkBackground
import com.valbelor.player.ui.theme.darkCard
import com.valbelor.player.ui.theme.darkSurface
import com.valbelor.player.ui.theme.primaryNeon
import com.valbelor.player.ui.theme.secondaryNeon
import com.valbelor.player.ui.theme.textMuted
import com.valbelor.player.ui.theme.textPrimary
import com.valbelor.player.ui.theme.textSecondary
import com.valbelor.player.ui.util.tvFocusable
import com.valbelor.player.ui.viewmodel.MusicViewModel

/** Calidades que ofrece el diálogo de video; InAppVideoController trata cualquier otra como "Auto". */
private val videoQualities = listOf("Auto", "1080p", "720p", "480p")

/**
 * Reproductor completo de la canción actual, con su video, la cola "Mix" y las acciones de la
 * canción. Se cierra con el botón, arrastrando hacia abajo o con Atrás.
 */
@Composable
fun NowPlayingSheet(viewModel: MusicViewModel, modifier: Modifier = Modifier) {
    // Used for the toasts, the video controller, finding the activity for fullscreen, and the
    // favorite and download actions.
    val context = LocalContext.current
    // Each flow is kept as a State, not unwrapped, so lambdas that read .value later get the value
    // current at the tap rather than at composition.
    val playerState = viewModel.playerState.collectAsState()
    val relatedTracks = viewModel.relatedTracks.collectAsState()
    val mixSeedTrack = viewModel.mixSeedTrack.collectAsState()
    val mixArtistName = viewModel.mixArtistName.collectAsState()
    val isLoadingRelated = viewModel.isLoadingRelated.collectAsState()
    val favoriteTracks = viewModel.favoriteTracks.collectAsState()
    val downloadedTracks = viewModel.downloadedTracks.collectAsState()
    val downloadProgress = viewModel.downloadProgress.collectAsState()
    val castState = viewModel.castState.collectAsState()

    // La cola abierta se guarda en el view model, así que sigue abierta al volver al reproductor.
    val isQueueExpanded = remember { mutableStateOf(viewModel.isQueueVisible.value) }
    // Not saved in the view model, so each new composition of the sheet starts on the artwork with
    // audio.
    val isVideoMode = remember { mutableStateOf(false) }
    // Posición desde la que se cargará el próximo video; un salto manual la vuelve a 0.
    val pendingVideoStartPosMs = remember { mutableLongStateOf(0L) }
    // Passed to every loadVideo call at 368 and changed only from the quality dialog below.
    val selectedVideoQuality = remember { mutableStateOf("Auto") }
    val showQualityDialog = remember { mutableStateOf(false) }
    // Set when the user leaves fullscreen while in landscape. While true, the landscape effect at
    // 396 does not force fullscreen again; returning to portrait clears it.
    val explicitPortraitExit = remember { mutableStateOf(false) }
    // Toggled by tapping the fullscreen video; it also decides which requester gets focus in the
    // effect at 458.
    val showHorizontalControls = remember { mutableStateOf(true) }
    // Has effect only together with isVideoMode (see 419); the fullscreen effect at 383 still sets
    // orientation and system bars from it alone.
    val isVideoFullscreen = remember { mutableStateOf(false) }
    // Only handed to the queue sheet content at 616.
    val selectedFilter = remember { mutableStateOf("Todas") }
    // A non-null track opens that sheet or dialog for it, and writing null closes it. The same
    // holds for the two states below.
    val trackForActionSheet = remember { mutableStateOf<Track?>(null) }
    val trackForPlaylistDialog = remember { mutableStateOf<Track?>(null) }
    val deleteTrackCandidate = remember { mutableStateOf<Track?>(null) }
    // Focus targets for the fullscreen layout: the play button when the controls show, and a 1 dp
    // anchor when they are hidden.
    val fullscreenPlayFocus = remember { FocusRequester() }
    val hiddenHudAnchorFocus = remember { FocusRequester() }

    // Also runs on first composition, writing the restored value back. After that, each open or
    // close of the queue is stored.
    LaunchedEffect(isQueueExpanded.value) { viewModel.setQueueVisible(isQueueExpanded.value) }

    // Sin video disponible se vuelve al audio de la canción.
    val onVideoUnavailable: () -> Unit = {
        isVideoMode.value = false
        isVideoFullscreen.value = false
        Toast.makeText(context, "Video no disponible, se reproduce el audio", Toast.LENGTH_SHORT).show()
        viewModel.resumeAudio()
    }
    // Al terminar un video sigue la próxima canción, también en video (el audio queda en pausa).
    val videoController = remember {
        // Created once per composition lifetime with no keys, so its callbacks are the lambdas
        // captured on the first composition. They only touch remembered State, the view model and
        // context.
        InAppVideoController(context, onVideoEnded = { viewModel.skipNext(false) }, onVideoUnavailable = onVideoUnavailable)
    }
    // Video position, duration, play and buffering flags, and the loaded video id all come from
    // this state.
    val videoState = videoController.state.collectAsState()
    // Read once per composition. Its id keys the load effect at 362, so a track change in video
    // mode reloads the video.
    val currentTrack = playerState.value.currentTrack

    // The track is checked for a video id first, so a track without one never enters video mode.
    val switchToVideo: () -> Unit = {
        if (playerState.value.currentTrack?.getYoutubeVideoId() == null) {
            Toast.makeText(context, "Esta canción no tiene video", Toast.LENGTH_SHORT).show()
        } else {
            // Capture the audio position before pausing, e.g. audio at 83000 ms makes the video
            // start at 83 s.
            pendingVideoStartPosMs.longValue = playerState.value.positionMs
            viewModel.pauseAudio()
            // Flipping the mode restarts the load effect at 362, which reads the pending position
            // set just above.
            isVideoMode.value = true
        }
    }
    // The video position is read before stop() so the audio resumes where the video was, e.g.
    // 95000 ms seeks the audio to 1:35 before resuming.
    val switchToAudio: () -> Unit = {
        val positionMs = videoController.getCurrentPositionMs()
        videoController.stop()
        isVideoMode.value = false
        isVideoFullscreen.value = false
        viewModel.seekToPosition(positionMs)
        viewModel.resumeAudio()
    }

    // En modo video, cada canción nueva carga su video desde la marca pendiente.
    LaunchedEffect(currentTrack?.id, isVideoMode.value) {
        // Without a current track there is nothing to load.
        val track = currentTrack ?: return@LaunchedEffect
        // In audio mode the effect does nothing; it runs again when isVideoMode turns true.
        if (!isVideoMode.value) return@LaunchedEffect
        val videoId = track.getYoutubeVideoId()
        // A new track without a video drops out of video mode: the old video stops and
        // onVideoUnavailable resumes audio and shows the toast.
        if (videoId == null) { videoController.stop(); onVideoUnavailable(); return@LaunchedEffect }
        // Skips loading when the controller already reports this video id, so the same video is
        // not restarted from the pending mark.
        if (videoState.value.videoId == videoId) return@LaunchedEffect
        videoController.loadVideo(videoId, viewModel.getPreparedAudioUrl(track), pendingVideoStartPosMs.longValue, true, selectedVideoQuality.value)
        // Reset after use, so later tracks start at 0 unless switchToVideo or a skip action sets
        // the mark again. For example, entering video at 83 s loads at 83 s, and the track after
        // onVideoEnded loads at 0.
        pendingVideoStartPosMs.longValue = 0L
    }

    // Las teclas multimedia de MainActivity van al video mientras está activo.
    DisposableEffect(isVideoMode.value) {
        // While in video mode, the view model holds callbacks bound to this controller. Outside
        // video mode they are not set here.
        if (isVideoMode.value) {
            viewModel.activeVideoTogglePlayPause = TogglePlayPauseAction(videoController)
            viewModel.activeVideoIsPlaying = IsPlayingProvider(videoController)
        }
        // The returned object's onDispose runs when isVideoMode changes or the sheet leaves
        // composition, before the effect runs again with the new value.
        ActiveVideoDisposable(viewModel)
    }
    // The controller never changes, so this is set up once and disposed only when the sheet leaves
    // composition.
    DisposableEffect(videoController) { VideoScreenDisposable(context, videoController) }

    // Pantalla completa: horizontal y sin barras del sistema; al salir se restauran.
    LaunchedEffect(isVideoFullscreen.value) {
        // Without an activity, orientation and system bars stay as they are.
        val activity = context.findActivity() ?: return@LaunchedEffect
        val bars = WindowCompat.getInsetsController(activity.window, activity.window.decorView)
        // Fullscreen locks to either landscape side by the sensor and hides both status and
        // navigation bars.
        if (isVideoFullscreen.value) {
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            bars.hide(WindowInsetsCompat.Type.systemBars())
        } else {
            // Leaving fullscreen gives orientation back to the system and shows the bars again.
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            bars.show(WindowInsetsCompat.Type.systemBars())
        }
    }
    // Girar a horizontal con un video abre la pantalla completa, salvo que el usuario haya salido de ella.
    val isLandscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
    // Keyed on both values, so entering video mode while already in landscape also opens
    // fullscreen.
    LaunchedEffect(isLandscape, isVideoMode.value) {
        // For example, in landscape video the user exits fullscreen and the flag blocks re-entry.
        // Rotating to portrait clears it, so the next turn to landscape opens fullscreen again.
        if (!isLandscape) explicitPortraitExit.value = false
        else if (isVideoMode.value && !explicitPortraitExit.value) isVideoFullscreen.value = true
    }
    // Used by the back key and the exit button. Both mark the exit as explicit, so the landscape
    // effect does not reopen fullscreen.
    val exitFullscreen: () -> Unit = {
        explicitPortraitExit.value = true
        isVideoFullscreen.value = false
    }

    // Back handling is checked in this order: fullscreen first, then an open queue, and only then
    // closing the player.
    BackHandler {
        when {
            isVideoFullscreen.value -> exitFullscreen()
            // Builds the collapse action for this state and calls it at once.
            isQueueExpanded.value -> collapseQueueAction(isQueueExpanded)()
            else -> CloseFullPlayerAction(viewModel)()
        }
    }

    // The effects and back handler above are declared before this return, so they stay in place
    // while no track is playing; only the layout is skipped.
    val track = currentTrack ?: return
    // The play and pause icon follows whichever player is active.
    val isPlaying = if (isVideoMode.value) videoState.value.isPlaying else playerState.value.isPlaying
    // The actions get the State objects rather than their values, so a tap reads the mode and
    // position in force at that moment.
    val onPlayPause = TogglePlayPauseAction(videoController, viewModel, isVideoMode)
    val onPrevious = SkipPreviousAction(videoController, viewModel, isVideoMode, videoState, pendingVideoStartPosMs)
    val onNext = SkipNextAction(viewModel, pendingVideoStartPosMs, isVideoMode)

    // Fullscreen video replaces the whole sheet, not just the artwork area.
    if (isVideoMode.value && isVideoFullscreen.value) {
        // A black background fills any letterboxing around the video.
        Box(modifier.fillMaxSize().background(Color.Black)) {
            InAppVideoPlayer(
                controller = videoController,
                isPlaying = videoState.value.isPlaying,
                isBuffering = videoState.value.isBuffering,
                isFullscreen = true,
                onContainerTap = { showHorizontalControls.value = !showHorizontalControls.value },
                modifier = Modifier.fillMaxSize()
            )
            // Ancla invisible: con los controles ocultos recibe el foco del control remoto y los muestra.
            Box(
                Modifier.size(1.dp).focusRequester(hiddenHudAnchorFocus)
                    .tvFocusable(Color.Transparent, 1f, 0.dp) { showHorizontalControls.value = true }
            )
            // The control bar is drawn only while the controls are shown; a tap on the video
            // toggles it.
            if (showHorizontalControls.value) {
                Row(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .background(Color.Black.copy(alpha = 0.55f))
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    IconButton(onClick = onPrevious) { Icon(Icons.Filled.SkipPrevious, "Anterior", tint = Color.White) }
                    // This button is the focus target when the controls appear, so the remote
                    // lands on play and pause.
                    IconButton(onClick = onPlayPause, modifier = Modifier.focusRequester(fullscreenPlayFocus)) {
                        Icon(if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow, if (isPlaying) "Pausar" else "Reproducir", tint = Color.White)
                    }
                    IconButton(onClick = onNext) { Icon(Icons.Filled.SkipNext, "Siguiente", tint = Color.White) }
                    // The time label takes the free width between the transport buttons and the
                    // exit button.
                    Text(
                        "${formatTimeMs(videoState.value.currentPositionMs)} / ${formatTimeMs(videoState.value.durationMs)}",
                        modifier = Modifier.weight(1f).padding(horizontal = 8.dp),
                        color = Color.White,
                        fontSize = 13.sp
                    )
                    IconButton(onClick = exitFullscreen) { Icon(Icons.Filled.FullscreenExit, "Salir de pantalla completa", tint = Color.White) }
                }
            }
        }
        // The effect lives only in the fullscreen branch and reruns each time the controls are
        // shown or hidden. Choosing between the two requesters is left to requestFocusAfterDelay.
        LaunchedEffect(showHorizontalControls.value) {
            requestFocusAfterDelay(showHorizontalControls.value, fullscreenPlayFocus, hiddenHudAnchorFocus, isVideoFullscreen)
        }
        // Returning here also skips the quality, delete, option and playlist dialogs below while
        // in fullscreen.
        return
    }

    // Membership is matched by id with a linear scan of each list on every composition.
    val isFavorite = favoriteTracks.value.any { it.id == track.id }
    val isDownloaded = downloadedTracks.value.any { it.id == track.id }
    // A track counts as downloading while it has an entry in the progress map, whatever the value.
    val isDownloading = downloadProgress.value.containsKey(track.id)
    // En video, la barra muestra y mueve la posición del video.
    val sliderState = if (!isVideoMode.value) playerState.value
        else playerState.value.copy(positionMs = videoState.value.currentPositionMs, durationMs = videoState.value.durationMs)
    // Read once here for both the repeat icon and its tint.
    val repeatMode = playerState.value.repeatMode

    // Drag detection covers the whole sheet; detectNowPlayingDrag gets the view model and the
    // queue flag.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(darkBackground)
            .pointerInput(Unit) { detectNowPlayingDrag(viewModel, isQueueExpanded) }
    ) {
        Column(
            modifier = Modifier.fillMaxSize().statusBarsPadding().padding(horizontal = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Header row: close on the left, a centered label that takes the free width, and cast
            // on the right.
            Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = CloseFullPlayerAction(viewModel)) {
                    Icon(Icons.Filled.KeyboardArrowDown, "Cerrar", Modifier.size(32.dp), textPrimary)
                }
                Text(
                    "Reproduciendo",
                    modifier = Modifier.weight(1f),
                    color = textSecondary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center
                )
                // The cast icon shows as connected for either a connected TV or an active web
                // cast.
                IconButton(onClick = OpenCastSheetAction(viewModel)) {
                    val casting = castState.value.connectedTv != null || castState.value.isWebCastActive
                    Icon(if (casting) Icons.Filled.CastConnected else Icons.Filled.Cast, "Transmitir", tint = secondaryNeon)
                }
            }
            Spacer(Modifier.height(12.dp))

            // La carátula o el video ocupan el alto que dejan libre los controles.
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                // The portrait video keeps a 16:9 box whatever height is free; its fullscreen
                // button gets the three states that control fullscreen.
                if (isVideoMode.value) {
                    InAppVideoPlayer(
                        controller = videoController,
                        isPlaying = videoState.value.isPlaying,
                        isBuffering = videoState.value.isBuffering,
                        onToggleFullscreen = ExitPortraitAction(explicitPortraitExit, showHorizontalControls, isVideoFullscreen),
                        modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f)
                    )
                } else {
                    // The artwork is cropped to a square with rounded corners, with the card color
                    // showing until it loads.
                    AsyncImage(
                        model = track.artworkUrl,
                        contentDescription = null,
                        modifier = Modifier.aspectRatio(1f).clip(RoundedCornerShape(20.dp)).background(darkCard),
                        contentScale = ContentScale.Crop
                    )
                }
            }

            Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), horizontalArrangement = Arrangement.Center) {
                // One button toggles both ways. The toggle gets both switch lambdas and the mode
                // state, and reads the mode when tapped.
                TextButton(onClick = ToggleVideoModeAction(SwitchToAudioAction(switchToAudio), SwitchToVideoAction(switchToVideo), isVideoMode)) {
                    Icon(if (isVideoMode.value) Icons.Filled.MusicNote else Icons.Filled.OndemandVideo, null, tint = secondaryNeon)
                    Spacer(Modifier.width(6.dp))
                    Text(if (isVideoMode.value) "Solo audio" else "Ver video", color = textPrimary)
                }
                // The quality choice is shown only in video mode; in audio mode it is kept but not
                // drawn.
                if (isVideoMode.value) {
                    TextButton(onClick = ShowQualityDialogAction(showQualityDialog)) {
                        Icon(Icons.Filled.HighQuality, null, tint = secondaryNeon)
                        Spacer(Modifier.width(6.dp))
                        Text("Calidad: ${selectedVideoQuality.value}", color = textPrimary)
                    }
                }
            }

            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // The titles take the row width left by the favorite button and are cut to one
                // line with an ellipsis.
                Column(Modifier.weight(1f)) {
                    Text(track.title, color = textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(track.artist, color = textSecondary, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                // The favorite action is bound to the current track captured at this composition.
                IconButton(onClick = ToggleFavoriteAction(viewModel, track, context)) {
                    Icon(
                        if (isFavorite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                        if (isFavorite) "Quitar de Me gusta" else "Añadir a Me gusta",
                        tint = if (isFavorite) accentPink else textSecondary
                    )
                }
            }

            // The slider reads the swapped state built above in video mode. The seek action gets
            // the mode state to choose at the moment of seeking.
            PlayerProgressSlider(sliderState, onSeekToFraction = VideoSeekAction(videoController, viewModel, isVideoMode))

            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Shuffle has no icon of its own for the enabled state; only the tint changes.
                IconButton(onClick = ToggleShuffleAction(viewModel)) {
                    Icon(Icons.Filled.Shuffle, "Aleatorio", tint = if (playerState.value.shuffleEnabled) primaryNeon else textSecondary)
                }
                IconButton(onClick = onPrevious) { Icon(Icons.Filled.SkipPrevious, "Anterior", Modifier.size(36.dp), textPrimary) }
                // The main play button is a clickable circle, not an IconButton, so it can be 68
                // dp across.
                Box(
                    Modifier.size(68.dp).clip(CircleShape).background(primaryNeon).clickable(onClick = onPlayPause),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow, if (isPlaying) "Pausar" else "Reproducir", Modifier.size(38.dp), Color.White)
                }
                IconButton(onClick = onNext) { Icon(Icons.Filled.SkipNext, "Siguiente", Modifier.size(36.dp), textPrimary) }
                // REPEAT_MODE_ONE shows the single-repeat icon. ALL and ONE are both tinted as
                // active, and OFF is muted.
                IconButton(onClick = ToggleRepeatAction(viewModel)) {
                    Icon(
                        if (repeatMode == Player.REPEAT_MODE_ONE) Icons.Filled.RepeatOne else Icons.Filled.Repeat,
                        "Repetir",
                        tint = if (repeatMode != Player.REPEAT_MODE_OFF) primaryNeon else textSecondary
                    )
                }
            }

            Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.SpaceEvenly) {
                // The action gets the flags computed this composition. Whether a tap deletes
                // through deleteTrackCandidate or downloads is decided from them.
                IconButton(onClick = DownloadOrDeleteAction(isDownloaded, track, isDownloading, viewModel, context, deleteTrackCandidate)) {
                    // Downloaded is checked before downloading, so a track that is both shows as
                    // done.
                    when {
                        isDownloaded -> Icon(Icons.Filled.DownloadDone, "Eliminar descarga", tint = primaryNeon)
                        isDownloading -> Icon(Icons.Filled.Downloading, "Descargando...", tint = primaryNeon)
                        else -> Icon(Icons.Filled.Download, "Descargar", tint = textSecondary)
                    }
                }
                // Opening the dialog only stores the track; the dialog at 667 is drawn while it is
                // non-null.
                IconButton(onClick = OpenPlaylistDialogAction(track, trackForPlaylistDialog)) {
                    Icon(Icons.AutoMirrored.Filled.PlaylistAdd, "Agregar a playlist", tint = textSecondary)
                }
                // Does the same as tapping or dragging the hint strip below.
                IconButton(onClick = ExpandQueueAction(isQueueExpanded)) {
                    Icon(Icons.AutoMirrored.Filled.QueueMusic, "Ver cola", tint = textSecondary)
                }
            }

            // Deslizar hacia arriba (o tocar) aquí abre la cola del mix.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .pointerInput(Unit) { detectQueueDrag(viewModel, isQueueExpanded) }
                    .clickable(onClick = ExpandQueueAction(isQueueExpanded))
                    .padding(vertical = 10.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The hint strip has its own drag detector as well as the sheet-wide one at 472.
                Icon(Icons.Filled.KeyboardArrowUp, null, tint = textMuted)
                Text("Desliza para ver el mix", color = textMuted, fontSize = 12.sp)
            }
        }

        // The scrim content is built for the queue state and then invoked with this
        // AnimatedVisibility scope as its receiver.
        AnimatedVisibility(visible = isQueueExpanded.value, enter = fadeIn(), exit = fadeOut()) {
            QueueScrimContent(isQueueExpanded)(this)
        }
        // The sheet slides, while the scrim above only fades. slideInVertically and
        // slideOutVertically pass the sheet's full height to these offset functions.
        AnimatedVisibility(
            visible = isQueueExpanded.value,
            modifier = Modifier.align(Alignment.BottomCenter),
            enter = slideInVertically(initialOffsetY = intIdentity),
            exit = slideOutVertically(targetOffsetY = IntIdentityLambda)
        ) {
            // State objects are passed unread, so the queue content recomposes by itself as they
            // change.
            NowPlayingSheetAnimatedContent(
                track, mixSeedTrack, mixArtistName, relatedTracks, playerState, selectedFilter, isQueueExpanded,
                isLoadingRelated, isVideoMode, videoState, favoriteTracks, downloadedTracks, downloadProgress, viewModel,
                pendingVideoStartPosMs, trackForActionSheet
            )
        }
    }

    // The dialog is drawn only outside fullscreen, because the fullscreen branch returns at 461.
    if (showQualityDialog.value) {
        AlertDialog(
            onDismissRequest = CloseQualityDialogAction(showQualityDialog),
            containerColor = darkSurface,
            title = { Text("Calidad de video", color = textPrimary) },
            text = {
                Column {
                    // One row per entry of videoQualities, in list order.
                    videoQualities.forEach { value ->
                        Row(
                            Modifier.fillMaxWidth()
                                .clickable(onClick = QualitySelectAction(value, videoController, selectedVideoQuality, showQualityDialog))
                                .padding(vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The radio has no click handler of its own; the row's click at 634
                            // picks the quality.
                            RadioButton(selected = selectedVideoQuality.value == value, onClick = null, colors = RadioButtonDefaults.colors(selectedColor = primaryNeon))
                            Spacer(Modifier.width(10.dp))
                            Text(value, color = textPrimary)
                        }
                    }
                }
            },
            confirmButton = { TextButton(onClick = CloseQualityDialogAction(showQualityDialog)) { Text("Cerrar") } }
        )
    }

    // Drawn every composition; it reads deleteTrackCandidate to decide whether to show.
    DeleteDownloadDialog(viewModel, deleteTrackCandidate)

    // Opciones de una fila de la cola
    trackForActionSheet.value?.let { option ->
        val optionDownloaded = downloadedTracks.value.any { it.id == option.id }
        // These flags belong to the queue row's track, not the current track, so the sheet can
        // show a different state from the main buttons.
        val optionDownloading = downloadProgress.value.containsKey(option.id)
        // Its favorite, download and playlist actions are the same classes as the main buttons,
        // bound to this row's track.
        TrackActionBottomSheet(
            track = option,
            isFavorite = favoriteTracks.value.any { it.id == option.id },
            isDownloaded = optionDownloaded,
            isDownloading = optionDownloading,
            onDismiss = { trackForActionSheet.writeActionSheetTrack(null) },
            onToggleFavorite = ToggleFavoriteAction(viewModel, option, context),
            onDownload = DownloadOrDeleteAction(optionDownloaded, option, optionDownloading, viewModel, context, deleteTrackCandidate),
            onAddToPlaylist = OpenPlaylistDialogAction(option, trackForPlaylistDialog)
        )
    }

    // Shown for whichever track was stored last, from either the main button or a queue row's
    // sheet.
    trackForPlaylistDialog.value?.let { toAdd ->
        AddToPlaylistDialog(toAdd, viewModel, onDismiss = { trackForPlaylistDialog.writePlaylistDialogTrack(null) })
    }
}
