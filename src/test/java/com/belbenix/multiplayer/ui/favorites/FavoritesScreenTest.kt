/*
 * Checks FavoritesScreen against the signed-in catalog repository. A channel, a movie and a series
 * are marked as favorites through toggleFavorite before composing. The screen must list them under
 * type headings, and clicking an item must pass its FavoriteItem to onOpenFavorite. Toggling the
 * series again while the screen is shown must remove both the item and its now-empty heading, with
 * no reload from the test.
 */
package com.belbenix.multiplayer.ui.favorites

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.belbenix.multiplayer.domain.model.ContentType
import com.belbenix.multiplayer.domain.model.FavoriteItem
import com.belbenix.multiplayer.ui.signedInApp
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, qualifiers = "w1280dp-h800dp")
class FavoritesScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun favoritesOfTheLiveMovieAndSeriesScreensAreListedByTypeAndOpenTheirItem() {
        val app = signedInApp("demo" to "demo123")
        val catalog = app.catalogRepository
        // What the star on each screen calls.
        val (channel, movie, series) = runBlocking {
            // toggleFavorite takes the id, the type, the name and an image: a logo for channels
            // and a poster for movies and series.
            val channel = catalog.getLiveChannels().first().also { catalog.toggleFavorite(it.id, ContentType.LIVE, it.name, it.logoUrl) }
            val movie = catalog.getMovies().first().also { catalog.toggleFavorite(it.id, ContentType.MOVIE, it.name, it.posterUrl) }
            val series = catalog.getSeries().first().also { catalog.toggleFavorite(it.id, ContentType.SERIES, it.name, it.posterUrl) }
            Triple(channel, movie, series)
        }
        val opened = mutableListOf<FavoriteItem>()
        rule.setContent { FavoritesScreen(FavoritesViewModel(catalog), onOpenFavorite = { opened += it }, onBack = {}) }

        // The test waits on the movie's name because the list loads after composition.
        rule.waitUntilExactlyOneExists(hasText(movie.name), 10_000)
        listOf("Canais", "Filmes", "Séries", channel.name, series.name).forEach { rule.onNodeWithText(it).assertExists() }
        rule.onNodeWithText(movie.name).performClick()
        rule.onNodeWithText(channel.name).performClick()
        // The order of opened follows the click order, and each entry keeps the type of its
        // section.
        assertEquals(listOf(movie.id to ContentType.MOVIE, channel.id to ContentType.LIVE), opened.map { it.contentId to it.contentType })

        // Removed on its screen, it leaves the list.
        runBlocking { catalog.toggleFavorite(series.id, ContentType.SERIES, series.name, series.posterUrl) }
        rule.waitUntilDoesNotExist(hasText(series.name), 10_000)
        // A heading disappears once its type has no items left.
        rule.onNodeWithText("Séries").assertDoesNotExist()
    }
}
