/*
 * Tests FullscreenPlayerScreen together with a PlayerManager built on the application, whose
 * ExoPlayer loads from StandIns.xtreamUrl. setUp resets StandIns and points ActiveServer.baseUrl
 * there before building the manager. Each test calls play with a PlaybackRequest and a credentials
 * pair. It then checks the player's media item and position, or the manager's playbackState and
 * parentalPrompt. waitFor interleaves real sleeps, looper time and Compose idling, because
 * loading, retries and UI updates each move on a different thread or clock.
 */
package com.belbenix.multiplayer.ui.player

import android.os.Looper
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.belbenix.multiplayer.AndroidKeyStoreStandIn
import com.belbenix.multiplayer.MultiPlayerApplication
import com.belbenix.multiplayer.StandIns
import com.belbenix.multiplayer.core.network.ActiveServer
import com.belbenix.multiplayer.core.player.PlayerManager
import com.belbenix.multiplayer.core.util.UiState
import com.belbenix.multiplayer.domain.model.AspectMode
import com.belbenix.multiplayer.domain.model.ContentType
import com.belbenix.multiplayer.domain.model.LiveChannel
import com.belbenix.multiplayer.domain.model.PlaybackRequest
import com.belbenix.multiplayer.ui.live.LiveViewModel
import com.belbenix.multiplayer.ui.signedInApp
import java.time.Duration
import kotlin.concurrent.thread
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = MultiPlayerApplication::class)
class FullscreenPlayerTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    /**
     * Replaced in every setUp. The channel test uses its container's own PlayerManager instead.
     */
    private lateinit var manager: PlayerManager

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        StandIns.reset()
        ActiveServer.baseUrl = StandIns.xtreamUrl
        manager = PlayerManager(RuntimeEnvironment.getApplication())
    }

    // ExoPlayer loads on its own threads; the app's retries wait on the main looper's clock.
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Timed out in state ${manager.playbackState.value}" }
            // The sleep comes first, so the player's threads can post their results before the
            // looper runs them.
            Thread.sleep(20)
            // Advancing the looper clock by 100 ms lets retries that are delayed on the main
            // looper fire.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // waitForIdle then lets the composition show the new state.
            rule.waitForIdle()
        }
    }

    @Test
    fun movieOpensFullscreenOnTheStandInsUrlAndTheControlsReachThePlayer() {
        StandIns.activate("demo")
        // The URL is built as movie/user/password/id.extension after the base URL. For id 1001 and
        // extension mp4 that gives movie/demo/demo123/1001.mp4.
        manager.play(PlaybackRequest("1001", ContentType.MOVIE, "Resgate no Porto", "mp4", null), "demo" to "demo123")
        var closed = false
        rule.setContent { FullscreenPlayerScreen(manager, onBack = { closed = true }) }

        // The media item is read right after play, without waiting, so play is expected to set it
        // at once.
        val uri = manager.player.currentMediaItem?.localConfiguration?.uri.toString()
        assertEquals(StandIns.xtreamUrl + "movie/demo/demo123/1001.mp4", uri)
        rule.onNodeWithText("Resgate no Porto").assertExists()
        // Seeks are checked only once isPlaying is false, so currentPosition cannot move between a
        // click and its check.
        waitFor { !manager.playbackState.value.isPlaying }

        rule.onNodeWithText("+10s").performClick()
        // "+10s" moves from 0 to 10 000 ms, and "-10s" then returns to 0.
        assertEquals(10_000L, manager.player.currentPosition)
        rule.onNodeWithText("-10s").performClick()
        assertEquals(0L, manager.player.currentPosition)

        // Leaving pauses; Play then starts it again.
        rule.onNodeWithText("Voltar").performClick()
        // onBack only sets closed, so the screen stays composed and its Play button can still be
        // pressed. Cleared playWhenReady shows that leaving paused the player.
        assertTrue(closed)
        assertFalse(manager.player.playWhenReady)
        rule.onNodeWithText("Play").performClick()
        assertTrue(manager.player.playWhenReady)
    }

    @Test
    fun anAdultTitleAskedFromAnotherThreadStopsTheMovieOnThePlayersThreadAndAsksForThePin() {
        StandIns.activate("demo")
        manager.play(PlaybackRequest("1001", ContentType.MOVIE, "Resgate no Porto", "mp4", null), "demo" to "demo123")
        // Holds whatever play threw on the other thread. It is read only after join has returned.
        var failure: Throwable? = null
        thread {
            failure = runCatching {
                // Called off the main thread, this play must not throw, which the null check on
                // failure confirms.
                manager.play(PlaybackRequest("1002", ContentType.MOVIE, "Noite XXX", "mp4", null), "demo" to "demo123")
            }.exceptionOrNull()
        }.join()
        // idle runs what play posted to the main looper. Only after that are the prompt and the
        // stopped player visible.
        shadowOf(Looper.getMainLooper()).idle()

        assertNull(failure)
        assertTrue(manager.parentalPrompt.value)
        // With no current media item, the movie that was already playing has been stopped as well,
        // not only the new title refused.
        assertNull(manager.player.currentMediaItem)
    }

    @Test
    fun liveAspectButtonCyclesFitFillZoom() {
        StandIns.activate("demo")
        manager.play(PlaybackRequest("101", ContentType.LIVE, "Jornal 24 HD", "ts", null), "demo" to "demo123")
        rule.setContent { FullscreenPlayerScreen(manager, onBack = {}) }

        // Each pair is the button label before the click and the aspect mode after it: Ajustar
        // gives FILL, Preencher gives ZOOM and Zoom gives FIT, which closes the cycle.
        for ((label, next) in listOf("Ajustar" to AspectMode.FILL, "Preencher" to AspectMode.ZOOM, "Zoom" to AspectMode.FIT)) {
            rule.onNodeWithText(label).performClick()
            assertEquals(next, manager.playbackState.value.aspectMode)
        }
        // After three clicks the label is back at "Ajustar".
        rule.onNodeWithText("Ajustar").assertExists()
    }

    @Test
    fun refusedStreamShowsTheErrorAndRetryTriesAgain() {
        // The account is not active, so the stand-in refuses the stream under every extension and retry.
        manager.play(PlaybackRequest("1001", ContentType.MOVIE, "Resgate no Porto", "mp4", null), "familia" to "casa2024")
        rule.setContent { FullscreenPlayerScreen(manager, onBack = {}) }

        // Polled, because the error is set only after retries that run on the looper's clock.
        waitFor { manager.playbackState.value.errorMessage != null }
        rule.onNodeWithText("Falha de conexão com o stream.").assertExists()

        // The click is expected to set isBuffering at once and remove the button. The second wait
        // shows that the new attempt fails the same way.
        rule.onNodeWithText("Tentar novamente").performClick()
        assertTrue(manager.playbackState.value.isBuffering)
        rule.onNodeWithText("Tentar novamente").assertDoesNotExist()
        waitFor { manager.playbackState.value.errorMessage != null }
    }

    @Test
    fun channelUpSwitchesToTheNextChannelOfTheList() {
        // The container's PlayerManager is used, so the LiveViewModel and the screen share one
        // player.
        val container = signedInApp("demo" to "demo123")
        val live = LiveViewModel(container.catalogRepository, container.authRepository, container.playerManager)
        var channels = emptyList<LiveChannel>()
        // The condition also stores the list in channels once channelsState is a Success.
        waitFor { (live.uiState.value.channelsState as? UiState.Success)?.data?.also { channels = it } != null }
        // Needs at least three channels, because CH+ from index 1 is expected to play index 2.
        live.selectChannel(channels[1])
        waitFor { container.playerManager.playbackState.value.contentId == channels[1].id }
        // liveViewModel gives the screen the channel list that CH+ steps through.
        rule.setContent { FullscreenPlayerScreen(container.playerManager, onBack = {}, liveViewModel = live) }
        rule.waitForIdle()

        // The remote's CH+ key, as the activity receives it.
        rule.runOnUiThread { rule.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_UP)) }

        // Success means the key changed the playing contentId to the next channel's id.
        waitFor { container.playerManager.playbackState.value.contentId == channels[2].id }
    }
}
