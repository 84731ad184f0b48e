/*
 * Chooses what a screen shows from its UiState. Data states hand their value to the caller's
 * content, and the other states get a centred spinner, notice or retry prompt. LoadingOverlay
 * covers a screen while work runs.
 */
package com.belbenix.multiplayer.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.belbenix.multiplayer.core.util.UiState
import com.belbenix.multiplayer.ui.theme.textSecondary

/**
 * Shows content with the data of Success and Refreshing (the old data stays while new data
 * loads); a spinner, a notice or an error with a retry button for the other states.
 */
@Composable
fun <T> StateContent(
    state: UiState<T>,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable (T) -> Unit
) {
    // TopStart lets the content fill from the corner, while each placeholder centres itself with
    // align.
    Box(modifier, contentAlignment = Alignment.TopStart) {
        when (state) {
            is UiState.Success -> content(state.data)
            is UiState.Refreshing -> content(state.data)
            UiState.Loading -> CircularProgressIndicator(Modifier.align(Alignment.Center))
            UiState.Empty -> Text("Nenhum conteúdo encontrado.", color = textSecondary, modifier = Modifier.align(Alignment.Center))
            // Offline and Error share StateRetry; only the text and its colour differ, and both
            // call the same onRetry.
            UiState.Offline -> StateRetry("Sem conexão", textSecondary, onRetry, Modifier.align(Alignment.Center))
            is UiState.Error -> StateRetry(state.message, MaterialTheme.colorScheme.primary, onRetry, Modifier.align(Alignment.Center))
        }
    }
}

@Composable
private fun StateRetry(message: String, color: Color, onRetry: () -> Unit, modifier: Modifier) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(message, color = color)
        Button(onClick = onRetry, modifier = Modifier.appFocusTarget(true)) { Text("Tentar novamente") }
    }
}

/**
 * Dims the screen under a spinner while visible; draws nothing otherwise.
 */
@Composable
fun LoadingOverlay(visible: Boolean) {
    // Returning early composes nothing, so the content beneath stays reachable.
    if (!visible) return
    // The black scrim at 0.55 alpha spans the whole parent, so the caller must place it after the
    // content it covers for it to draw on top.
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.55f)), contentAlignment = Alignment.Center) {
        CircularProgressIndicator()
    }
}
