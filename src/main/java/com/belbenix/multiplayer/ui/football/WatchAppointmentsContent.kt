/*
 * Shows a scrollable panel listing the given owner's appointments that have not yet ended,
 * earliest start first, each with a button that cancels it through the view model. The list is
 * rebuilt from the passed-in list and the current time only when this runs again, so a cancelled
 * or finished entry stays shown until then.
 */
package com.belbenix.multiplayer.ui.football

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.belbenix.multiplayer.data.repository.WatchAppointment
import com.belbenix.multiplayer.ui.components.appFocusTarget

import java.text.SimpleDateFormat
import java.util.Date

@Composable
fun WatchAppointmentsContent(
    onClose: () -> Unit,
    all: List<WatchAppointment>,
    owner: String,
    fmt: SimpleDateFormat,
    vm: FootballViewModel,
) {
    Column(
        modifier = Modifier
            .widthIn(max = 520.dp)
            .padding(20.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Meus agendamentos", style = MaterialTheme.typography.titleLarge)
        // Filtering on endsAt rather than startsAt keeps appointments already under way, so one
        // from 20:00 to 22:00 still shows at 21:00.
        val mine = all.filter { it.owner == owner && it.endsAt > System.currentTimeMillis() }
            .sortedBy { it.startsAt }
        if (mine.isEmpty()) Text("Nenhum agendamento pendente.")
        mine.forEach { appointment ->
            Text("${appointment.title}\n${appointment.channel.name}\n${fmt.format(Date(appointment.startsAt))} até ${fmt.format(Date(appointment.endsAt))}")
            // Cancelling goes by id only.
            Button(onClick = { vm.appointments.cancel(appointment.id) }, modifier = Modifier.appFocusTarget()) { Text("Cancelar") }
        }
        TextButton(onClick = onClose, modifier = Modifier.appFocusTarget()) { Text("Fechar") }
    }
}
