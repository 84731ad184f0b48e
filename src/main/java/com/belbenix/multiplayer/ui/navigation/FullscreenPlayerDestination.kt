/*
 * Shows the fullscreen player for the shared player manager and decides whether leaving it stops
 * playback. It reads the current content type, looks for a live screen entry on the back stack
 * and, for live content, takes the LiveViewModel scoped to that entry so the fullscreen view
 * shares the live screen's state.
 */
package com.belbenix.multiplayer.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.belbenix.multiplayer.core.di.AppContainer
import com.belbenix.multiplayer.domain.model.ContentType
import com.belbenix.multiplayer.ui.AppViewModelFactory
import com.belbenix.multiplayer.ui.live.LiveViewModel
import com.belbenix.multiplayer.ui.player.FullscreenPlayerScreen

internal class FullscreenPlayerDestination(
    private val container: AppContainer,
    private val factory: AppViewModelFactory,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        val playbackState by container.playerManager.playbackState.collectAsState()
        val isLive = playbackState.contentType == ContentType.LIVE
        val liveParentEntry =
            remember(backStackEntry) {
                // getBackStackEntry throws when the route is not on the stack, so runCatching
                // turns that case into null; remember keys on this entry, so the lookup runs once
                // per entry rather than on every recomposition.
                runCatching {
                    navController.getBackStackEntry(LiveRoute)
                }.getOrNull()
            }
        val liveViewModel: LiveViewModel? =
            if (isLive && liveParentEntry != null) {
                // Passing the live entry as the store owner gives back any LiveViewModel that
                // screen already created through the same store, instead of a new one owned by
                // this destination.
                viewModel(viewModelStoreOwner = liveParentEntry, factory = factory)
            } else {
                null
            }
        FullscreenPlayerScreen(
            playerManager = container.playerManager,
            onBack = { navController.popBackStack() },
            // Live content opened from neither the live nor the football screen is treated like non-live content.
            stopOnExit =
                !isLive ||
                    (
                        liveParentEntry == null &&
                            navController
                                .runCatching {
                                    // Example: live content with neither a live nor a football
                                    // entry on the stack gives stopOnExit true; with a football
                                    // entry present it gives false.
                                    getBackStackEntry(FootballRoute)
                                }.getOrNull() == null
                    ),
            liveViewModel = liveViewModel,
        )
    }
}
