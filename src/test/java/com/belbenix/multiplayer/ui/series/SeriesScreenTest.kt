/*
 * Tests SeriesScreen and SeriesDetailsScreen on the repository from standInCatalog. The grid
 * filters by category and passes the series id on a click. The details list seasons in number
 * order with the first one expanded, and a tap expands a collapsed season. Season headers end in
 * "▾" when expanded and "▸" when collapsed, and the tests match them by that exact text.
 */
package com.belbenix.multiplayer.ui.series

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.belbenix.multiplayer.domain.model.Episode
import com.belbenix.multiplayer.ui.movies.standInCatalog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, qualifiers = "w1280dp-h1000dp")
class SeriesScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun gridShowsACategoryAndOpensASeries() {
        val viewModel = SeriesViewModel(standInCatalog())
        var opened: String? = null
        rule.setContent { SeriesScreen(viewModel, embedded = true, onBack = {}, onSeriesClick = { opened = it }) }

        // "Hospital Central" showing means the grid has loaded before the switch to Animação.
        rule.waitUntilExactlyOneExists(hasText("Hospital Central"), 10_000)
        rule.onNodeWithText("Animação").performClick()
        rule.waitUntilExactlyOneExists(hasText("Turma do Quintal"), 10_000)
        // The Animação grid must no longer hold the series from the first category.
        rule.onNodeWithText("Hospital Central").assertDoesNotExist()
        rule.onNodeWithText("Turma do Quintal").performClick()
        // The click passes the series id, 502.
        assertEquals("502", opened)
    }

    @Test
    fun detailsListSeasonsInOrderExpandOneAndAnEpisodeClickPlaysIt() {
        // The details view model takes the series id "501" directly.
        val viewModel = SeriesDetailsViewModel(standInCatalog(), "501")
        var played: Episode? = null
        rule.setContent { SeriesDetailsScreen(viewModel, onEpisodeSelected = { played = it }, onBack = {}) }

        // The first season in order is expanded; the server lists season 2 first.
        rule.waitUntilExactlyOneExists(hasText("Temporada 1  ▾"), 10_000)
        // Tops are compared in root coordinates, so a smaller top means season 1 is drawn above
        // season 2.
        val first = rule.onNodeWithText("Temporada 1  ▾").getUnclippedBoundsInRoot().top
        val second = rule.onNodeWithText("Temporada 2  ▸").getUnclippedBoundsInRoot().top
        assertTrue(first < second)
        // The episode title is part of a longer label, hence the substring match.
        rule.onNodeWithText("Primeiro Plantão", substring = true).assertExists()

        rule.onNodeWithText("Temporada 2  ▸").performClick()
        rule.waitUntilExactlyOneExists(hasText("Nova Direção", substring = true), 10_000)
        // Expanding season 2 collapses season 1, so only one season's episodes are shown at a
        // time.
        rule.onNodeWithText("Primeiro Plantão", substring = true).assertDoesNotExist()

        rule.onNodeWithText("Nova Direção", substring = true).performClick()
        // onEpisodeSelected receives the Episode, and 50121 is its id.
        assertEquals("50121", played?.id)
    }
}
