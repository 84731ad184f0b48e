/*
 * Shows one movie's details, picked by the route's movieId, and hands the watch action to
 * playMovie on an outer coroutine scope along with the container, controller and resume prompt.
 */
package com.belbenix.multiplayer.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.toRoute

import com.belbenix.multiplayer.core.di.AppContainer
import com.belbenix.multiplayer.domain.model.PlaybackRequest
import com.belbenix.multiplayer.ui.AppViewModelFactory
import com.belbenix.multiplayer.ui.movies.MovieDetailsScreen

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class MovieDetailsRouteContent(
    private val navigationScope: CoroutineScope,
    private val container: AppContainer,
    private val navController: NavHostController,
    private val factory: AppViewModelFactory,
    private val askResume: (PlaybackRequest, Pair<String, String>) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        val route: MovieDetailsRoute = backStackEntry.toRoute()
        val movieId = route.movieId

        // Held by remember rather than a ViewModelStore, so the model lasts only as long as this
        // composition and is rebuilt when movieId changes.
        val model = remember(movieId) { factory.createMovieDetailsViewModel(movieId) }

        MovieDetailsScreen(
            viewModel = model,
            onWatch = { movie ->
                navigationScope.launch {
                    // Launched on navigationScope rather than a composition-bound scope, so
                    // leaving this screen does not cancel the call.
                    playMovie(container, movie, navController, askResume)
                }
            },
            onBack = { navController.popBackStack() },
        )
    }
}
