/*
 * Offers the actions for one EPG programme and marks programmes in the list.
 * ProgramRecordingDialog chooses what to show from the account, the programme's end and any active
 * recording. Recording builds a RecordingJob that ProgramRecordings either starts or schedules.
 * Booking adds a WatchAppointment through the container and shows any refusal in the dialog.
 * programRow finds a programme's recording with the same isFor match as the dialog, and both use
 * recordingLabel for its text.
 */
package com.belbenix.multiplayer.ui.components

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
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
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.belbenix.multiplayer.MultiPlayerApplication
import com.belbenix.multiplayer.data.repository.WatchAppointment
import com.belbenix.multiplayer.data.repository.WatchAppointmentRules
import com.belbenix.multiplayer.domain.model.EpgProgram
import com.belbenix.multiplayer.domain.model.LiveChannel
import com.belbenix.multiplayer.ui.live.RecordingJob
import com.belbenix.multiplayer.ui.theme.brandWhite
import com.belbenix.multiplayer.ui.theme.textSecondary
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Shared by the dialog's premium check and the toast that programRow shows when a non-premium
 * account taps a row.
 */
private const val PREMIUM_ONLY = "Gravar e agendar programas é exclusivo para contas premium."

/**
 * What can be done with an EPG programme: record it (now when it is on, else at its start) until
 * its end, book a watch appointment that tunes in at its start, or stop a recording of it. Only a
 * premium account records or books.
 */
@Composable
fun ProgramRecordingDialog(program: EpgProgram, channel: LiveChannel, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // This assumes the application object is MultiPlayerApplication; any other class makes the
    // cast throw.
    val container = (context.applicationContext as MultiPlayerApplication).container
    // account is null until the first emission, so the dialog shows the premium-only text until
    // the account arrives.
    val account by container.authRepository.observeAccountInfo().collectAsState(initial = null)
    // ProgramRecordings appends jobs, so lastOrNull picks the most recently added job for this
    // channel and start.
    val recording = rememberEpgRecordings().lastOrNull { it.isFor(program, channel) }
    val scope = rememberCoroutineScope()
    var message by remember { mutableStateOf("") }
    // now is read only when the dialog recomposes, not on a timer. For a 20:00–21:00 programme
    // opened at 20:30, started is true and the record button reads "Gravar agora".
    val now = System.currentTimeMillis()
    val started = program.startTimeMs <= now
    AppDialog(onDismiss = onDismiss) {
        Surface(shape = RoundedCornerShape(24.dp), color = Color(0xFF111D31)) {
            Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(program.title, color = brandWhite, style = MaterialTheme.typography.titleLarge)
                Text("${channel.name} · ${program.startTimeLabel} - ${program.endTimeLabel}", color = textSecondary)
                // The branches are checked in order: premium, then already ended, then active
                // recording. A DONE or FAILED job falls through to the else branch, so the
                // programme can be recorded again.
                when {
                    account?.isPremium() != true -> Text(PREMIUM_ONLY, color = textSecondary)
                    program.endTimeMs <= now -> Text("Este programa já terminou.", color = textSecondary)
                    recording != null && recording.state in listOf(RecordingJob.State.SCHEDULED, RecordingJob.State.RECORDING) -> {
                        Text(recordingLabel(recording), color = textSecondary)
                        // For a running job, stop ends its recorder and the bytes already written
                        // stay; for a scheduled job, stop removes it from the list.
                        Button(onClick = { ProgramRecordings.stop(recording.id) }, modifier = Modifier.appFocusTarget(autoFocus = true)) {
                            Text(if (recording.state == RecordingJob.State.RECORDING) "Parar gravação" else "Cancelar gravação")
                        }
                    }
                    else -> {
                        // The file name joins the title, channel and start time, formatted in
                        // WatchAppointmentRules.zone, and replaces each of \ / : * ? " < > | with
                        // an underscore. For example, title "Jornal: Edição" on channel "TV/1"
                        // becomes "Jornal_ Edição - TV_1" followed by the stamp and ".ts". The 'h'
                        // in the pattern keeps colons out of the time.
                        Button(
                            onClick = {
                                val stamp = SimpleDateFormat("dd-MM-yyyy HH'h'mm", Locale("pt", "BR"))
                                    .apply { timeZone = WatchAppointmentRules.zone }.format(Date(program.startTimeMs))
                                val name = "${program.title} - ${channel.name} $stamp".replace(Regex("[\\\\/:*?\"<>|]"), "_")
                                val job = RecordingJob(
                                    title = program.title,
                                    channel = channel,
                                    startsAt = program.startTimeMs,
                                    endsAt = program.endTimeMs,
                                    file = File(ProgramRecordings.folder(context), "$name.ts"),
                                )
                                // A programme on the air records at once; a later one waits for
                                // PlaybackAutomations to start it.
                                if (started) ProgramRecordings.start(job, container) else ProgramRecordings.schedule(job)
                                onDismiss()
                            },
                            modifier = Modifier.appFocusTarget(autoFocus = true),
                        ) { Text(if (started) "Gravar agora" else "Gravar no horário") }
                        // Appointments fire at the programme's start, so booking is offered only
                        // before that start.
                        if (!started) {
                            Button(
                                onClick = {
                                    scope.launch {
                                        // The owner is the signed-in username, as for football appointments.
                                        val owner = withContext(Dispatchers.IO) { container.credentialStorage.getCredentials()?.first.orEmpty() }
                                        // add returns a message when the appointment is refused
                                        // and null when it is accepted. The stored owner is later
                                        // compared with the signed-in username before the
                                        // appointment tunes in.
                                        val error = container.watchAppointments.add(
                                            WatchAppointment(owner = owner, title = program.title, startsAt = program.startTimeMs, endsAt = program.endTimeMs, channel = channel),
                                        )
                                        // On refusal the dialog stays open and shows the message;
                                        // it closes only on success. The coroutine belongs to the
                                        // dialog's scope and is cancelled if the dialog leaves
                                        // composition first.
                                        if (error != null) message = error else onDismiss()
                                    }
                                },
                                modifier = Modifier.appFocusTarget(true),
                            ) { Text("Assistir no horário") }
                        }
                    }
                }
                // Only a refused appointment sets message, and it stays until the dialog closes.
                if (message.isNotBlank()) Text(message, color = MaterialTheme.colorScheme.error)
                TextButton(onClick = onDismiss, modifier = Modifier.appFocusTarget(true)) { Text("Fechar") }
            }
        }
    }
}

