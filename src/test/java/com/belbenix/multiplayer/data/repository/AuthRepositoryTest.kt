/*
 * Drives AuthRepository through AppContainer, the app's own wiring, to check sign-in, refusals,
 * session restore after a restart, device revocation, and switching and deleting profiles. setUp
 * gives the network internet access, installs AndroidKeyStoreStandIn, initialises PanelUrl, resets
 * StandIns and logs out, so each test starts with no account or stored credentials and then
 * activates the accounts it needs. Sign-in state outlives a container, because a new AppContainer
 * on the same context restores it.
 */
package com.belbenix.multiplayer.data.repository

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.belbenix.multiplayer.AndroidKeyStoreStandIn
import com.belbenix.multiplayer.StandIns
import com.belbenix.multiplayer.core.di.AppContainer
import com.belbenix.multiplayer.core.network.ActiveServer
import com.belbenix.multiplayer.core.network.PanelUrl
import com.belbenix.multiplayer.core.util.AppError
import com.belbenix.multiplayer.domain.model.AccountStatus
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AuthRepositoryTest {
    private val context: Context get() = RuntimeEnvironment.getApplication()

    /** The app's own wiring; a second one is the app after a restart. */
    private fun app() = AppContainer(context)

    /**
     * Reads the first value of the account flow, which is the current account or null, instead of
     * following later changes.
     */
    private fun AppContainer.account() = runBlocking { authRepository.observeAccountInfo().first() }

    @Before
    fun setUp() {
        // The host's part: a network with internet access, as on a connected TV.
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        AndroidKeyStoreStandIn.install()
        PanelUrl.init(context)
        StandIns.reset()
        // A logout through a fresh container clears whatever an earlier test left signed in or
        // stored.
        runBlocking { app().authRepository.logout() }
    }

    /**
     * Returns the message of the exception that login throws, or null when login succeeds, for
     * comparison with AppError userMessage texts.
     */
    private fun refusal(app: AppContainer, user: String, password: String): String? =
        runCatching { runBlocking { app.authRepository.login(user, password, remember = true) } }.exceptionOrNull()?.message

    @Test
    fun signInWithAnActiveAccount() {
        StandIns.activate("demo")
        val app = app()

        val info = runBlocking { app.authRepository.login("demo", "demo123", remember = true) }

        assertEquals(AccountStatus.ACTIVE, info.status)
        // Sign-in also registers a profile with the panel, and its single entry carries the
        // username and server id.
        val profile = app.panelClient.state.value!!.items("profiles").single()
        assertEquals("demo" to "1", profile.text("username") to profile.text("server_id"))
        // The active DNS is stored without its trailing slash, while ActiveServer.baseUrl may
        // carry one, so both are compared trimmed.
        assertEquals(StandIns.xtreamUrl.trimEnd('/'), app.panelRepository.activeDns)
        assertEquals(StandIns.xtreamUrl.trimEnd('/'), ActiveServer.baseUrl.trimEnd('/'))
        assertEquals("demo", app.account()?.username)
        assertEquals("demo" to "demo123", app.credentialStorage.getPersistentCredentials())
        assertFalse(app.authRepository.accessDenied())
    }

    @Test
    fun signInRefusedForExpiredAccountWrongPasswordAndBlockedApp() {
        val app = app()
        // Before StandIns.activate, demo is refused as expired; once activated, a wrong password
        // is refused as invalid credentials.
        assertEquals(AppError.AccountExpired.userMessage, refusal(app, "demo", "demo123"))

        StandIns.activate("demo")
        assertEquals(AppError.InvalidCredentials.userMessage, refusal(app, "demo", "errada"))

        // A panel config that blocks the app refuses login with the panel's own message, even for
        // valid credentials.
        StandIns.panel("config", """{"app_blocked":true,"app_block_message":"Aplicativo suspenso."}""")
        assertEquals("Aplicativo suspenso.", refusal(app, "demo", "demo123"))

        // None of the three refusals leaves an account or credentials behind.
        assertNull(app.account())
        assertNull(app.credentialStorage.getCredentials())
    }

    @Test
    fun sessionIsRestoredAfterRestart() {
        StandIns.activate("demo")
        runBlocking { app().authRepository.login("demo", "demo123", remember = true) }

        val restarted = app()
        // restoreSession reads back what the earlier container's remember = true login saved, and
        // reports no access problem.
        val restored = runBlocking { restarted.authRepository.restoreSession() }

        assertEquals("demo", restored?.username)
        assertNull(restarted.authRepository.accessProblem.value)
        assertEquals("demo" to "demo123", runBlocking { restarted.authRepository.getStoredCredentials() })
    }

    @Test
    fun revokedDeviceIsLoggedOutOnRefresh() {
        StandIns.activate("demo")
        val app = app()
        runBlocking { app.authRepository.login("demo", "demo123", remember = true) }

        // Marks this container's device as revoked on the panel, so the next refresh sees it.
        StandIns.panel("device", """{"device_id":"${app.panelClient.deviceId}","access_state":"revoked"}""")

        // On revocation refreshAccess returns null and clears credentials and account, so even a
        // later restart restores nothing.
        assertNull(runBlocking { app.authRepository.refreshAccess() })
        assertNull(app.credentialStorage.getCredentials())
        assertNull(app.account())
        assertNull(runBlocking { app().authRepository.restoreSession() })
    }

    @Test
    fun profileSwitchAndDelete() {
        StandIns.activate("demo")
        StandIns.activate("familia")
        val app = app()
        runBlocking { app.authRepository.login("demo", "demo123", remember = true) }
        // A second login keeps the first account as a saved profile and makes the latest login the
        // active one.
        runBlocking { app.authRepository.login("familia", "casa2024", remember = true) }
        val profiles = app.authRepository.listProfiles()
        assertEquals(listOf("demo" to false, "familia" to true), profiles.map { it.username to it.isActive })

        val demo = profiles.first { it.username == "demo" }
        assertEquals("demo", runBlocking { app.authRepository.switchProfile(demo.id) }.username)
        assertEquals("demo", app.account()?.username)

        val familia = profiles.first { it.username == "familia" }
        // Deleting familia, no longer active after the switch, keeps demo active with its
        // credentials stored; deleting the same id again returns false.
        assertTrue(runBlocking { app.authRepository.deleteProfile(familia.id) })
        assertEquals(listOf("demo" to true), app.authRepository.listProfiles().map { it.username to it.isActive })
        assertFalse(runBlocking { app.authRepository.deleteProfile(familia.id) })
        assertNotNull(app.credentialStorage.getCredentials())
    }
}
