/*
 * Renders the form that books a football match for later viewing and builds a WatchAppointment
 * from it. Every field value and setter comes from the caller, so the form holds no state of its
 * own. Confirming parses the date and time, derives the end from the duration and hands the
 * appointment to vm.appointments.add. On success the form closes; otherwise the returned message
 * goes to onLoadError, which feeds the same error line as a failed channel load.
 */
package com.belbenix.multiplayer.ui.football

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.belbenix.multiplayer.data.repository.WatchAppointment
import com.belbenix.multiplayer.data.repository.WatchAppointmentRules
import com.belbenix.multiplayer.domain.model.FootballMatch
import com.belbenix.multiplayer.domain.model.LiveChannel
import com.belbenix.multiplayer.ui.components.FocusableSurface
import com.belbenix.multiplayer.ui.components.appFocusTarget
import com.belbenix.multiplayer.ui.components.appTextInput
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * The schedule form of [FootballScheduleDialog]: source channel (the first until one is chosen), date, time and
 * duration in minutes, read in WatchAppointmentRules' zone. A booking the rules refuse shows their message.
 */
@Composable
fun FootballScheduleContent(
    match: FootballMatch,
    scope: CoroutineScope,
    vm: FootballViewModel,
    onClose: () -> Unit,
    loading: Boolean,
    sources: List<LiveChannel>,
    source: LiveChannel?,
    dateLabel: String,
    time: String,
    duration: String,
    loadError: String,
    onSource: (LiveChannel) -> Unit,
    onDateLabel: (String) -> Unit,
    onTime: (String) -> Unit,
    onDuration: (String) -> Unit,
    onLoadError: (String) -> Unit,
) {
    // With no explicit pick, the first source counts as chosen, both for the highlight and for the
    // booking. The value is null only when sources is empty.
    val chosen = source ?: sources.firstOrNull()
    Column(
        modifier = Modifier
            .widthIn(max = 520.dp)
            .padding(20.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Agendar jogo", style = MaterialTheme.typography.titleLarge)
        Text("${match.team1} x ${match.team2}")
        // The empty-list notice shows only once loading ends without an error, so a failed load
        // shows its error instead.
        if (loading) CircularProgressIndicator()
        else if (sources.isEmpty() && loadError.isBlank()) Text("Nenhum canal da sua lista transmite este jogo.")
        sources.forEach { channel ->
            FocusableSurface(onClick = { onSource(channel) }, selected = channel == chosen, modifier = Modifier.fillMaxWidth()) {
                Text(channel.name)
            }
        }
        // The field texts are kept raw and read only when Confirmar is pressed; nothing is checked
        // while typing.
        ScheduleField("Data (dd/MM/aaaa)", dateLabel, onDateLabel)
        ScheduleField("Horário (HH:mm)", time, onTime)
        ScheduleField("Duração (minutos)", duration, onDuration, KeyboardType.Number)
        if (loadError.isNotBlank()) Text(loadError, color = MaterialTheme.colorScheme.error)
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            TextButton(onClick = onClose, modifier = Modifier.appFocusTarget()) { Text("Cancelar") }
            // The button is disabled while no source exists, so a booking always has a channel.
            Button(
                enabled = chosen != null,
                modifier = Modifier.appFocusTarget(),
                onClick = {
                    scope.launch {
                        // A new formatter is made on each press, since SimpleDateFormat holds
                        // mutable state. Non-lenient parsing rejects values such as day 32 or hour
                        // 25 instead of rolling them over.
                        val format = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale("pt", "BR")).apply {
                            // Reading the text in the rules' zone keeps the resulting instant
                            // independent of the device's zone.
                            timeZone = WatchAppointmentRules.zone
                            isLenient = false
                        }
                        // Date and time are joined with one space to match the pattern. A parse
                        // failure or a null result becomes the error message, and nothing is
                        // booked.
                        val startsAt = runCatching { format.parse("${dateLabel.trim()} ${time.trim()}")!!.time }.getOrNull()
                            ?: return@launch onLoadError("Data ou horário inválido.")
                        // Duration is in minutes: "90" puts endsAt 5,400,000 ms after startsAt.
                        // Blank or non-numeric text counts as 0, so endsAt equals startsAt and the
                        // rules decide whether that is accepted.
                        val appointment = WatchAppointment(
                            owner = vm.scheduleOwner(),
                            title = "${match.team1} x ${match.team2}",
                            startsAt = startsAt,
                            endsAt = startsAt + (duration.trim().toLongOrNull() ?: 0L) * 60_000L,
                            channel = chosen ?: return@launch,
                        )
                        // add returns null on success, or a message to show; on a message the
                        // dialog stays open and displays it.
                        val error = vm.appointments.add(appointment)
                        if (error != null) onLoadError(error) else onClose()
                    }
                },
            ) { Text("Confirmar") }
        }
    }
}

@Composable
private fun ScheduleField(label: String, value: String, onValueChange: (String) -> Unit, keyboardType: KeyboardType = KeyboardType.Text) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        modifier = Modifier.fillMaxWidth().appTextInput(),
    )
}
