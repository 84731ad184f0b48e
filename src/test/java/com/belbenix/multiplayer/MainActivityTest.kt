package com.belbenix.multiplayer

import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import com.belbenix.multiplayer.domain.model.ContentType
import com.belbenix.multiplayer.domain.model.PlaybackRequest
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The app as Android starts it: MultiPlayerApplication, MainActivity and its NavHost, on the stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(application = MultiPlayerApplication::class, qualifiers = "w1280dp-h720dp-land")
class MainActivityTest {
    private val app get() = RuntimeEnvironment.getApplication() as MultiPlayerApplication
    private lateinit var scenario: ActivityScenario<MainActivity>

    private fun shown(text: String) = AppHost.shown(text)

    /** Lets the app run until [text] shows. */
    private fun await(text: String) {
        val end = System.currentTimeMillis() + 30_000
        while (!shown(text)) {
            check(System.currentTimeMillis() < end) { "\"$text\" never showed:\n" + AppHost.screen().joinToString("\n") }
            AppHost.run(100)
        }
    }

    private fun click(text: String, opens: String) {
        AppHost.click(text)
        await(opens)
    }

    private fun back(to: String) {
        scenario.onActivity { AppHost.key(it, "BACK") }
        await(to)
    }

    private fun start() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /** Leaves the process as the next test expects: the activity closed, the work it left on the main thread run. */
    @After
    fun close() {
        scenario.close()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun signIn() {
        StandIns.activate("demo")
        runBlocking { app.container.authRepository.login("demo", "demo123", remember = true) }
    }

    @Test
    fun coldStartWithNoSessionShowsLogin() {
        AppHost.prepare()
        start()
        await("Entrar")
        assertFalse(shown("Atualizar"))
    }

    @Test
    fun storedSessionOfAnActiveAccountGoesHomeThroughLoadingAndAResumeKeepsItsPlace() {
        AppHost.prepare()
        signIn()
        val catalog = app.container.catalogRepository
        assertFalse(runBlocking { catalog.isCatalogReady() })
        start()
        await("Atualizar")
        // Only the loading route fills the catalog: the start went through it.
        assertTrue(runBlocking { catalog.isCatalogReady() })
        // Leaving the app and coming back keeps it where it was.
        click("Filmes", opens = "Resgate no Porto")
        scenario.moveToState(Lifecycle.State.CREATED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        AppHost.run(3_000)
        assertTrue(shown("Resgate no Porto"))
        assertFalse(shown("Atualizar"))
    }

    @Test
    fun eachRouteOpensFromWhereTheAppLinksToIt() {
        AppHost.prepare()
        signIn()
        // A movie watched past 8 s: playing it asks first whether to resume.
        val movie = PlaybackRequest("1001", ContentType.MOVIE, "Resgate no Porto", "mp4", null)
        runBlocking { app.container.catalogRepository.saveProgress(movie, 60_000, 6_720_000, null) }
        start()
        await("Atualizar")
        // The classic home's cards, footer and settings button.
        click("TV ao vivo", opens = "Jornal 24 HD")
        // A channel plays in the mini player; clicking it again opens the fullscreen player.
        click("Jornal 24 HD", opens = "Player em tela cheia")
        click("Jornal 24 HD", opens = "Próximo canal")
        back(to = "Jornal 24 FHD")
        back(to = "Atualizar")
        click("Filmes", opens = "Resgate no Porto")
        click("Resgate no Porto", opens = "Assistir")
        click("Assistir", opens = "Continuar assistindo?")
        click("Começar do início", opens = "+10s")
        back(to = "Assistir")
        back(to = "Estrada Sem Volta")
        back(to = "Atualizar")
        click("Séries", opens = "Hospital Central")
        click("Hospital Central", opens = "Temporadas")
        back(to = "Turma do Quintal")
        back(to = "Atualizar")
        click("Futebol", opens = "Meus agendamentos")
        back(to = "Atualizar")
        click("Conta", opens = "Quem está assistindo?")
        click("Novo perfil", opens = "Entrar")
        // "Novo perfil" ended the active session: the account signs in there again.
        AppHost.type("Login", "demo")
        AppHost.type("Senha", "demo123")
        click("Entrar", opens = "Atualizar")
        click("Configurações", opens = "Retomar de onde parou")
        back(to = "Atualizar")
        click("Gravações", opens = "Nenhuma gravação encontrada.")
        back(to = "Atualizar")
        // Back closes an open dialog, the device panel, and home does not ask to close; a second back asks.
        click("Aparelho", opens = "Perfil e conta")
        scenario.onActivity { AppHost.key(it, "BACK") }
        AppHost.run(1_000)
        assertFalse(shown("Perfil e conta") || shown("Fechar aplicativo?"))
        back(to = "Fechar aplicativo?")
        click("Cancelar", opens = "Atualizar")
        // The cinema home's dock links Favorites, Movies and Series too; back returns to its shelves ("Canais recentes").
        StandIns.panel("device", """{"device_id":"${app.container.panelClient.deviceId}","customization":{"home_layout":{"theme":"cinema"}}}""")
        click("Atualizar", opens = "Favoritos")
        click("Favoritos", opens = "Nenhum conteúdo encontrado.")
        back(to = "Canais recentes")
        click("Filmes", opens = "Assistidos recentemente")
        back(to = "Canais recentes")
        click("Séries", opens = "Animação")
        back(to = "Canais recentes")
    }
}
