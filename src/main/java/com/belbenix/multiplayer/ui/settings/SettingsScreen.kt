/*
 * Shows the player settings from SettingsViewModel's state as a centred column of clickable rows,
 * and each row's click goes to a view-model method that changes a setting or clears stored data.
 * The collected state recomposes the rows whenever the view model emits new settings. A one-off
 * message in the state is shown in a bottom snackbar and then consumed through the view model. Row
 * values are formatted here: flags as on/off labels, aspect modes through a when, and the timeout
 * in seconds.
 */
package com.belbenix.multiplayer.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.belbenix.multiplayer.domain.model.AspectMode
import com.belbenix.multiplayer.ui.components.AppBackButton
import com.belbenix.multiplayer.ui.components.AppScreenBackground
import com.belbenix.multiplayer.ui.components.FocusableSurface
import com.belbenix.multiplayer.ui.theme.brandWhite
import com.belbenix.multiplayer.ui.theme.textSecondary

@Composable
fun SettingsScreen(
    viewModel: SettingsViewModel,
    onBack: () -> Unit,
) {
    val state by viewModel.uiState.collectAsState()
    val settings = state.settings
    // remember keeps one host across recompositions; a new host on each pass would lose a snackbar
    // that is being shown.
    val snackbarHostState = remember { SnackbarHostState() }

    // Each message is shown once, then consumed so it does not come back on recomposition.
    LaunchedEffect(state.message) {
        // A null message means nothing is pending. After consumeMessage the key turns null, so the
        // effect runs again and returns here at once.
        val message = state.message ?: return@LaunchedEffect
        // showSnackbar suspends until the snackbar goes away, so the message is consumed only
        // after it has been seen. If a new message arrives first, the key change cancels this
        // effect and the old consume call never runs.
        snackbarHostState.showSnackbar(message)
        viewModel.consumeMessage()
    }

    AppScreenBackground {
        Box(modifier = Modifier.fillMaxSize()) {
            // The rows cap their own width at 720dp, and the column centres them on wider screens.
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(horizontal = 32.dp, vertical = 24.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                item {
                    // The header uses the same width cap so that it lines up with the rows below
                    // it.
                    Row(modifier = Modifier.widthIn(max = 720.dp).fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        AppBackButton(onBack = onBack)
                        Text(
                            text = "Configurações",
                            color = brandWhite,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.headlineSmall,
                        )
                    }
                }
                item { SettingRow("Retomar de onde parou", onOff(settings.autoResume), viewModel::toggleAutoResume) }
                item { SettingRow("Próximo episódio automático", onOff(settings.autoplayNextEpisode), viewModel::toggleAutoplayNext) }
                item { SettingRow("Aceleração por hardware", onOff(settings.hardwareAcceleration), viewModel::toggleHardwareAcceleration) }
                item { SettingRow("Marcar conteúdos assistidos", onOff(settings.showWatchedMarkers), viewModel::toggleWatchedMarkers) }
                item { SettingRow("Formato da imagem", aspectLabel(settings.defaultAspect), viewModel::cycleAspectMode) }
                // Shown as the number of seconds with a unit, so 10 becomes "10 s".
                item { SettingRow("Ocultar controles após", "${settings.controlsTimeoutSec} s", viewModel::cycleControlsTimeout) }
                // The action rows pass an empty value, so they show only their label.
                item { SettingRow("Limpar histórico de reprodução", "", viewModel::clearWatchHistory) }
                item { SettingRow("Limpar cache do catálogo", "", viewModel::clearCatalogCache) }
            }
            // Placed after the list in the Box, so it draws over the list at the bottom centre.
            SnackbarHost(hostState = snackbarHostState, modifier = Modifier.align(Alignment.BottomCenter))
        }
    }
}

/** A setting's name and current value; a click changes it (a toggle flips, a choice moves to the next one). */
@Composable
private fun SettingRow(label: String, value: String, onClick: () -> Unit) {
    FocusableSurface(onClick = onClick, modifier = Modifier.widthIn(max = 720.dp).fillMaxWidth(), contentPadding = 16.dp) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the label the remaining width, which pushes the value to the row's
            // right end.
            Text(label, color = brandWhite, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
            Text(value, color = textSecondary, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

private fun onOff(enabled: Boolean) = if (enabled) "Ativado" else "Desativado"

/**
 * The when has no else branch, so a new AspectMode will not compile until it is given a label
 * here.
 */
private fun aspectLabel(mode: AspectMode) = when (mode) {
    AspectMode.FIT -> "Ajustar"
    AspectMode.FILL -> "Preencher"
    AspectMode.ZOOM -> "Zoom"
}
