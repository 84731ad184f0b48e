/*
 * Renders the series-details destination. It decodes the typed SeriesDetailsRoute from the back
 * stack entry, builds a details view model for that series id and shows SeriesDetailsScreen. A
 * chosen episode starts playback as a coroutine on the injected navigation scope, so the work is
 * not tied to this composition. Back pops the entry.
 */
package com.belbenix.multiplayer.ui.navigation

import android.os.Bundle
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.serialization.decodeArguments
import com.belbenix.multiplayer.core.di.AppContainer
import com.belbenix.multiplayer.domain.model.PlaybackRequest
import com.belbenix.multiplayer.ui.AppViewModelFactory
import com.belbenix.multiplayer.ui.series.SeriesDetailsScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SeriesDetailsRouteContent(
    private val navigationScope: CoroutineScope,
    private val container: AppContainer,
    private val navController: NavHostController,
    private val factory: AppViewModelFactory,
    private val askResume: (PlaybackRequest, Pair<String, String>) -> Unit,
) {

    @Composable
    operator fun invoke(animatedScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // A null arguments bundle is replaced by an empty one, so decodeArguments always gets a
        // Bundle.
        val arguments = backStackEntry.arguments ?: Bundle()
        // Decoding needs each declared argument's NavType, read from the destination's argument
        // map.
        val route = SeriesDetailsRoute.serializer().decodeArguments(
            arguments,
            backStackEntry.destination.arguments.mapValues { it.value.type },
        )
        // Keyed on seriesId, so a new view model is built only when the id changes. It lives in
        // remember, not a ViewModelStore.
        val detailViewModel = remember(route.seriesId) {
            factory.createSeriesDetailsViewModel(route.seriesId)
        }
        SeriesDetailsScreen(
            viewModel = detailViewModel,
            onEpisodeSelected = { episode ->
                navigationScope.launch {
                    // playEpisode receives askResume, so playback can ask the user about resuming.
                    playEpisode(container, episode, navController, askResume)
                }
            },
            onBack = { navController.popBackStack() },
        )
    }
}