/**
 * A programme of the fullscreen EPG: its times, title and description, marked when it is being
 * recorded or has an appointment. Choosing it opens its recording dialog, on a premium account.
 */
@Composable
fun programRow(
    item: EpgProgram,
    currentChannel: LiveChannel?,
    isPremium: Boolean,
    existingRecordings: List<RecordingJob>,
    existingAppointments: List<WatchAppointment>,
    setSelectedForProgram: (EpgProgram) -> Unit,
) {
    val context = LocalContext.current
    // Without a current channel no recording is looked up.
    val recording = currentChannel?.let { channel -> existingRecordings.lastOrNull { it.isFor(item, channel) } }
    // An appointment counts only while unhandled, on the same channel id and with exactly the
    // programme's start. With no current channel the id comparison fails, so booked is false.
    val booked = existingAppointments.any { !it.handled && it.channel.id == currentChannel?.id && it.startsAt == item.startTimeMs }
    val accent = if (item.isNow) MaterialTheme.colorScheme.primary else textSecondary
    // On a premium account the tap selects the programme, and the caller opens the dialog from
    // that selection.
    FocusableSurface(
        onClick = {
            if (isPremium) setSelectedForProgram(item) else Toast.makeText(context, PREMIUM_ONLY, Toast.LENGTH_SHORT).show()
        },
        modifier = Modifier.fillMaxWidth(),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("${item.startTimeLabel}\n${item.endTimeLabel}", color = accent, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelMedium)
            Column(Modifier.weight(1f)) {
                Text(
                    if (item.isNow) "AO VIVO · ${item.title}" else item.title,
                    color = brandWhite,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodyMedium,
                )
                item.description?.let {
                    Text(it, color = textSecondary, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
                }
                // Unlike the dialog, the row labels jobs in every state, including DONE and
                // FAILED.
                recording?.let { Text(recordingLabel(it), color = accent, style = MaterialTheme.typography.labelSmall) }
                if (booked) Text("Agendado para assistir", color = accent, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

/**
 * Jobs match by channel id and start time only, so two programmes on one channel with the same
 * start would share a job.
 */
private fun RecordingJob.isFor(program: EpgProgram, channel: LiveChannel) =
    this.channel.id == channel.id && startsAt == program.startTimeMs

/**
 * The when covers all four states, so adding a state makes this fail to compile until it is
 * handled.
 */
internal fun recordingLabel(job: RecordingJob): String = when (job.state) {
    RecordingJob.State.SCHEDULED -> "Gravação agendada"
    // Integer division rounds down to whole MB: 5,500,000 bytes / 1,048,576 gives 5 MB.
    RecordingJob.State.RECORDING -> "● Gravando · ${job.bytes / (1024 * 1024)} MB"
    RecordingJob.State.DONE -> "Gravado"
    // When error is null, the label ends after the colon with no reason.
    RecordingJob.State.FAILED -> "Falha na gravação: ${job.error.orEmpty()}"
}
