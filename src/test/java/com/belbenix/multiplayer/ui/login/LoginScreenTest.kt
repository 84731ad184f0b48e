/*
 * Tests LoginScreen against the AuthRepository and PanelRepository of a fresh AppContainer.
 * StandIns are reset and the session logged out before each test. One test joins the login and
 * loading screens the way navigation does, then checks the stored account, the catalog and the
 * sync time. Another shows that blank fields set their errors and send nothing. The third leaves
 * no account activated and expects the expired-account message. Fields are found by their label
 * through type, and shown polls for text without failing.
 */
package com.belbenix.multiplayer.ui.login

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.activity.ComponentActivity
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.belbenix.multiplayer.AndroidKeyStoreStandIn
import com.belbenix.multiplayer.StandIns
import com.belbenix.multiplayer.core.di.AppContainer
import com.belbenix.multiplayer.core.network.PanelUrl
import com.belbenix.multiplayer.core.util.AppError
import com.belbenix.multiplayer.core.util.UiState
import com.belbenix.multiplayer.ui.components.LocalPanelActions
import com.belbenix.multiplayer.ui.components.PanelActions
import com.belbenix.multiplayer.ui.loading.LoadingSplashScreen
import com.belbenix.multiplayer.ui.loading.LoadingViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, qualifiers = "w1280dp-h800dp")
class LoginScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    private lateinit var container: AppContainer
    private lateinit var viewModel: LoginViewModel
    /**
     * Set by login()'s onLoginSuccess. The tests that render through login() assert that it stays
     * false.
     */
    private var signedIn = false

    @Before
    fun setUp() {
        // The host's part: a network with internet access, as on a connected TV.
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        AndroidKeyStoreStandIn.install()
        PanelUrl.init(RuntimeEnvironment.getApplication())
        StandIns.reset()
        container = AppContainer(RuntimeEnvironment.getApplication())
        // Logging out clears any session left by an earlier test, so the null checks on account
        // info and credentials start from a signed-out state.
        runBlocking { container.authRepository.logout() }
        viewModel = LoginViewModel(container.authRepository, container.panelRepository)
    }

    private fun login() {
        // The test rule allows setContent only once per test, so each test either calls login() or
        // sets its own content.
        rule.setContent { LoginScreen(viewModel, onLoginSuccess = { signedIn = true }) }
    }

    /**
     * hasSetTextAction limits the match to editable fields, so the label text picks the field
     * rather than a caption. performTextInput adds to what the field already holds.
     */
    private fun type(label: String, text: String) = rule.onNode(hasSetTextAction() and hasText(label)).performTextInput(text)

    /**
     * Returns false instead of failing when no node matches, so it can serve as a waitUntil
     * condition.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** As the NavHost joins them: the login's onSuccess shows the loading screen, whose finish would open Home. */
    @Test
    fun signInThroughTheScreenEndsOnLoadingThatLoadsTheCatalog() {
        StandIns.activate("demo")
        val opened = mutableListOf<String>()
        var finished = false
        val loading = LoadingViewModel(container.catalogRepository, container.panelRepository)
        rule.setContent {
            // loggedIn swaps LoginScreen for LoadingSplashScreen inside one setContent, as the
            // navigation would.
            var loggedIn by remember { mutableStateOf(false) }
            // PanelActions is provided so that taps on the panel buttons are recorded in opened.
            // The deviceId is expected to be shown in groups of four, as "ABCD EFGH IJKL".
            CompositionLocalProvider(LocalPanelActions provides PanelActions(deviceId = "ABCDEFGHIJKL", open = { opened += it })) {
                if (!loggedIn) LoginScreen(viewModel, onLoginSuccess = { loggedIn = true })
                else LoadingSplashScreen(loading, onFinished = { finished = true })
            }
        }
        rule.onNodeWithText("ABCD EFGH IJKL").assertExists()
        rule.onNodeWithText("Ver cadastro do aparelho").performClick()
        rule.onNodeWithText("Suporte").performClick()
        // Each button passes its own label to open, in click order.
        assertEquals(listOf("Aparelho", "Suporte"), opened)

        type("Login", "demo")
        type("Senha", "demo123")
        rule.onNodeWithText("Entrar").performClick()
        // The main looper runs the view models' coroutines only when the rule idles it.
        rule.waitUntil(30_000) { rule.waitForIdle(); finished }

        // The loading screen's final message stays on screen after onFinished has run.
        rule.onNodeWithText("Catálogo pronto.").assertExists()
        // A sign-in through the UI must leave account info for "demo", a ready catalog and a
        // catalog sync time above zero.
        assertEquals("demo", runBlocking { container.authRepository.observeAccountInfo().first() }?.username)
        assertTrue(runBlocking { container.catalogRepository.isCatalogReady() })
        assertTrue(runBlocking { container.sessionDataStore.lastCatalogSync.first() } > 0)
    }

    @Test
    fun blankFieldsSetTheirErrorsAndSendNothing() {
        // With the account active, a request that did go out would succeed. The null checks at the
        // end therefore show that no request was made.
        StandIns.activate("demo")
        login()
        rule.onNodeWithText("Entrar").performClick()
        rule.waitForIdle()
        viewModel.uiState.value.let {
            assertEquals("Informe o usuário.", it.usernameError)
            assertEquals("Informe a senha.", it.passwordError)
            // submitState stays a Success despite the field errors, so validation failures are not
            // reported as a submit failure.
            assertTrue(it.submitState is UiState.Success)
        }
        assertTrue(shown("Informe o usuário."))

        type("Login", "demo")
        rule.onNodeWithText("Entrar").performClick()
        rule.waitForIdle()
        viewModel.uiState.value.let {
            // Only the filled field's error clears, and the password error remains.
            assertNull(it.usernameError)
            assertEquals("Informe a senha.", it.passwordError)
        }
        assertTrue(shown("Informe a senha."))
        assertFalse(signedIn)
        assertNull(runBlocking { container.authRepository.observeAccountInfo().first() })
        // Nothing reached credentialStorage either.
        assertNull(container.credentialStorage.getCredentials())
    }

    @Test
    fun expiredAccountShowsItsMessage() {
        // StandIns.activate is not called here, so after reset the login is expected to be refused
        // with AppError.AccountExpired's message.
        login()
        type("Login", "demo")
        type("Senha", "demo123")
        rule.onNodeWithText("Entrar").performClick()
        rule.waitUntil(30_000) { shown(AppError.AccountExpired.userMessage) }

        assertFalse(signedIn)
        // A refused login leaves no account info behind.
        assertNull(runBlocking { container.authRepository.observeAccountInfo().first() })
    }
}
