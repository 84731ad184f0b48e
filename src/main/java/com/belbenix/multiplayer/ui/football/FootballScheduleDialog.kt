/*
 * Two Compose dialogs for football watch appointments. FootballScheduleDialog keeps the form state
 * itself: channel list, chosen channel, date, time, duration and error text. It loads the match's
 * channels once and passes each value and a setter lambda to FootballScheduleContent.
 * WatchAppointmentsDialog collects the view model's appointment list and waits for the schedule
 * owner before drawing anything.
 */
package com.belbenix.multiplayer.ui.football

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import com.belbenix.multiplayer.data.repository.WatchAppointmentRules
import com.belbenix.multiplayer.domain.model.FootballMatch
import com.belbenix.multiplayer.domain.model.LiveChannel
import com.belbenix.multiplayer.ui.components.AppDialog
import java.text.SimpleDateFormat
import java.util.Locale

@Composable
fun FootballScheduleDialog(
    match: FootballMatch,
    vm: FootballViewModel,
    onClose: () -> Unit,
) {
    var sources by remember { mutableStateOf<List<LiveChannel>>(emptyList()) }
    var source by remember { mutableStateOf<LiveChannel?>(null) }
    var loading by remember { mutableStateOf(true) }
    var loadError by remember { mutableStateOf("") }
    var dateLabel by remember {
        // A blank match dateLabel falls back to WatchAppointmentRules.day for the current time.
        mutableStateOf(match.dateLabel.takeIf { it.isNotBlank() } ?: WatchAppointmentRules.day(System.currentTimeMillis()))
    }
    var time by remember { mutableStateOf(match.time) }
    // The duration is held as text and starts at "120".
    var duration by remember { mutableStateOf("120") }
    val scope = rememberCoroutineScope()
    // Keyed on match, so a different match reloads the channels. Loading is cleared after either
    // success or a caught exception. On failure, sources stays empty and the error text is set.
    LaunchedEffect(match) {
        try {
            sources = vm.scheduleChannels(match)
        } catch (_: Exception) {
            loadError = "Não foi possível consultar os canais. Tente novamente."
        }
        loading = false
    }
    AppDialog(
        onDismiss = onClose,
        content = {
            Surface(shape = RoundedCornerShape(24.dp)) {
                // The arguments are positional, so their order must match
                // FootballScheduleContent's parameters. The five trailing lambdas write back into
                // this function's state.
                FootballScheduleContent(
                    match,
                    scope,
                    vm,
                    onClose,
                    loading,
                    sources,
                    source,
                    dateLabel,
                    time,
                    duration,
                    loadError,
                    { source = it },
                    { dateLabel = it },
                    { time = it },
                    { duration = it },
                    { loadError = it },
                )
            }
        },
    )
}

@Composable
fun WatchAppointmentsDialog(
    vm: FootballViewModel,
    onClose: () -> Unit,
) {
    val all by vm.appointments.items.collectAsState()
    var owner by remember { mutableStateOf<String?>(null) }
    // Runs once per entry into composition; the dialog shows once scheduleOwner has returned, so its list is
    // that owner's from the first frame.
    LaunchedEffect(Unit) { owner = vm.scheduleOwner() }
    // The formatter is remembered so it is built once, not on every recomposition. It uses the
    // pt-BR locale and WatchAppointmentRules.zone.
    val fmt = remember {
        SimpleDateFormat("dd/MM HH:mm", Locale("pt", "BR")).apply {
            timeZone = WatchAppointmentRules.zone
        }
    }
    // Until owner is set, this early return emits nothing, so no dismiss handler exists in that
    // interval.
    val known = owner ?: return
    AppDialog(
        onDismiss = onClose,
        content = {
            Surface(shape = RoundedCornerShape(24.dp)) {
                WatchAppointmentsContent(onClose, all, known, fmt, vm)
            }
        },
    )
}
