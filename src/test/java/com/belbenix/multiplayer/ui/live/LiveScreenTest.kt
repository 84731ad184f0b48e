/*
 * Drives LiveScreen in Compose UI tests under Robolectric, using a container from signedInApp and
 * a LiveViewModel built from that container's repositories and PlayerManager. The first test goes
 * from the landscape category list to a channel. It checks what the PlayerManager plays and how
 * often onOpenFullscreen runs, then opens a guide row. The second test checks that the portrait
 * menu opens again after a tap beside it has closed it. Loads finish on other threads and on the
 * main looper's clock, so awaitText moves that clock forward itself while it polls for text.
 */
package com.belbenix.multiplayer.ui.live

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotDisplayed
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import com.belbenix.multiplayer.MultiPlayerApplication
import com.belbenix.multiplayer.ui.signedInApp
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The qualifiers give a 1280x720 dp landscape screen, which matches isLandscape = true in the
 * first test. The portrait test keeps that screen size and only passes isLandscape = false.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = MultiPlayerApplication::class, qualifiers = "w1280dp-h720dp-land")
class LiveScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    /** Runs the main looper (and its clock) and the composition until [text] shows. */
    private fun awaitText(text: String) {
        // The 30 s limit is wall time. The looper's clock moves 100 ms on each pass, so it runs
        // far ahead of the limit.
        val end = System.currentTimeMillis() + 30_000
        // Substring matching lets a prefix such as "Esporte Total HD · " match a longer label.
        while (rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isEmpty()) {
            check(System.currentTimeMillis() < end) { "\"$text\" never showed" }
            // idleFor runs every task due within the next 100 ms of looper time, so delayed posts
            // fire without real waiting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // The short real sleep gives background threads time to deliver results before the
            // next check.
            Thread.sleep(10)
        }
    }

    @Test
    fun listsACategorysChannelsPlaysInTheMiniPlayerThenFullscreenAndShowsTheGuide() {
        val container = signedInApp("demo" to "demo123")
        val vm = LiveViewModel(container.catalogRepository, container.authRepository, container.playerManager)
        // Counts onOpenFullscreen calls. The first tap on a channel must leave it at 0, and a
        // second tap on the same channel must raise it to 1.
        var fullscreen = 0
        rule.setContent {
            LiveScreen(vm, isLandscape = true, isTv = false, playerManager = container.playerManager, onOpenFullscreen = { fullscreen++ }, onBack = {})
        }

        // Waits for one category label before the non-waiting assertExists checks on the others,
        // so the whole list has loaded first.
        awaitText("XXX Adultos +18")
        listOf("Todos", "Assistidos recentemente", "Favoritos", "Notícias", "Infantil").forEach { rule.onNodeWithText(it).assertExists() }
        // hasClickAction picks the clickable category row rather than any other node with the same
        // text.
        rule.onNode(hasText("Esportes") and hasClickAction()).performClick()
        awaitText("Arena Sport SD")
        // Once "Esportes" is selected, a channel from another category must not be a clickable
        // row, so the list is replaced rather than appended to.
        rule.onNode(hasText("Jornal 24 HD") and hasClickAction()).assertDoesNotExist()

        val channel = rule.onNode(hasText("Esporte Total HD") and hasClickAction())
        channel.performClick()
        // "Gravações" showing marks the mini player's content as ready, so the playback state can
        // be read after it.
        awaitText("Gravações")
        // contentId "201" ties the row "Esporte Total HD" to the id the player received.
        assertEquals("201", container.playerManager.playbackState.value.contentId)
        assertEquals(0, fullscreen)
        // The guide entry arrives after playback starts, so it is awaited on its own.
        awaitText("Futebol ao Vivo")

        // This second tap hits the channel that is already playing. It is expected to call
        // onOpenFullscreen instead of counting as a new selection, and waitForIdle lets the
        // click's callback run first.
        channel.performClick()
        rule.waitForIdle()
        assertEquals(1, fullscreen)

        // A row of the guide opens the programme's recording dialog.
        rule.onAllNodes(hasText("Futebol ao Vivo", substring = true) and hasClickAction())[0].performClick()
        // The recording dialog's title is expected to begin with the channel name followed by " ·
        // ".
        awaitText("Esporte Total HD · ")
    }

    /**
     * The loop runs twice, so a menu that opens once but fails to open after the outside tap also
     * fails the test.
     */
    @Test
    fun thePortraitMenuOpensTheCategoriesAgainAfterATapBesideThemClosedThem() {
        val container = signedInApp("demo" to "demo123")
        val vm = LiveViewModel(container.catalogRepository, container.authRepository, container.playerManager)
        rule.setContent {
            LiveScreen(vm, isLandscape = false, isTv = false, playerManager = container.playerManager, onOpenFullscreen = {}, onBack = {})
        }
        awaitText("Esportes")
        repeat(2) {
            // Beside "Voltar", the menu button.
            rule.onAllNodes(hasClickAction())[1].performClick()
            rule.waitForIdle()
            rule.onNodeWithText("Esportes").assertIsDisplayed()
            // A tap 10 px from the right edge, at mid-height, lands beside the open menu and is
            // expected to close it.
            rule.onRoot().performTouchInput { click(Offset(width - 10f, centerY)) }
            rule.waitForIdle()
            rule.onNodeWithText("Esportes").assertIsNotDisplayed()
        }
    }
}
