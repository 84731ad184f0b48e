/*
 * Drives the settings screen under Robolectric on a 1280×800 dp configuration and checks what its
 * actions leave behind. Each test builds a signed-in AppContainer, seeds or reads it directly,
 * then renders SettingsScreen over a SettingsViewModel wired to that container's settings store,
 * catalog repository and player manager. The first test changes two settings through the UI, then
 * builds a second AppContainer on the same Application to show the values were persisted and reach
 * its player. The second seeds watch progress, clears history through the UI and checks both
 * recent lists are empty.
 */
package com.belbenix.multiplayer.ui.settings

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.belbenix.multiplayer.core.di.AppContainer
import com.belbenix.multiplayer.domain.model.AspectMode
import com.belbenix.multiplayer.domain.model.CatalogIds
import com.belbenix.multiplayer.domain.model.ContentType
import com.belbenix.multiplayer.ui.signedInApp
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, qualifiers = "w1280dp-h800dp")
class SettingsScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    private fun show(app: AppContainer) = rule.setContent {
        SettingsScreen(SettingsViewModel(app.playerSettingsStore, app.catalogRepository, app.playerManager), onBack = {})
    }

    @Test
    fun aSettingChangedIsKeptAfterRestartAndReachesThePlayer() {
        val app = signedInApp()
        show(app)
        // Waiting for the starting value of 10 s means the settings have loaded before the first
        // click.
        rule.waitUntilExactlyOneExists(hasText("10 s"), 10_000)

        rule.onNodeWithText("Ocultar controles após").performClick()
        rule.waitUntilExactlyOneExists(hasText("15 s"), 10_000)
        rule.onNodeWithText("Formato da imagem").performClick()
        rule.waitUntilExactlyOneExists(hasText("Preencher"), 10_000)

        // Seeing 15 s on screen doesn't prove the player got it, so each poll idles the main
        // looper and reads the player manager itself.
        rule.waitUntil(10_000) { ShadowLooper.idleMainLooper(); app.playerManager.controlsTimeoutSec == 15 }
        assertEquals(AspectMode.FILL, app.playerManager.playbackState.value.aspectMode)
        val restarted = AppContainer(RuntimeEnvironment.getApplication())
        // The player hears of the settings on the main thread.
        rule.waitUntil(10_000) { ShadowLooper.idleMainLooper(); restarted.playerManager.controlsTimeoutSec == 15 }
        // current() is read in runBlocking because the test body isn't a coroutine.
        assertEquals(AspectMode.FILL, runBlocking { restarted.playerSettingsStore.current() }.defaultAspect)
    }

    @Test
    fun clearingHistoryEmptiesRecent() {
        val app = signedInApp("demo" to "demo123")
        val catalog = app.catalogRepository
        runBlocking {
            // What the player's progress callback and the live screen save.
            val movie = catalog.getMovies().first()
            // One minute watched of a 90-minute movie, both in milliseconds.
            catalog.saveWatchProgress(movie.id, ContentType.MOVIE, movie.name, movie.posterUrl, 60_000, 5_400_000)
            val channel = catalog.getLiveChannels().first()
            catalog.saveWatchProgress("recent_live:${channel.id}", ContentType.LIVE, channel.name, channel.logoUrl, 0, 0)
            // The live entry was saved under a "recent_live:" id yet is listed by the plain
            // channel id.
            assertEquals(listOf(movie.id), catalog.getMovies(CatalogIds.RECENT).map { it.id })
            assertEquals(listOf(channel.id), catalog.getLiveChannels(CatalogIds.RECENT).map { it.id })
        }
        show(app)

        rule.onNodeWithText("Limpar histórico de reprodução").performClick()
        rule.waitUntilExactlyOneExists(hasText("Histórico de reprodução limpo."), 10_000)
        runBlocking {
            assertTrue(catalog.getMovies(CatalogIds.RECENT).isEmpty())
            assertTrue(catalog.getLiveChannels(CatalogIds.RECENT).isEmpty())
        }
    }
}
