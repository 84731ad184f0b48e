package com.belbenix.multiplayer.ui.player

import android.graphics.Matrix
import android.view.LayoutInflater
import android.view.TextureView
import android.widget.FrameLayout
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.belbenix.multiplayer.R
import com.belbenix.multiplayer.core.player.PlayerManager
import com.belbenix.multiplayer.domain.model.AspectMode

@Composable
private fun ExoPlayerView(
    manager: PlayerManager,
    mode: AspectMode,
    modifier: Modifier = Modifier
) {
    val resizeMode = when (mode) {
        AspectMode.FIT -> AspectRatioFrameLayout.RESIZE_MODE_FIT
        AspectMode.FILL -> AspectRatioFrameLayout.RESIZE_MODE_FILL
        AspectMode.ZOOM -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
    }

    // ZOOM scales three times: this layer by 1.25, the resize mode's crop, and a 1.1 texture
    // matrix, so the video grows about 1.375 times beyond the crop.
    val scale = when (mode) {
        AspectMode.ZOOM -> 1.25f
        else -> 1f
    }

    // clipToBounds keeps the scaled layer from drawing outside this box.
    Box(
        modifier = modifier
            .clipToBounds()
            .graphicsLayer {
                scaleX = scale
                scaleY = scale
            },
        contentAlignment = Alignment.TopStart
    ) {
        val player = manager.player
        AndroidView(
            factory = { ctx ->
                (LayoutInflater.from(ctx)
                    .inflate(R.layout.view_player_texture, null, false) as PlayerView)
                    .apply {
                        layoutParams = FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT
                        )
                        useController = false
                        isFocusable = false
                        isFocusableInTouchMode = false
                        // Neither the view nor its children take focus.
                        descendantFocusability = android.view.ViewGroup.FOCUS_BLOCK_DESCENDANTS
                        keepScreenOn = true
                        this.player = player
                        this.resizeMode = resizeMode
                    }
            },
            modifier = Modifier.fillMaxSize(),
            onRelease = { view ->
                view.player = null
            },
            update = { playerView ->
                if (playerView.player !== player) {
                    playerView.player = player
                }
                playerView.keepScreenOn = true
                playerView.resizeMode = resizeMode
                playerView.requestLayout()
                playerView.invalidate()

                // The texture surface may not exist yet; retry once the view has been posted.
                val textureView = playerView.videoSurfaceView as? TextureView
                textureView?.let { applyTextureAspect(it, mode) } ?: run {
                    playerView.post {
                        (playerView.videoSurfaceView as? TextureView)?.let { tv ->
                            applyTextureAspect(tv, mode)
                        }
                    }
                }
            }
        )
    }
}

private fun applyTextureAspect(textureView: TextureView, mode: AspectMode) {
    val w = textureView.width.toFloat()
    val h = textureView.height.toFloat()
    // Before layout the size is zero, so this reposts itself and retries on every pass until the
    // view has a size.
    if (w <= 0f || h <= 0f) {
        textureView.post { applyTextureAspect(textureView, mode) }
        return
    }
    val matrix = Matrix()
    // FIT and FILL reset the matrix so a scale left from ZOOM is cleared.
    when (mode) {
        AspectMode.FIT -> matrix.reset()
        AspectMode.FILL -> matrix.reset()
        // The scale pivots on the centre, so a 1000x500 view loses 50 px on each side and 25 px at
        // the top and bottom.
        AspectMode.ZOOM -> matrix.setScale(1.1f, 1.1f, w / 2f, h / 2f)
    }
    textureView.setTransform(matrix)
    textureView.invalidate()
}

private fun formatPlaybackTime(ms: Long): String {
    // Negative times show as 00:00:00, and partial seconds are dropped. For example, 3725000 ms
    // gives 01:02:05. Hours do not wrap at 24.
    val totalSeconds = ms.coerceAtLeast(0L) / 1000L
    val hours = totalSeconds / 3600L
    val minutes = (totalSeconds / 60L) % 60L
    val seconds = totalSeconds % 60L
    return "%02d:%02d:%02d".format(hours, minutes, seconds)
}

/**
 * Repeated calls cycle FIT, FILL, ZOOM and back to FIT.
 */
private fun nextImageMode(mode: AspectMode): AspectMode {
    return when (mode) {
        AspectMode.FIT -> AspectMode.FILL
        AspectMode.FILL -> AspectMode.ZOOM
        AspectMode.ZOOM -> AspectMode.FIT
    }
}

private fun imageModeLabel(mode: AspectMode): String {
    return when (mode) {
        AspectMode.FIT -> "Ajustar"
        AspectMode.FILL -> "Preencher"
        AspectMode.ZOOM -> "Zoom"
    }
}
