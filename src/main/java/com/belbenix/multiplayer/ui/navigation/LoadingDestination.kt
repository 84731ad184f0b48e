/*
 * Shows the splash screen backed by a LoadingViewModel from the shared factory and moves to the
 * home route when the screen reports that it has finished.
 */
package com.belbenix.multiplayer.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.belbenix.multiplayer.ui.AppViewModelFactory
import com.belbenix.multiplayer.ui.loading.LoadingSplashScreen
import com.belbenix.multiplayer.ui.loading.LoadingViewModel

internal class LoadingDestination(
    private val factory: AppViewModelFactory,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        val viewModel: LoadingViewModel = viewModel(factory = factory)
        LoadingSplashScreen(
            viewModel = viewModel,
            onFinished = {
                navController.navigate(HomeRoute) {
                    // Popping up to and including the loading entry removes the splash from the
                    // stack, so pressing back from home cannot return to it.
                    popUpTo(LoadingRoute) { inclusive = true }
                }
            },
        )
    }
}
