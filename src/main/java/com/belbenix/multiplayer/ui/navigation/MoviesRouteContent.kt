/*
 * Shows the movie list and turns a tap on a movie into navigation to its details route, where
 * MovieDetailsRouteContent reads the id back with toRoute.
 */
package com.belbenix.multiplayer.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.belbenix.multiplayer.ui.AppViewModelFactory
import com.belbenix.multiplayer.ui.movies.MoviesScreen
import com.belbenix.multiplayer.ui.movies.MoviesViewModel

class MoviesRouteContent(
    private val factory: AppViewModelFactory,
    private val isLandscape: Boolean,
    private val isTelevision: Boolean,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
            // Kept by the nearest ViewModelStoreOwner, so recomposition reuses it.
            val model: MoviesViewModel = viewModel(factory = factory)

            // Either flag gives the large layout, so a television with isLandscape false still
            // gets it.
            MoviesScreen(
                viewModel = model,
                isLargeScreen = isLandscape || isTelevision,
                onBack = { navController.popBackStack() },
                onMovieClick = { movieId ->
                    navController.navigate(MovieDetailsRoute(movieId))
                },
            )
    }
}
