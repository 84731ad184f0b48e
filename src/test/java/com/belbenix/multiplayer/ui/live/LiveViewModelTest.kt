/*
 * Tests LiveViewModel without any UI. setUp builds a signed-in container and waits for the first
 * channel list. Each test then calls the view model and polls its uiState and the PlayerManager's
 * state through await. The tests cover filtering by favourites, the parental PIN prompt for an
 * adult category, and moving to another variant when a stream fails.
 */
package com.belbenix.multiplayer.ui.live

import android.os.Looper
import com.belbenix.multiplayer.StandIns
import com.belbenix.multiplayer.core.di.AppContainer
import com.belbenix.multiplayer.core.util.UiState
import com.belbenix.multiplayer.ui.signedInApp
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LiveViewModelTest {
    private lateinit var container: AppContainer
    /**
     * A getter, so it always reads the PlayerManager of the container that setUp assigned last.
     */
    private val player get() = container.playerManager
    private lateinit var vm: LiveViewModel

    @Before
    fun signInAndOpenLive() {
        container = signedInApp("demo" to "demo123")
        vm = LiveViewModel(container.catalogRepository, container.authRepository, player)
        await { channels().isNotEmpty() }
    }

    /**
     * Gives an empty list while channelsState is loading, empty or failed, so conditions compare
     * plain lists without casting.
     */
    private fun channels() = (vm.uiState.value.channelsState as? UiState.Success)?.data.orEmpty()

    /** Runs the main looper (and its clock) until [condition] holds; the stand-ins answer on their own threads. */
    private fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!condition()) {
            // The timeout message carries both the view model's and the player's state, to show
            // where the flow stopped.
            check(System.currentTimeMillis() < end) { "Timed out in state ${vm.uiState.value} ${player.playbackState.value}" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
    }

    @Test
    fun aFavoriteToggledFromTheListIsListedUnderFavorites() {
        vm.toggleFavorite(channels().first { it.id == "201" })
        // The "favorites" category id selects the favourites list, which should then hold only
        // channel 201.
        vm.selectCategory("favorites")
        await { channels().map { it.id } == listOf("201") }
        assertTrue(channels().single().isFavorite)

        vm.toggleFavorite(channels().single())
        // Removing the last favourite is expected to turn the state into UiState.Empty, not a
        // Success with an empty list.
        await { vm.uiState.value.channelsState == UiState.Empty }
    }

    @Test
    fun anAdultChannelAsksForThePinInsteadOfPlaying() {
        // Category "9" is expected to hold only channel 901.
        vm.selectCategory("9")
        await { channels().map { it.id } == listOf("901") }

        vm.onChannelClick(channels().single())

        await { player.parentalPrompt.value }
        // An empty contentId shows that nothing was handed to the player.
        assertEquals("", player.playbackState.value.contentId)
    }

    @Test
    fun aFailingStreamMovesToTheNextVariantOfTheChannel() {
        // Every account expired again: the stand-in now refuses the streams.
        StandIns.reset()

        // After reset, channel 101's stream is expected to fail. The view model should then move
        // to channel 102, and both the selection and the player must follow it.
        vm.onChannelClick(channels().first { it.id == "101" })

        await { vm.uiState.value.selectionState.playingChannelId == "102" }
        assertEquals("102", player.playbackState.value.contentId)
    }
}
