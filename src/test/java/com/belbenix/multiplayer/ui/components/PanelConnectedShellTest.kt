/*
 * Drives PanelConnectedShell against the StandIns backend. Each test sets a panel response,
 * composes the shell around content whose buttons call LocalPanelActions, and waits for the panel
 * client's first state before acting through the shell's dialogs. Setup gives the device a network
 * with internet capability, installs AndroidKeyStoreStandIn, resets StandIns and builds a new
 * AppContainer that starts signed out. The counters ready and unlocked record the shell's
 * callbacks. The tests cover profile sign-in from the device section, reading a message, sending a
 * report, changing the parental PIN, and the blocked and maintenance gates.
 */
package com.belbenix.multiplayer.ui.components

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.belbenix.multiplayer.AndroidKeyStoreStandIn
import com.belbenix.multiplayer.StandIns
import com.belbenix.multiplayer.core.di.AppContainer
import com.belbenix.multiplayer.core.network.PanelUrl
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.time.Duration

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, qualifiers = "w1280dp-h800dp")
class PanelConnectedShellTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    private lateinit var container: AppContainer
    /**
     * Incremented by onSessionReady; the profile sign-in test waits for it to rise above zero.
     */
    private var ready = 0
    /**
     * Incremented only when the callback passed to authorizeAdult runs, so it stays 0 after a
     * rejected PIN and becomes 1 after the right one.
     */
    private var unlocked = 0

    @Before
    fun setUp() {
        // The host's part: a network with internet access, as on a connected TV.
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // The capability is attached to the active network, so connectivity queries about that
        // network report internet access.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        AndroidKeyStoreStandIn.install()
        PanelUrl.init(RuntimeEnvironment.getApplication())
        // StandIns is reset before the AppContainer is built, so the container is created after
        // the reset.
        StandIns.reset()
        container = AppContainer(RuntimeEnvironment.getApplication())
        // The container starts signed out, so tests that need an account call signIn. The
        // device-section test relies on this: the account it checks is set only by the linked
        // profile.
        runBlocking { container.authRepository.logout() }
    }

    /** The shell around content whose buttons use the shell's actions, as the screens do. */
    private fun shell() {
        rule.setContent {
            // onSessionInvalid is left empty; no test here checks that path.
            PanelConnectedShell(container, onSessionReady = { ready++ }, onSessionInvalid = {}) {
                val actions = LocalPanelActions.current
                Column {
                    Text("Conteúdo do app")
                    // Each label becomes a button that passes it to actions.open, which the tests
                    // use to open the shell's section with that name.
                    listOf("Aparelho", "Mensagens").forEach {
                        Button(onClick = { actions.open(it) }) { Text("Abrir $it") }
                    }
                    // The context carries an id, a type and a title; the report dialog shows the
                    // title, which aReportIsSentAndItsProtocolShown asserts.
                    Button(onClick = { actions.report(ContentReportContext("1001", "movie", "Resgate no Porto")) }) { Text("Relatar") }
                    Button(onClick = { actions.authorizeAdult { unlocked++ } }) { Text("Adulto") }
                }
            }
        }
        // The panel client's state is null until it is first filled, so the safe call yields false
        // until a state with a "profiles" key arrives.
        rule.waitUntil(10_000) { container.panelClient.state.value?.containsKey("profiles") == true }
    }

    private fun signIn() {
        StandIns.activate("demo")
        runBlocking { container.authRepository.login("demo", "demo123", remember = true) }
    }

    /**
     * hasSetTextAction limits the match to editable fields, so plain text nodes with the same
     * words, such as a button label, are not matched.
     */
    private fun field(label: String) = rule.onNode(hasSetTextAction() and hasText(label))

    @Test
    fun deviceSectionSignsInWithALinkedProfile() {
        StandIns.activate("demo")
        val dns = StandIns.xtreamUrl.trimEnd('/')
        // The device response links one enabled profile whose credentials match the demo account,
        // so choosing it can sign in.
        StandIns.panel(
            "device",
            """{"device_id":"","profiles":[{"id":"a1","username":"demo","password":"demo123","dns":"$dns",""" +
                """"server_id":"1","server_name":"Servidor Principal","enabled":true,"revision":"1"}]}"""
        )
        shell()
        rule.onNodeWithText("Abrir Aparelho").performClick()
        // The server name appears only once the device section has listed the linked profile.
        rule.waitUntilExactlyOneExists(hasText("Servidor Principal"), 10_000)
        rule.onNodeWithText("Usar").performClick()

        // A sign-in through the profile ends with onSessionReady, which increments ready.
        rule.waitUntil(15_000) { ready > 0 }
        assertEquals("demo", runBlocking { container.authRepository.observeAccountInfo().first() }?.username)
        assertEquals(dns, container.panelRepository.activeDns)
    }

    @Test
    fun aMessageReadIsGone() {
        signIn()
        shell()
        rule.onNodeWithText("Abrir Mensagens").performClick()
        rule.waitUntilExactlyOneExists(hasText("Novos filmes de ação chegaram ao catálogo."), 10_000)
        // There are two "Entendi" buttons. The later checks show that the second one belongs to
        // the new-movies message, because that message goes away while the welcome message stays.
        rule.onAllNodesWithText("Entendi")[1].performClick()
        // The in-progress label disappearing means the read request has finished.
        rule.waitUntilDoesNotExist(hasText("Ação em andamento"), 10_000)

        // The read reaches the panel; the sync loop's next round brings the state without it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        rule.waitUntilDoesNotExist(hasText("Novos filmes de ação chegaram ao catálogo."), 10_000)
        rule.onNodeWithText("Bem-vindo ao MultiPlayer! Bons filmes e boas séries.").assertExists()
    }

    @Test
    fun aReportIsSentAndItsProtocolShown() {
        shell()
        rule.onNodeWithText("Relatar").performClick()
        rule.onNodeWithText("Resgate no Porto").assertExists()
        rule.onNodeWithText("Enviar chamado").performClick()

        // A substring match is used because only the start of the protocol text is fixed; the rest
        // follows "R".
        rule.waitUntilExactlyOneExists(hasText("Chamado enviado. Protocolo: R", substring = true), 10_000)
    }

    @Test
    fun parentalPinChangedThenOnlyTheNewOneUnlocks() {
        signIn()
        shell()
        rule.onNodeWithText("Abrir Aparelho").performClick()
        rule.onNodeWithText("Controle parental").performClick()
        // "0000" is accepted as the current PIN here, since the success text follows.
        field("PIN atual").performTextInput("0000")
        field("Novo PIN").performTextInput("1234")
        rule.onNodeWithText("Alterar PIN").performClick()
        rule.waitUntilExactlyOneExists(hasText("PIN alterado neste aparelho."), 10_000)
        rule.onNodeWithText("Fechar").performClick()

        rule.onNodeWithText("Adulto").performClick()
        // The old PIN must now be rejected and unlocked must stay at 0.
        field("PIN").performTextInput("0000")
        rule.onNodeWithText("Desbloquear").performClick()
        rule.waitUntilExactlyOneExists(hasText("PIN incorreto ou não configurado no painel."), 10_000)
        assertEquals(0, unlocked)

        // The field is cleared first because performTextInput adds to the text already in the
        // field.
        field("PIN").performTextClearance()
        field("PIN").performTextInput("1234")
        rule.onNodeWithText("Desbloquear").performClick()
        rule.waitUntil(10_000) { unlocked == 1 }
        // The PIN dialog closes once the unlock succeeds.
        rule.waitUntilDoesNotExist(hasText("Desbloquear"), 10_000)
    }

    @Test
    fun aBlockedAccountShowsTheAccessGate() {
        // A device response flagged blocked, with a message that the gate must show.
        StandIns.panel("device", """{"device_id":"","blocked":true,"message":"Conta bloqueada pelo painel."}""")
        shell()
        rule.waitUntilExactlyOneExists(hasText("Acesso bloqueado"), 10_000)
        rule.onNodeWithText("Conta bloqueada pelo painel.").assertExists()
        // The gate replaces the wrapped content, so the content's text must be absent.
        rule.onNodeWithText("Conteúdo do app").assertDoesNotExist()
    }

    @Test
    fun maintenanceReplacesTheApp() {
        // Maintenance comes as an object with an enabled flag and a message; the message replaces
        // the app.
        StandIns.panel("device", """{"device_id":"","maintenance":{"enabled":true,"message":"Voltamos às 18h."}}""")
        shell()
        rule.waitUntilExactlyOneExists(hasText("Voltamos às 18h."), 10_000)
        rule.onNodeWithText("Sistema em manutenção").assertExists()
        rule.onNodeWithText("Conteúdo do app").assertDoesNotExist()
    }
}
