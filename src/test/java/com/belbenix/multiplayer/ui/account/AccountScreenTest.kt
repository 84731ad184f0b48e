/*
 * Renders AccountScreen for a container signed in as demo and then familia, on a 1280×800 dp
 * screen, and drives it by clicks. The screen reports outcomes through callbacks that bump
 * counters. Each test waits for its counter, idling the main looper inside the condition so queued
 * work runs, and then reads credentials and profiles straight from the container.
 */
package com.belbenix.multiplayer.ui.account

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.belbenix.multiplayer.core.di.AppContainer
import com.belbenix.multiplayer.ui.signedInApp
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, qualifiers = "w1280dp-h800dp")
class AccountScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    private lateinit var app: AppContainer
    /**
     * Each callback bumps its counter, and each test waits for the one it expects to reach 1.
     */
    private var activated = 0
    private var activeDeleted = 0
    private var newProfile = 0

    /** Two saved profiles, "familia" signed in last and active. */
    @Before
    fun twoProfiles() {
        app = signedInApp("demo" to "demo123", "familia" to "casa2024")
        rule.setContent {
            AccountScreen(
                AccountViewModel(app.authRepository),
                onBack = {},
                onProfileActivated = { activated++ },
                onNewProfile = { newProfile++ },
                onActiveProfileDeleted = { activeDeleted++ },
            )
        }
        // Profiles load asynchronously, so setup waits up to 10 s for the familia card before any
        // test clicks.
        rule.waitUntilExactlyOneExists(hasText("familia"), 10_000)
    }

    @Test
    fun switchingProfileSignsInAsThatProfile() {
        rule.onNodeWithText("demo").performClick()

        // Switching signs in again, hence the longer wait.
        rule.waitUntil(30_000) { ShadowLooper.idleMainLooper(); activated == 1 }
        assertEquals("demo" to "demo123", app.credentialStorage.getCredentials())
        assertEquals("demo", runBlocking { app.authRepository.observeAccountInfo().first() }?.username)
        assertEquals(listOf("demo" to true, "familia" to false), app.authRepository.listProfiles().map { it.username to it.isActive })
    }

    @Test
    fun aNewProfileEndsTheActiveSessionSoItsSignInStays() {
        rule.onNodeWithText("Novo perfil").performClick()
        rule.waitUntil(10_000) { ShadowLooper.idleMainLooper(); newProfile == 1 }
        // Starting a new profile clears the stored credentials and leaves no card marked ATIVO.
        assertNull(app.credentialStorage.getCredentials())
        // Back from the new profile's sign-in, no profile is active: picking familia signs it in again.
        rule.onNodeWithText("ATIVO").assertDoesNotExist()
        rule.onNodeWithText("familia").performClick()
        rule.waitUntil(30_000) { ShadowLooper.idleMainLooper(); activated == 1 }
        assertEquals("familia" to "casa2024", app.credentialStorage.getCredentials())

        // Signing demo in again, followed by refreshAccess, makes demo active while the profile
        // order stays demo, then familia.
        runBlocking { app.authRepository.login("demo", "demo123", remember = true) }
        runBlocking { app.authRepository.refreshAccess() }
        assertEquals("demo", runBlocking { app.authRepository.observeAccountInfo().first() }?.username)
        assertEquals(listOf("demo" to true, "familia" to false), app.authRepository.listProfiles().map { it.username to it.isActive })
    }

    @Test
    fun deletingAProfileAsksFirstAndOnlyTheActiveOneReturnsToLogin() {
        // The cards follow the saved order: demo, then familia.
        rule.onAllNodesWithText("Remover")[0].performClick()
        rule.onNodeWithText("Cancelar").performClick()
        rule.onNodeWithText("demo").assertExists()

        rule.onAllNodesWithText("Remover")[0].performClick()
        // Deleting demo, which is not active, never calls onActiveProfileDeleted.
        rule.onNodeWithText("Excluir perfil").performClick()
        rule.waitUntilDoesNotExist(hasText("demo"), 10_000)
        assertEquals(0, activeDeleted)

        rule.onNodeWithText("Remover").performClick()
        rule.onNodeWithText("Excluir perfil").performClick()
        // Deleting familia, the active profile, fires the callback once and clears the stored
        // credentials.
        rule.waitUntil(10_000) { ShadowLooper.idleMainLooper(); activeDeleted == 1 }
        rule.onNodeWithText("familia").assertDoesNotExist()
        assertNull(app.credentialStorage.getCredentials())
    }
}
