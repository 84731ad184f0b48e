package com.belbenix.multiplayer.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import com.belbenix.multiplayer.core.di.AppContainer
import com.belbenix.multiplayer.domain.model.ContentType
import com.belbenix.multiplayer.domain.model.PlaybackRequest
import com.belbenix.multiplayer.ui.live.RecordingJob
import kotlinx.coroutines.delay

/**
 * Runs what was booked for a time while the app is open: each second, a recording whose start has
 * come begins, and an appointment of the signed-in user whose start has come (and end has not)
 * tunes to its channel, opens the fullscreen player and is marked handled.
 */
@Composable
fun PlaybackAutomations(container: AppContainer, openFullscreen: () -> Unit) {
    val open by rememberUpdatedState(openFullscreen)
    LaunchedEffect(container) {
        while (true) {
            val now = System.currentTimeMillis()
            ProgramRecordings.jobs.value
                .filter { it.state == RecordingJob.State.SCHEDULED && it.startsAt <= now }
                .forEach { ProgramRecordings.start(it, container) }
            val due = container.watchAppointments.items.value.filter { !it.handled && it.startsAt <= now && now < it.endsAt }
            if (due.isNotEmpty()) {
                // Null while access is denied: the appointment then waits.
                val credentials = container.authRepository.getStoredCredentials()
                due.firstOrNull { it.owner == credentials?.first }?.let { appointment ->
                    val channel = appointment.channel
                    container.playerManager.play(
                        PlaybackRequest(channel.id, ContentType.LIVE, channel.name, channel.streamExtension, channel.directSource),
                        credentials!!,
                    )
                    open()
                    container.watchAppointments.handled(appointment.id)
                }
            }
            delay(1_000)
        }
    }
}
