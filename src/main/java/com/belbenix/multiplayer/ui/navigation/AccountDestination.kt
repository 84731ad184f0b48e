/*
 * Builds the content lambda for the account destination by getting an AccountViewModel from the
 * shared factory and mapping each AccountScreen callback to a navigation action. The two ways of
 * reaching login leave different back stacks. A new profile pushes login above the account screen.
 * Deleting the active profile first clears everything through HomeRoute.
 */
package com.belbenix.multiplayer.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.belbenix.multiplayer.core.di.AppContainer
import com.belbenix.multiplayer.ui.AppViewModelFactory
import com.belbenix.multiplayer.ui.account.AccountScreen
import com.belbenix.multiplayer.ui.account.AccountViewModel

/**
 * Both login paths stop playback through the container's player manager before navigating.
 * Activating a profile replaces HomeRoute and everything above it with LoadingRoute, so a stack of
 * Home, Account becomes Loading alone.
 */
internal fun accountDestination(
    factory: AppViewModelFactory,
    navController: NavHostController,
    container: AppContainer
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    val viewModel: AccountViewModel = viewModel(factory = factory)
    AccountScreen(
        viewModel = viewModel,
        onBack = { navController.popBackStack() },
        onProfileActivated = { navController.navigate(LoadingRoute) { popUpTo(HomeRoute) { inclusive = true } } },
        onNewProfile = {
            container.playerManager.stopPlayback()
            navController.navigate(LoginRoute)
        },
        onActiveProfileDeleted = {
            container.playerManager.stopPlayback()
            navController.navigate(LoginRoute) { popUpTo(HomeRoute) { inclusive = true } }
        }
    )
}
