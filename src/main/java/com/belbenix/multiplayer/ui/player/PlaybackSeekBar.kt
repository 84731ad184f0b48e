/*
 * Renders a playback seek bar with a time label above a slider, for touch, mouse and key or remote
 * input. A chosen target is held as pending state and only passed to onSeek when it is committed,
 * either by Enter or by the end of a drag. Hovering the pointer only previews a time and never
 * seeks. Every handled input also calls onInteraction.
 */
package com.belbenix.multiplayer.ui.player

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import com.belbenix.multiplayer.ui.components.appFocusTarget

// Moves the position by 10 seconds, clamped to [0, duration].
fun seekStep(position: Long, duration: Long, forward: Boolean): Long {
    val delta = if (forward) 10_000L else -10_000L
    // The upper bound is raised to at least zero because coerceIn throws when the maximum is below
    // the minimum; for example, position 5000 stepping back gives -5000, which is clamped to 0.
    return (position + delta).coerceIn(0L, duration.coerceAtLeast(0L))
}

@Composable
fun PlaybackSeekBar(
    position: Long,
    duration: Long,
    onSeek: (Long) -> Unit,
    onInteraction: () -> Unit,
) {
    // Holds the pending target in milliseconds while scrubbing. It is null otherwise, and the
    // slider then follows the live position.
    val scrubProgress = remember { mutableStateOf<Float?>(null) }
    val hoverProgress = remember { mutableStateOf<Long?>(null) }
    // Starts at 1, and later sizes are kept at 1 or more, so the hover division never divides by
    // zero before layout.
    val width = remember { mutableStateOf(1) }

    Column {
        // A pending scrub target takes precedence over the hover preview.
        val preview = scrubProgress.value?.toLong() ?: hoverProgress.value
        // Shows minutes:seconds without wrapping into hours; for example, 125000 ms shows as 2:05
        // and 3720000 ms shows as 62:00.
        Text(
            text = if (preview != null) {
                "Ir para ${preview / 60_000}:${((preview / 1000) % 60).toString().padStart(2, '0')}" +
                    " · ${if (scrubProgress.value != null) "Enter para confirmar" else "Clique para saltar"}"
            } else {
                "← −10 s    +10 s → · Enter confirma"
            },
            color = Color.White,
            style = MaterialTheme.typography.labelSmall,
        )
        Slider(
            value = scrubProgress.value ?: position.coerceIn(0L, duration).toFloat(),
            onValueChange = {
                scrubProgress.value = it
                onInteraction()
            },
            modifier = Modifier
                .fillMaxWidth()
                .onSizeChanged { width.value = it.width.coerceAtLeast(1) }
                // Tracks the pointer over the bar to preview the seek target.
                .pointerInput(duration, width.value) {
                    awaitPointerEventScope {
                        while (true) {
                            // The Initial pass sees events before the slider does, and nothing is
                            // consumed here, so dragging still works.
                            val event = awaitPointerEvent(PointerEventPass.Initial)
                            if (event.type == PointerEventType.Move) {
                                val x = event.changes.first().position.x
                                // Maps the pointer x to a time; for example, x 300 on a 1200-pixel
                                // bar with a 600000 ms duration gives 150000 ms.
                                hoverProgress.value = ((x / width.value) * duration)
                                    .toLong().coerceIn(0L, duration)
                                onInteraction()
                            }
                            if (event.type == PointerEventType.Exit) {
                                // Clearing the hover on exit makes the label fall back to the key
                                // hint.
                                hoverProgress.value = null
                            }
                        }
                    }
                }
                .onPreviewKeyEvent { event ->
                    when {
                        // Both KeyDown and KeyUp are reported as handled so the arrow keys never
                        // move focus off the bar, but only KeyDown steps.
                        event.key == Key.DirectionLeft || event.key == Key.DirectionRight -> {
                            if (event.type == KeyEventType.KeyDown) {
                                // Stepping from the pending target lets presses add up: from
                                // position 60000, two Right presses give 80000.
                                val from = scrubProgress.value?.toLong() ?: position
                                scrubProgress.value = seekStep(
                                    from,
                                    duration,
                                    event.key == Key.DirectionRight,
                                ).toFloat()
                                onInteraction()
                            }
                            true
                        }
                        event.key == Key.Enter ||
                            event.key == Key.DirectionCenter ||
                            event.key == Key.NumPadEnter -> {
                            if (event.type == KeyEventType.KeyDown) {
                                // Confirms only when a target is pending; afterwards the slider
                                // goes back to following position.
                                scrubProgress.value?.let { onSeek(it.toLong()) }
                                scrubProgress.value = null
                                onInteraction()
                            }
                            true
                        }
                        else -> false
                    }
                }
                .onFocusChanged { if (!it.hasFocus) scrubProgress.value = null }
                .appFocusTarget(),
            valueRange = 0f..duration.toFloat(),
            steps = 0,
            onValueChangeFinished = {
                scrubProgress.value?.let { onSeek(it.toLong()) }
                scrubProgress.value = null
                onInteraction()
            },
        )
    }
}
