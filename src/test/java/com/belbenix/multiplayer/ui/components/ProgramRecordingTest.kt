/*
 * Tests ProgramRecordingDialog, RecordingSection and PlaybackAutomations on the app's own
 * MultiPlayerApplication container, signed in as "demo". The tests cover three flows. Recording
 * now writes a file that the section lists and plays through playerManager. A booked appointment
 * that has started is tuned in for its owner, while a booking for a later start records only when
 * its time comes. Booking to watch copies the programme's times and is refused when it overlaps
 * another booking. The dialog's input comes from mutableStateOf variables, so setting one to null
 * closes the dialog and a new value reopens it. Files are found by listing the recordings folder,
 * with waits because they appear after the click returns.
 */
package com.belbenix.multiplayer.ui.components

import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.belbenix.multiplayer.MultiPlayerApplication
import com.belbenix.multiplayer.StandIns
import com.belbenix.multiplayer.core.di.AppContainer
import com.belbenix.multiplayer.data.repository.WatchAppointment
import com.belbenix.multiplayer.domain.model.EpgProgram
import com.belbenix.multiplayer.domain.model.LiveChannel
import com.belbenix.multiplayer.ui.signedInApp
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(application = MultiPlayerApplication::class)
class ProgramRecordingTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    private lateinit var app: AppContainer
    /**
     * Live channels keyed by id and filled at sign-in; tests read "101", "102" and "201" with
     * getValue, which throws if the id is missing.
     */
    private lateinit var channels: Map<String, LiveChannel>

    /** The app's own container (the dialog reaches it through MultiPlayerApplication), signed in as "demo". */
    private fun signIn() {
        signedInApp()
        StandIns.activate("demo")
        app = (RuntimeEnvironment.getApplication() as MultiPlayerApplication).container
        runBlocking { app.authRepository.login("demo", "demo123", remember = true) }
        channels = runBlocking { app.catalogRepository.getLiveChannels() }.associateBy { it.id }
    }

    /**
     * Tests choose the programme on air with isNow and a later one with !isNow.
     */
    private fun epg(id: String) = runBlocking { app.catalogRepository.getShortEpg(id) }

    private fun recordings(): List<File> {
        val context = RuntimeEnvironment.getApplication()
        // Prefers the app's external "recordings" folder and falls back to one under the internal
        // files folder; the test only finds files where the recorder writes them.
        val folder = context.getExternalFilesDir("recordings") ?: File(context.filesDir, "recordings")
        // listFiles returns null when the folder does not exist, and orEmpty turns that into an
        // empty list.
        return folder.listFiles().orEmpty().toList()
    }

    @Test
    fun aProgrammeRecordedFromTheDialogIsWrittenListedAndPlayed() {
        signIn()
        // Kept in Compose state so that the dialog's dismiss callback, which sets it to null,
        // removes the dialog on the next recomposition.
        var program by mutableStateOf<EpgProgram?>(epg("101").first { it.isNow })
        var fullscreen = 0
        rule.setContent {
            program?.let { ProgramRecordingDialog(it, channels.getValue("101")) { program = null } }
            RecordingSection(app.playerManager) { fullscreen++ }
        }
        rule.onNodeWithText("Gravar agora").performClick()
        // The wait ends once exactly one file exists and holds at least 200 packets of 188 bytes
        // (37,600 bytes); singleOrNull stays null while there are zero files or several.
        rule.waitUntil(15_000) { recordings().singleOrNull()?.let { it.length() >= 188 * 200 } == true }
        val file = recordings().single()
        val bytes = file.readBytes()
        // Offsets 0 and 188 are the starts of the first two 188-byte MPEG-TS packets, and both
        // must hold 0x47.
        assertEquals(listOf(0x47, 0x47), listOf(bytes[0].toInt(), bytes[188].toInt()))

        // The section lists a recording by its file name without the extension.
        rule.waitUntilExactlyOneExists(hasText(file.nameWithoutExtension), 10_000)
        rule.onNodeWithText(file.nameWithoutExtension).performClick()
        assertEquals(1, fullscreen)
        // The played content id is "recording:" followed by the full file name, for example
        // "recording:name.ts" for name.ts.
        assertEquals("recording:${file.name}", app.playerManager.currentPlaybackRequest()?.contentId)
    }

    @Test
    fun aBookedTimeThatHasComeTunesInOrRecords() {
        signIn()
        // Taking now once keeps all three start times relative to the same instant.
        val now = System.currentTimeMillis()
        // As MPEG-TS: the build has no HLS module for the player (a live channel's first try is m3u8).
        val sport = channels.getValue("201").copy(streamExtension = "ts")
        // Three bookings are made: one for demo that started a minute ago, one for demo two hours
        // ahead, and one for familia that started a minute ago. Only the first is due for the
        // signed-in owner, which gives handled as [true, false, false].
        listOf("demo" to now - 60_000, "demo" to now + 7_200_000, "familia" to now - 60_000).forEach { (owner, start) ->
            app.watchAppointments.add(WatchAppointment(owner = owner, title = "Jogo", startsAt = start, endsAt = start + 3_600_000, channel = sport))
        }
        var program by mutableStateOf<EpgProgram?>(null)
        var fullscreen = 0
        rule.setContent {
            program?.let { ProgramRecordingDialog(it, channels.getValue("102")) { program = null } }
            PlaybackAutomations(app) { fullscreen++ }
        }
        // fullscreen reaching 1 means the automation tuned in to the due booking.
        rule.waitUntil(10_000) { fullscreen == 1 }
        assertEquals("201", app.playerManager.currentPlaybackRequest()?.contentId)
        assertEquals(listOf(true, false, false), app.watchAppointments.items.value.map { it.handled })

        val start = System.currentTimeMillis() + 2_000
        // Setting the program opens the dialog for channel 102 with a programme that starts 2
        // seconds ahead.
        program = EpgProgram("Em seguida", null, "", "", startTimeMs = start, endTimeMs = start + 600_000)
        rule.onNodeWithText("Gravar no horário").performClick()
        // Right after booking the folder is still empty, which shows the recording waits for its
        // start time.
        assertEquals(emptyList<File>(), recordings())
        rule.waitUntil(15_000) { recordings().singleOrNull()?.let { it.length() > 0 } == true }
        // A scheduled recording does not go fullscreen; the count stays at 1, from the earlier
        // tune-in.
        assertEquals(1, fullscreen)
    }

    @Test
    fun anAppointmentIsBookedUnlessItOverlapsAnother() {
        signIn()
        val later = epg("101").first { !it.isNow }
        var shown by mutableStateOf<Pair<EpgProgram, LiveChannel>?>(later to channels.getValue("101"))
        rule.setContent { shown?.let { (program, channel) -> ProgramRecordingDialog(program, channel) { shown = null } } }
        rule.onNodeWithText("Assistir no horário").performClick()
        rule.waitUntil(10_000) { shown == null }
        val booked = app.watchAppointments.items.value.single()
        // The booking takes the signed-in owner, the dialog's channel and the programme's exact
        // start and end times.
        assertEquals(listOf("demo", "101", later.startTimeMs, later.endTimeMs), listOf(booked.owner, booked.channel.id, booked.startsAt, booked.endsAt))

        // The same time slot on another channel; shown is null after the first dismissal, so
        // setting it opens the dialog again.
        shown = later to channels.getValue("102")
        rule.onNodeWithText("Assistir no horário").performClick()
        rule.waitUntilExactlyOneExists(hasText("Já existe um agendamento nesse horário."), 10_000)
        // The refused booking adds nothing, so the single earlier booking remains.
        assertEquals(1, app.watchAppointments.items.value.size)
    }
}
