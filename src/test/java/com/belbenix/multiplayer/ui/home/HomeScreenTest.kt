/*
 * Tests the home screens with a new AppContainer signed in as "demo" before each test, after the
 * device is given a network with internet capability. The classic HomeScreen is composed under
 * LocalPanelState taken from the panel client, so its cards follow the panel's customization.
 * Tests check the account name, which cards appear, and that clicking a card reports its
 * HomeDestination. Other tests cover a catalog refresh against an unreachable server and then a
 * reachable one, CinemaHomeScreen shelves that leave out adult titles, and a global message whose
 * dismissal lasts across new containers.
 */
package com.belbenix.multiplayer.ui.home

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.activity.ComponentActivity
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.belbenix.multiplayer.AndroidKeyStoreStandIn
import com.belbenix.multiplayer.StandIns
import com.belbenix.multiplayer.core.di.AppContainer
import com.belbenix.multiplayer.core.network.ActiveServer
import com.belbenix.multiplayer.core.network.PanelUrl
import com.belbenix.multiplayer.core.util.AppError
import com.belbenix.multiplayer.ui.components.LocalPanelState
import com.belbenix.multiplayer.ui.navigation.HomeDestination
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, qualifiers = "w1280dp-h800dp")
class HomeScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    private lateinit var container: AppContainer

    /** The app after sign-in with the stand-in's demo account, made active by this test. */
    @Before
    fun signIn() {
        // The host's part: a network with internet access, as on a connected TV.
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        AndroidKeyStoreStandIn.install()
        PanelUrl.init(RuntimeEnvironment.getApplication())
        StandIns.reset()
        StandIns.activate("demo")
        container = AppContainer(RuntimeEnvironment.getApplication())
        runBlocking { container.authRepository.login("demo", "demo123", remember = true) }
    }

    /**
     * Defaults to the test's container; the global-message test passes new containers to act like
     * an app restart.
     */
    private fun viewModel(app: AppContainer = container) = HomeViewModel(app.catalogRepository, app.authRepository, app.panelRepository)

    private fun showClassicHome(viewModel: HomeViewModel, onNavigate: (HomeDestination) -> Unit = {}) {
        rule.setContent {
            // The panel shell provides the device's panel state to every screen.
            CompositionLocalProvider(LocalPanelState provides container.panelClient.state.collectAsState().value) {
                HomeScreen(viewModel, isLoggedIn = true, onNavigate = onNavigate, onOpenSettings = {}, onOpenRecordings = {}, onLogout = {}, onExitApp = {})
            }
        }
    }

    /**
     * Waits up to 30 seconds for any node whose text matches exactly.
     */
    private fun waitForText(text: String) =
        rule.waitUntil(30_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun classicHomeShowsTheAccountAndTheAllowedCardsAndACardOpensItsRoute() {
        // The response picks the classic theme and turns the football feature off, which is why
        // the Futebol card must be absent.
        StandIns.panel("device", """{"device_id":"${container.panelClient.deviceId}","customization":{"home_layout":{"theme":"classic"},"features":{"football":false}}}""")
        // The refresh loads the new device response into panel state before the screen is
        // composed.
        runBlocking { container.panelClient.refresh() }
        val opened = mutableListOf<HomeDestination>()
        showClassicHome(viewModel()) { opened += it }

        waitForText("demo")
        listOf("TV ao vivo", "Filmes", "Séries", "Atualizar", "Conta", "Gravações", "Sair").forEach { rule.onNodeWithText(it).assertExists() }
        rule.onNodeWithText("Futebol").assertDoesNotExist()

        rule.onNodeWithText("Séries").performClick()
        rule.onNodeWithText("Conta").performClick()
        // Destinations are recorded in click order.
        assertEquals(listOf(HomeDestination.Series, HomeDestination.Account), opened)
    }

    @Test
    fun refreshReloadsTheCatalogAndReportsAFailure() {
        // The cache is cleared so that isCatalogReady reflects only the outcome of the refreshes
        // below.
        runBlocking { container.catalogRepository.clearCatalogCache() }
        // The current base URL is saved so it can be restored for the second refresh.
        val xtream = ActiveServer.baseUrl
        // The Xtream server stops answering: nothing listens on its address any more.
        ActiveServer.baseUrl = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/"
        showClassicHome(viewModel())

        rule.onNodeWithText("Atualizar").performClick()
        waitForText(AppError.NoInternet.userMessage)
        // A failed refresh leaves the catalog not ready.
        assertFalse(runBlocking { container.catalogRepository.isCatalogReady() })

        // With the saved URL back in place, the next refresh reaches the server.
        ActiveServer.baseUrl = xtream
        rule.onNodeWithText("Atualizar").performClick()
        waitForText("Catálogo atualizado.")
        assertTrue(runBlocking { container.catalogRepository.isCatalogReady() })
    }

    @Test
    fun cinemaHomeShowsTheCatalogShelvesAndAPosterOpensDetails() {
        // The catalog is loaded before composing so the shelves have titles to show.
        runBlocking { container.catalogRepository.refreshCatalog(force = false) }
        val opened = mutableListOf<HomePoster>()
        rule.setContent { CinemaHomeScreen(viewModel(), onOpen = { opened += it }, onExit = {}) }

        waitForText("Resgate no Porto")
        rule.onNodeWithText("Hospital Central").assertExists()
        // Adult titles stay off the home.
        rule.onNodeWithText("Noites Quentes").assertDoesNotExist()

        // The hero shows the title too; the shelf's poster is the one to click.
        rule.onAllNodesWithText("Resgate no Porto").filterToOne(hasClickAction()).performClick()
        // Exactly one item was opened, of kind "movie" with id "1001".
        assertEquals(listOf("movie:1001"), opened.map { "${it.kind}:${it.id}" })
    }

    @Test
    fun globalMessageIsDismissedForGood() {
        // The config response is set after the @Before sign-in, so only containers built from here
        // on read the message.
        StandIns.panel("config", """{"global_message":"Manutenção hoje às 23h."}""")
        // Set after this sign-in: the app started again (a new container) reads it.
        showClassicHome(viewModel(AppContainer(RuntimeEnvironment.getApplication())))

        waitForText("Manutenção hoje às 23h.")
        rule.onNodeWithText("Ok").performClick()
        // Ok hides the message at once.
        rule.onNodeWithText("Manutenção hoje às 23h.").assertDoesNotExist()

        // Started once more, the app fetches the same message and keeps it dismissed.
        val again = viewModel(AppContainer(RuntimeEnvironment.getApplication()))
        // again is never composed, so the test waits on its own uiState until the fetched message
        // is non-blank, calling waitForIdle on each check.
        rule.waitUntil(30_000) { rule.waitForIdle(); again.uiState.value.globalMessage.isNotBlank() }
        // The message was fetched but is not shown, because the earlier dismissal persisted beyond
        // the container that made it.
        assertFalse(again.uiState.value.showGlobalMessage)
    }
}
