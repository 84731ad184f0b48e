/*
 * Shows the settings screen with a SettingsViewModel built by the shared factory and pops the back
 * stack when the screen asks to go back.
 */
package com.belbenix.multiplayer.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.belbenix.multiplayer.ui.AppViewModelFactory
import com.belbenix.multiplayer.ui.settings.SettingsScreen
import com.belbenix.multiplayer.ui.settings.SettingsViewModel

internal class SettingsDestination(
    private val factory: AppViewModelFactory,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // With no owner given, the view model is scoped to this back stack entry, so it outlives
        // recompositions and is cleared once the entry is popped.
        val viewModel: SettingsViewModel = viewModel(factory = factory)
        SettingsScreen(
            viewModel = viewModel,
            onBack = { navController.popBackStack() },
        )
    }
}
