/*
 * Shows the controller's player inside an embedded PlayerView, with overlays drawn on top from
 * caller-supplied playback state. A tap on the container goes to onContainerTap when one is given.
 * Otherwise the tap toggles play/pause and sets a local feedback flag that briefly reveals the
 * play/pause icon. The AndroidView binds the controller's current player when it is created,
 * rebinds it on each recomposition if the controller now returns a different instance, and unbinds
 * it on release. While buffering, a spinner replaces the icon, and a landscape chip appears only
 * outside fullscreen and only when a toggle callback exists.
 */
package com.valbelor.player.ui.components

import android.view.LayoutInflater
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.ui.PlayerView
import com.valbelor.player.R
import com.valbelor.player.ui.theme.darkCard
import com.valbelor.player.ui.theme.primaryNeon
import com.valbelor.player.ui.util.tvFocusable
import kotlinx.coroutines.delay

/**
 * In-app video player that renders the player of [InAppVideoController] in a [PlayerView].
 */
@Composable
fun InAppVideoPlayer(
    controller       : InAppVideoController,
    isPlaying        : Boolean,
    isBuffering      : Boolean,
    isFullscreen     : Boolean = false,
    allowContainerTap: Boolean = true,
    onToggleFullscreen: (() -> Unit)? = null,
    onContainerTap   : (() -> Unit)? = null,
    modifier         : Modifier = Modifier
) {
    // Mostrar el ícono de play/pause sólo después de un toque real (no en el init)
    var showTapFeedback by remember { mutableStateOf(false) }
    // The effect is keyed on the flag, so setting it to true starts the timer. Setting it back to
    // false relaunches the effect, which then does nothing. A second tap while the flag is already
    // true leaves the key unchanged, so the icon still hides 650 ms after the first tap.
    LaunchedEffect(showTapFeedback) {
        if (showTapFeedback) { delay(650); showTapFeedback = false }
    }

    // The container is clickable unless both allowContainerTap is false and onContainerTap is
    // null, so a non-null onContainerTap keeps taps active even when allowContainerTap is false.
    Box(
        modifier = modifier
            .clip(if (isFullscreen) RectangleShape else RoundedCornerShape(20.dp))
            .background(if (isFullscreen) Color.Black else darkCard)
            .then(
                if (!allowContainerTap && onContainerTap == null) Modifier
                else Modifier.clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication        = null            // No ripple — feedback controlado manualmente
                ) {
                    // An external tap handler takes over completely: no play/pause toggle and no
                    // feedback icon.
                    if (onContainerTap != null) {
                        onContainerTap()
                    } else {
                        controller.togglePlayPause()
                        // Raising the flag keeps the icon visible while playing; it is cleared by
                        // the effect above.
                        showTapFeedback = true
                    }
                }
            ),
        contentAlignment = Alignment.Center
    ) {
        // ── PlayerView ───────────────────────────────────────────
        AndroidView(
            factory = { ctx ->
                (LayoutInflater.from(ctx).inflate(R.layout.in_app_video_player_view, null) as PlayerView).apply {
                    // The view is kept unfocusable so it never takes key focus away from the
                    // Compose focusables, such as the chip below.
                    isFocusable = false
                    isFocusableInTouchMode = false
                    setPlayer(controller.player)
                    // This sets the initial value only; the update block keeps keepScreenOn in
                    // step with isPlaying on later recompositions.
                    keepScreenOn = isPlaying
                }
            },
            modifier = Modifier.fillMaxSize(),
            onRelease = { playerView ->
                if (playerView.player === controller.player) playerView.player = null
            },
            update = { playerView ->
                if (playerView.player !== controller.player) playerView.player = controller.player
                playerView.keepScreenOn = isPlaying
            }
        )

        // ── Buffering spinner ────────────────────────────────────
        if (isBuffering) {
            // While buffering, the spinner replaces the play/pause overlay entirely.
            CircularProgressIndicator(
                modifier    = Modifier.size(44.dp),
                color       = primaryNeon,
                strokeWidth = 3.dp
            )
        } else if (onContainerTap == null) {
            // The icon stays visible whenever playback is paused, and appears only briefly after a
            // tap while playing. For example, a tap during playback shows Pause for up to 650 ms,
            // then fades out.
            AnimatedVisibility(
                visible = showTapFeedback || !isPlaying,
                enter = fadeIn(),
                exit = fadeOut()
            ) {
                Box(
                    modifier = Modifier
                        .size(56.dp)
                        .clip(CircleShape)
                        .background(Color.Black.copy(alpha = 0.55f))
                        .padding(12.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // The icon and its description reflect the current state: Pause while playing,
                    // PlayArrow while paused.
                    Icon(
                        imageVector = if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                        contentDescription = if (isPlaying) "Pausar video" else "Reproducir video",
                        modifier = Modifier.size(30.dp),
                        tint = Color.White
                    )
                }
            }
        }

        // The chip is omitted in fullscreen, and also whenever onToggleFullscreen is null.
        if (!isFullscreen) {
            onToggleFullscreen?.let { toggle ->
                Row(
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(10.dp)
                        .tvFocusable(Color.White, 1.08f, 14.dp, onClick = toggle)
                        .clip(RoundedCornerShape(14.dp))
                        .background(Color.Black.copy(alpha = 0.65f))
                        .padding(horizontal = 9.dp, vertical = 5.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The content description is passed positionally as the second argument,
                    // followed by the modifier and the tint.
                    Icon(Icons.Filled.Fullscreen, "Ver video en horizontal", Modifier.size(18.dp), Color.White)
                    Spacer(Modifier.width(4.dp))
                    Text("Horizontal", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}
