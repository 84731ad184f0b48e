package com.belbenix.multiplayer.ui.player

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AspectRatio
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.belbenix.multiplayer.core.player.PlayerManager
import com.belbenix.multiplayer.ui.components.LocalPanelActions
import com.belbenix.multiplayer.ui.components.appFocusTarget
import com.belbenix.multiplayer.ui.theme.BackgroundBlack
import com.belbenix.multiplayer.ui.theme.BrandWhite

// Mini player: shows the current channel's video, its buffering or error state
// and a control row; with no content it shows an empty hint when asked to.
@Composable
fun MiniPlayer(
    playerManager: PlayerManager,
    onOpenFullscreen: () -> Unit,
    modifier: Modifier = Modifier,
    showEmpty: Boolean = false,
    emptyText: String = "Selecione um canal"
) {
    val state by playerManager.playbackState.collectAsState()
    val panelActions = LocalPanelActions.current
    // The context is read here because the toast is shown from a click handler, outside
    // composition.
    val context = LocalContext.current
    // With no content and showEmpty false, nothing is drawn at all, so the caller's layout does
    // not reserve the 16:9 area.
    if (state.contentId.isBlank() && !showEmpty) return
    Box(
        modifier = modifier
            .fillMaxWidth()
            .aspectRatio(16f / 9f)
            .background(BackgroundBlack)
            .clip(RectangleShape)
    ) {
        // A blank contentId, including one made only of whitespace, counts as no channel and shows
        // the empty hint.
        if (state.contentId.isNotBlank()) {
            // Later children of the Box draw above this, so the overlay and control row sit on top
            // of the video.
            ExoPlayerView(playerManager, state.aspectMode, Modifier.fillMaxSize())
            if (state.isBuffering || state.errorMessage != null) {
                Column(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .background(Color(0xDD0C1422))
                        .padding(12.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // An error message takes precedence over the buffering text; when both are
                    // set, only the error is shown.
                    Text(
                        text = state.errorMessage ?: "Carregando · ${state.bufferingSeconds}s",
                        color = Color.White,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    // Retry is offered only on error, not while merely buffering.
                    if (state.errorMessage != null) {
                        Button(
                            onClick = playerManager::retryPlayback,
                            modifier = Modifier.appFocusTarget(true),
                        ) { Text("Recarregar") }
                    }
                }
            }
            Row(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .background(BackgroundBlack.copy(alpha = 0.55f))
                    .padding(8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Weight lets the title take only the width the buttons leave, with long titles
                // cut off by an ellipsis.
                Text(
                    text = state.title,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    color = BrandWhite,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.weight(1f)
                )
                Button(
                    onClick = { panelActions.open("Gravações") },
                    modifier = Modifier.appFocusTarget(true),
                ) { Text("Gravações") }
                // The state passed here is the one captured when this button was composed.
                IconButton(
                    onClick = {
                        cycleImageMode(playerManager, context, state)
                    },
                    modifier = Modifier.appFocusTarget(),
                ) {
                    // The description reports the current mode, while a press moves to the next
                    // one.
                    Icon(
                        imageVector = Icons.Default.AspectRatio,
                        contentDescription = "Imagem: ${imageModeLabel(state.aspectMode)}. Alternar ajuste",
                        tint = BrandWhite,
                    )
                }
                IconButton(
                    onClick = onOpenFullscreen,
                    modifier = Modifier.appFocusTarget(true),
                ) {
                    Icon(
                        imageVector = Icons.Default.Fullscreen,
                        contentDescription = "Player em tela cheia",
                        tint = BrandWhite,
                    )
                }
            }
        } else {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Icon(Icons.Default.Tv, null, tint = BrandWhite.copy(alpha = 0.5f), modifier = Modifier.padding(bottom = 8.dp))
                Text(emptyText, color = BrandWhite)
                Text(
                    "Pressione OK no controle para reproduzir",
                    style = MaterialTheme.typography.bodySmall,
                    color = BrandWhite.copy(alpha = 0.55f),
                    modifier = Modifier.padding(top = 4.dp)
                )
            }
        }
    }
}

// Switches to the next image fit mode and tells the user which one is active.
private fun cycleImageMode(
    manager: PlayerManager,
    context: Context,
    state: PlayerManager.PlayerUiState,
) {
    // The next mode is worked out from the state passed in by the caller, not read back from the
    // manager.
    val next = nextImageMode(state.aspectMode)
    manager.setAspectMode(next)
    // The toast names next because the state parameter is a snapshot that still holds the old
    // mode.
    Toast.makeText(context, "Imagem: ${imageModeLabel(next)}", Toast.LENGTH_SHORT).show()
}
