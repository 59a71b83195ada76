/*
 * Renders a seekable playback progress bar with elapsed and total time labels beneath it. While
 * the user drags, the slider shows a locally held fraction instead of the player's progress. It
 * reports a seek only when the drag ends, so incoming progress updates do not pull the thumb away
 * mid-gesture. Left and right key presses on the focused slider seek at once by a fixed step from
 * the currently displayed fraction. Seeks leave through onSeekToFraction, and the shown progress
 * comes back through playerState.
 */
package com.valbelor.player.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.key
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.valbelor.player.playback.MusicPlayerState
import com.valbelor.player.ui.theme.darkCardElevated
import com.valbelor.player.ui.theme.primaryNeon
import com.valbelor.player.ui.theme.textMuted
import com.valbelor.player.ui.util.tvFocusable

/**
 * Progress bar avec seek sur TV et mobile.
 * DPAD gauche/droite : ±5 % par step.
 */
@Composable
fun PlayerProgressSlider(
    playerState: MusicPlayerState,
    onSeekToFraction: (Float) -> Unit,
    modifier: Modifier = Modifier,
) {
    // État local de slider pour éviter les sauts pendant le drag
    var isUserDragging by remember { mutableStateOf(false) }
    // Read only while isUserDragging is true; its last value stays after a drag ends but is then
    // ignored.
    var dragFraction by remember { mutableFloatStateOf(0f) }

    // Slider uses its default 0f..1f range here, so playerState.progress is expected as a fraction
    // in that range.
    val displayFraction = if (isUserDragging) dragFraction else playerState.progress

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // When a drag ends, the dragged fraction is sent as a seek and the flag is cleared, so the
        // display returns to following playerState.progress.
        Slider(
            value          = displayFraction,
            onValueChange  = { isUserDragging = true; dragFraction = it },
            onValueChangeFinished = {
                onSeekToFraction(dragFraction)
                isUserDragging = false
            },
            modifier = Modifier
                .fillMaxWidth()
                .tvFocusable(Color.White, 1.02f, 8.dp)
                .onKeyEvent { event ->
                    if (event.type == KeyEventType.KeyDown) {
                        // Only KeyDown is handled; returning true consumes the event, while other
                        // keys and KeyUp return false and pass on.
                        when (event.key) {
                            Key.DirectionLeft  -> {
                                // From 0.03 the step gives -0.02, which clamps to 0. The dragging
                                // flag is not set, so the thumb moves only once
                                // playerState.progress changes.
                                onSeekToFraction((displayFraction - 0.05f).coerceIn(0f, 1f))
                                true
                            }
                            Key.DirectionRight -> {
                                // From 0.98 the step gives 1.03, which clamps to 1.
                                onSeekToFraction((displayFraction + 0.05f).coerceIn(0f, 1f))
                                true
                            }
                            else -> false
                        }
                    } else false
                },
            colors = SliderDefaults.colors(
                thumbColor         = primaryNeon,
                activeTrackColor   = primaryNeon,
                inactiveTrackColor = darkCardElevated,
            ),
        )

        // SpaceBetween puts the position label at the left edge and the duration label at the
        // right.
        Row(
            modifier              = Modifier.fillMaxWidth().padding(horizontal = 4.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment     = Alignment.Top,
        ) {
            Text(
                text     = playerState.formattedPosition(),
                color    = textMuted,
                fontSize = 12.sp,
            )
            Text(
                text     = playerState.formattedDuration(),
                color    = textMuted,
                fontSize = 12.sp,
            )
        }
    }
}
