/*
 * Tests FootballScreen with a view model built from the container signed in as "demo". The screen
 * groups the feed's matches by competition, and a competition filter hides the rest. Choosing a
 * broadcaster plays the live channel with that name. Scheduling goes through a dialog whose
 * Confirmar button is awaited until it is enabled. Accepted bookings go into watchAppointments and
 * can be cancelled from the list, while past or unreadable times are refused with a message and
 * nothing is stored. fullscreen counts onFullscreen calls.
 */
package com.belbenix.multiplayer.ui.football

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.belbenix.multiplayer.core.di.AppContainer
import com.belbenix.multiplayer.ui.signedInApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, qualifiers = "w1280dp-h800dp")
class FootballScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    private lateinit var app: AppContainer
    private var fullscreen = 0

    /** The football screen on the stand-ins' feed and catalog, signed in as "demo". */
    private fun showFootball() {
        app = signedInApp("demo" to "demo123")
        val viewModel = FootballViewModel(app.footballRepository, app.catalogRepository, app.watchAppointments, app.playerManager, app.credentialStorage)
        rule.setContent { FootballScreen(viewModel, onBack = {}, onFullscreen = { fullscreen++ }) }
        // A team name appearing shows that the feed has loaded.
        rule.waitUntilExactlyOneExists(hasText("Corinthians"), 10_000)
    }

    private fun confirmSchedule() {
        // The test waits for the button to become enabled, since a click on a disabled button
        // would do nothing.
        rule.waitUntilExactlyOneExists(hasText("Confirmar") and isEnabled(), 10_000)
        rule.onNodeWithText("Confirmar").performClick()
    }

    @Test
    fun todaysMatchesAreListedByCompetitionAndABroadcasterPlaysItsChannelNow() {
        showFootball()
        listOf("Flamengo", "São Paulo", "Internacional", "Boca Juniors").forEach { rule.onNodeWithText(it).assertExists() }

        // Takes the first node bearing the competition's name; after the click, matches of other
        // competitions disappear.
        rule.onAllNodesWithText("Libertadores")[0].performClick()
        rule.waitUntilDoesNotExist(hasText("Corinthians"), 10_000)
        rule.onNodeWithText("Internacional").assertExists()

        rule.onNodeWithText("Esporte Total HD").performClick()
        // The feed's broadcaster is the live channel of that name, handed to the player.
        rule.waitUntil(10_000) { rule.waitForIdle(); fullscreen == 1 }
        // The player receives the matched live channel's id, not the broadcaster's name.
        assertEquals("201", app.playerManager.currentPlaybackRequest()?.contentId)
    }

    @Test
    fun aMatchScheduledOnItsChannelIsListedAndCanBeCancelled() {
        showFootball()
        rule.onAllNodesWithText("Agendar")[2].performClick() // São Paulo x Santos, in 90 minutes
        confirmSchedule()
        rule.waitUntilDoesNotExist(hasText("Agendar jogo"), 10_000)
        val booked = app.watchAppointments.items.value.single()
        // The duration is (endsAt - startsAt) / 60,000; 7,200,000 ms gives "120" minutes, on the
        // channel named Arena Sport SD.
        assertEquals(listOf("demo", "Arena Sport SD", "120"), listOf(booked.owner, booked.channel.name, "${(booked.endsAt - booked.startsAt) / 60_000}"))

        rule.onNodeWithText("Meus agendamentos").performClick()
        rule.waitUntilExactlyOneExists(hasText("São Paulo x Santos", substring = true), 10_000)
        // The list holds one booking, so there is a single Cancelar button.
        rule.onNodeWithText("Cancelar").performClick()
        rule.waitUntilExactlyOneExists(hasText("Nenhum agendamento pendente."), 10_000)
        assertTrue(app.watchAppointments.items.value.isEmpty())
    }

    @Test
    fun anAppointmentInThePastOrAtAnUnreadableTimeIsRefused() {
        showFootball()
        rule.onAllNodesWithText("Agendar")[0].performClick() // Corinthians x Palmeiras, 180 minutes ago, for 120
        confirmSchedule()
        // The first confirmation is refused because the start time has already passed, and the
        // dialog stays open for the next attempt.
        rule.waitUntilExactlyOneExists(hasText("Esse horário já passou."), 10_000)

        // 25:99 has both its hour and its minute out of range.
        rule.onNode(hasSetTextAction() and hasText("Horário (HH:mm)")).performTextReplacement("25:99")
        confirmSchedule()
        rule.waitUntilExactlyOneExists(hasText("Data ou horário inválido."), 10_000)
        // Neither refused attempt stored a booking.
        assertTrue(app.watchAppointments.items.value.isEmpty())
    }
}
