/*
 * Tests MoviesScreen and MovieDetailsScreen on the CatalogRepository from standInCatalog, through
 * the UI only. It checks that a category filters the grid, that search narrows it, that the
 * favourite toggle flips, and that clicks pass the movie id or the Movie out.
 * waitUntilExactlyOneExists and waitUntilDoesNotExist, opted into above, wait for data that loads
 * off the UI thread.
 */
package com.belbenix.multiplayer.ui.movies

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescriptionExactly
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.belbenix.multiplayer.domain.model.Movie
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, qualifiers = "w1280dp-h800dp")
class MoviesScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun gridShowsACategorySearchNarrowsItAndAFavoriteShows() {
        val viewModel = MoviesViewModel(standInCatalog())
        var opened: String? = null
        // isLargeScreen = true matches the 1280x800 dp configuration.
        rule.setContent { MoviesScreen(viewModel, isLargeScreen = true, onBack = {}, onMovieClick = { opened = it }) }

        // The "Comédia" category label showing means the categories have loaded.
        rule.waitUntilExactlyOneExists(hasText("Comédia"), 10_000)
        rule.onNodeWithText("Ação").performClick()
        rule.waitUntilExactlyOneExists(hasText("Resgate no Porto"), 10_000)
        // "Casamento de Mentira" is not in Ação, so its absence shows that the grid is filtered.
        rule.onNodeWithText("Casamento de Mentira").assertDoesNotExist()

        // Search is expected to ignore case, so "ESTRADA" keeps "Estrada Sem Volta" and drops
        // "Resgate no Porto".
        rule.onNode(hasSetTextAction() and hasText("Pesquisar")).performTextInput("ESTRADA")
        rule.waitUntilDoesNotExist(hasText("Resgate no Porto"), 10_000)
        rule.onNodeWithText("Estrada Sem Volta").assertExists()

        // onNodeWithContentDescription needs exactly one match, so the search must leave a single
        // favourite button on screen.
        rule.onNodeWithContentDescription("Adicionar aos favoritos").performClick()
        rule.waitUntilExactlyOneExists(hasContentDescriptionExactly("Remover dos favoritos"), 10_000)

        rule.onNodeWithText("Estrada Sem Volta").performClick()
        // The click passes the movie's id, 1002, not its title.
        assertEquals("1002", opened)
    }

    @Test
    fun detailsShowTheMovieAndWatchHandsItOn() {
        // The details view model takes the movie id "1001" directly.
        val viewModel = MovieDetailsViewModel(standInCatalog(), "1001")
        var watched: Movie? = null
        rule.setContent { MovieDetailsScreen(viewModel, onWatch = { watched = it }, onBack = {}) }

        rule.waitUntilExactlyOneExists(hasText("Resgate no Porto"), 10_000)
        // Year, genres, rating with a star, director and cast must each appear as their own exact
        // text node.
        listOf("2022", "Ação, Suspense", "★ 7.1", "Diretor: Carla Menezes", "Elenco: Rafael Lima, Júlia Prado")
            .forEach { rule.onNodeWithText(it).assertExists() }
        rule.onNodeWithText("Assistir").performClick()
        // onWatch receives the whole Movie, and only its id is checked.
        assertEquals("1001", watched?.id)
    }
}
