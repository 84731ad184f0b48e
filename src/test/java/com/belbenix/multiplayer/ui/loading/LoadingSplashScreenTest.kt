/*
 * Checks that LoadingSplashScreen shows an error when the Xtream server stops answering, then
 * loads the catalog and calls onFinished after a retry. The order of setup matters. The network
 * capability and the keystore come first, then PanelUrl.init and the AppContainer. StandIns are
 * reset and "demo" is activated before login. ActiveServer.baseUrl points at a dead port only
 * after login has finished, so only the catalog load meets it.
 */
package com.belbenix.multiplayer.ui.loading

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.activity.ComponentActivity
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
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, qualifiers = "w1280dp-h800dp")
class LoadingSplashScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun xtreamDownShowsTheErrorAndRetryLoadsTheCatalog() {
        // The host's part: a network with internet access, as on a connected TV.
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // With internet capability set on the active network, the test still expects
        // AppError.NoInternet's message, so an unreachable server is reported with that message.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        AndroidKeyStoreStandIn.install()
        PanelUrl.init(RuntimeEnvironment.getApplication())
        StandIns.reset()
        StandIns.activate("demo")
        val container = AppContainer(RuntimeEnvironment.getApplication())
        // runBlocking waits for login to complete before the server address is replaced.
        runBlocking { container.authRepository.login("demo", "demo123", remember = true) }
        // The Xtream server stops answering: nothing listens on its address any more.
        ActiveServer.baseUrl = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/"
        // The port above came from ServerSocket(0), and use closed that socket at once, so
        // connections to the port are refused. The view model is built after the switch, so its
        // first load already fails.
        val viewModel = LoadingViewModel(container.catalogRepository, container.panelRepository)
        var finished = false
        rule.setContent { LoadingSplashScreen(viewModel, onFinished = { finished = true }) }
        // The retry button appearing marks the end of the failed load.
        rule.waitUntil(30_000) { rule.onAllNodesWithText("Tentar novamente").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText(AppError.NoInternet.userMessage).assertExists()
        // onFinished must not run while the error is shown.
        assertFalse(finished)

        // baseUrl is restored before the click, so the retry reaches the server.
        ActiveServer.baseUrl = StandIns.xtreamUrl
        rule.onNodeWithText("Tentar novamente").performClick()
        // The main looper runs the view models' coroutines only when the rule idles it.
        rule.waitUntil(30_000) { rule.waitForIdle(); finished }
        // Checks the repository itself, not only that the callback ran.
        assertTrue(runBlocking { container.catalogRepository.isCatalogReady() })
    }
}
