/*
 * Builds the content lambda for the football destination, binding a FootballViewModel from the
 * shared factory to FootballScreen. Going back stops playback through the container's player
 * manager before popping, while opening fullscreen leaves playback running.
 */
package com.belbenix.multiplayer.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.belbenix.multiplayer.core.di.AppContainer
import com.belbenix.multiplayer.ui.AppViewModelFactory
import com.belbenix.multiplayer.ui.football.FootballScreen
import com.belbenix.multiplayer.ui.football.FootballViewModel

/**
 * The launchSingleTop flag stops repeated fullscreen requests from stacking a second
 * FullscreenPlayerRoute entry when one is already on top.
 */
internal fun footballDestination(
    factory: AppViewModelFactory,
    container: AppContainer,
    navController: NavHostController
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    val viewModel: FootballViewModel = viewModel(factory = factory)
    FootballScreen(
        viewModel = viewModel,
        onBack = {
            container.playerManager.stopPlayback()
            navController.popBackStack()
        },
        onFullscreen = { navController.navigate(FullscreenPlayerRoute) { launchSingleTop = true } }
    )
}
