/*
 * Shows the live-TV destination, wiring LiveScreen's fullscreen and back actions to the navigation
 * controller and the container's player manager, while a caller-owned channel request state
 * re-runs an effect each time it changes.
 */
package com.belbenix.multiplayer.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.belbenix.multiplayer.core.di.AppContainer
import com.belbenix.multiplayer.ui.AppViewModelFactory
import com.belbenix.multiplayer.ui.live.LiveScreen
import com.belbenix.multiplayer.ui.live.LiveViewModel

class LiveRouteContent(
    private val factory: AppViewModelFactory,
    private val isTelevision: Boolean,
    private val isLandscape: Boolean,
    private val container: AppContainer,
    private val navController: NavHostController,
    private val requestedChannel: MutableState<String?>,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
            // Kept by the nearest ViewModelStoreOwner, so recomposition reuses the same model.
            val model: LiveViewModel = viewModel(factory = factory)

            val requested = requestedChannel.value

            // Reading the value here subscribes this screen to it; a new value cancels any effect
            // still running and starts another, which gets the state holder itself.
            LaunchedEffect(requested) {
                channelRequestEffect(requestedChannel, model)
            }

            LiveScreen(
                viewModel = model,
                isTv = isTelevision,
                isLandscape = isLandscape,
                playerManager = container.playerManager,
                onOpenFullscreen = {
                    navController.navigate(FullscreenPlayerRoute) {
                        // Stops a second fullscreen entry from stacking when one is already on
                        // top.
                        launchSingleTop = true
                    }
                },
                onBack = {
                    container.playerManager.stopPlayback()
                    navController.popBackStack()
                },
            )
    }
}
