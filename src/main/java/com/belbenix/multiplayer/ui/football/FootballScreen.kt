/*
 * Shows today's football matches, filtered by competition, and routes a tap on a broadcaster or on
 * Agendar to FootballViewModel. All match, filter and channel state lives in the view model's
 * uiState. The screen itself keeps only which match is being booked and whether the bookings list
 * is open. Three dialogs sit outside the background: the channel candidates (shown whenever the
 * state holds any), the schedule dialog for the chosen match, and WatchAppointmentsDialog.
 */
package com.belbenix.multiplayer.ui.football

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.belbenix.multiplayer.R
import com.belbenix.multiplayer.domain.model.FootballMatch
import com.belbenix.multiplayer.ui.components.AppBackButton
import com.belbenix.multiplayer.ui.components.AppDialog
import com.belbenix.multiplayer.ui.components.AppScreenBackground
import com.belbenix.multiplayer.ui.components.FocusableSurface
import com.belbenix.multiplayer.ui.components.LoadingOverlay
import com.belbenix.multiplayer.ui.components.StateContent
import com.belbenix.multiplayer.ui.components.appFocusTarget
import com.belbenix.multiplayer.ui.theme.brandWhite
import com.belbenix.multiplayer.ui.theme.cardDark
import com.belbenix.multiplayer.ui.theme.textSecondary

/**
 * Today's matches by competition. A broadcaster of a match plays its live channel now ([onFullscreen] opens the
 * player); "Agendar" books it for later and "Meus agendamentos" lists what is booked.
 */
@Composable
fun FootballScreen(
    viewModel: FootballViewModel,
    onBack: () -> Unit,
    onFullscreen: () -> Unit,
) {
    // One state object carries the matches, the filter, channel errors and the candidate list, so
    // every part below recomposes from it.
    val state by viewModel.uiState.collectAsState()
    // The match being booked; a non-null value opens FootballScheduleDialog, whose close callback
    // clears it.
    var scheduling by remember { mutableStateOf<FootballMatch?>(null) }
    var showAppointments by remember { mutableStateOf(false) }
    AppScreenBackground {
        Column(modifier = Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                AppBackButton(onBack = onBack)
                Text(
                    text = stringResource(R.string.home_football),
                    color = brandWhite,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.headlineSmall,
                )
                Spacer(Modifier.weight(1f))
                Button(onClick = { showAppointments = true }, modifier = Modifier.appFocusTarget()) { Text("Meus agendamentos") }
            }
            // The chip row appears only when there is more than one competition, since with a
            // single one a filter would change nothing.
            if (state.competitions.size > 1) {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    item { CompetitionChip("Todos", state.selectedCompetition == null) { viewModel.selectCompetition(null) } }
                    items(state.competitions) { competition ->
                        CompetitionChip(competition, state.selectedCompetition == competition) { viewModel.selectCompetition(competition) }
                    }
                }
            }
            // A channel error shows above the list and leaves the matches in place.
            state.channelError?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
            // The lambda ignores the data StateContent hands it and reads filteredMatches instead,
            // so the chip filter applies without changing matchesState.
            StateContent(state = state.matchesState, onRetry = viewModel::load, modifier = Modifier.fillMaxSize()) {
                LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Each row books its own match through the closure, while a broadcaster tap
                    // sends only the channel name for the view model to resolve.
                    items(state.filteredMatches) { match ->
                        MatchRow(
                            match = match,
                            onBroadcaster = { viewModel.openBroadcaster(it, onFullscreen) },
                            onSchedule = { scheduling = match },
                        )
                    }
                }
            }
        }
        // The overlay is placed last inside the background so its scrim covers the list while
        // openingChannel is true.
        LoadingOverlay(state.openingChannel)
    }
    // A non-empty candidate list opens this chooser under the broadcaster's name. Picking a
    // channel calls play with onFullscreen; both Fechar and dismissal call closeCandidates.
    if (state.candidates.isNotEmpty()) {
        AppDialog(onDismiss = viewModel::closeCandidates) {
            Surface(shape = RoundedCornerShape(24.dp)) {
                Column(Modifier.widthIn(max = 520.dp).padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(state.broadcaster, style = MaterialTheme.typography.titleLarge)
                    state.candidates.forEach { channel ->
                        FocusableSurface(onClick = { viewModel.play(channel, onFullscreen) }, modifier = Modifier.fillMaxWidth()) {
                            Text(channel.name)
                        }
                    }
                    TextButton(onClick = viewModel::closeCandidates, modifier = Modifier.appFocusTarget()) { Text("Fechar") }
                }
            }
        }
    }
    // The dialogs are composed after AppScreenBackground, so they are not laid out inside its
    // column.
    scheduling?.let { FootballScheduleDialog(it, viewModel) { scheduling = null } }
    if (showAppointments) WatchAppointmentsDialog(viewModel) { showAppointments = false }
}

/**
 * A pill-shaped filter button; selected marks the active competition.
 */
@Composable
private fun CompetitionChip(name: String, selected: Boolean, onClick: () -> Unit) {
    FocusableSurface(onClick = onClick, selected = selected, cornerRadius = 20.dp) {
        Text(name, color = brandWhite, modifier = Modifier.padding(horizontal = 8.dp))
    }
}

/**
 * One match card: a header with the competition, kick-off time and raw status, then the teams with
 * the score, then a row of broadcaster chips ending in Agendar.
 */
@Composable
private fun MatchRow(match: FootballMatch, onBroadcaster: (String) -> Unit, onSchedule: () -> Unit) {
    Surface(shape = RoundedCornerShape(16.dp), color = cardDark, modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // A logo loads only for a non-blank URL, so a missing logo leaves no empty image
                // slot; the same holds for the team and channel logos below.
                match.competitionLogoUrl?.takeIf { it.isNotBlank() }?.let { AsyncImage(it, null, Modifier.size(24.dp)) }
                Text(match.competition, color = textSecondary)
                Text("${match.dateLabel} ${match.time}", color = textSecondary)
                // statusRaw is shown as received, with no mapping.
                Text(match.statusRaw, color = MaterialTheme.colorScheme.primary)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                match.team1LogoUrl?.takeIf { it.isNotBlank() }?.let { AsyncImage(it, null, Modifier.size(32.dp)) }
                Text(match.team1, color = brandWhite, fontWeight = FontWeight.SemiBold)
                Text("${match.score1} x ${match.score2}", color = brandWhite, fontWeight = FontWeight.Bold)
                Text(match.team2, color = brandWhite, fontWeight = FontWeight.SemiBold)
                match.team2LogoUrl?.takeIf { it.isNotBlank() }?.let { AsyncImage(it, null, Modifier.size(32.dp)) }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // There is one chip per listed channel, so a match with no channels shows only the
                // Agendar button.
                match.channels.forEach { channel ->
                    FocusableSurface(onClick = { onBroadcaster(channel.name) }, cornerRadius = 12.dp) {
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                            channel.imageUrl?.takeIf { it.isNotBlank() }?.let { AsyncImage(it, null, Modifier.size(24.dp)) }
                            Text(channel.name, color = brandWhite)
                        }
                    }
                }
                Button(onClick = onSchedule, modifier = Modifier.appFocusTarget()) { Text("Agendar") }
            }
        }
    }
}
