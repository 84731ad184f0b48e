/*
 * Renders the favorites destination. It gets a FavoritesViewModel from the shared factory and
 * passes it to FavoritesScreen. The screen's callbacks then drive the navigation controller.
 */
package com.belbenix.multiplayer.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.belbenix.multiplayer.ui.AppViewModelFactory
import com.belbenix.multiplayer.ui.favorites.FavoritesScreen
import com.belbenix.multiplayer.ui.favorites.FavoritesViewModel

internal class FavoritesRouteContent(
    private val factory: AppViewModelFactory,
    private val navController: NavHostController,
) {

    @Composable
    operator fun invoke(animatedScope: AnimatedContentScope, entry: NavBackStackEntry) {
        // viewModel() ties the instance to the current ViewModelStoreOwner, so recomposition
        // reuses it instead of building a new one.
        val favoritesViewModel = viewModel<FavoritesViewModel>(factory = factory)
        // Routing for a chosen favorite is left to navigateFromFavorite, and back pops one entry.
        FavoritesScreen(
            viewModel = favoritesViewModel,
            onOpenFavorite = { favorite -> navigateFromFavorite(favorite, navController) },
            onBack = { navController.popBackStack() },
        )
    }
}
