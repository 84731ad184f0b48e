/*
 * Renders the series list destination with a view model from the shared factory. The screen is
 * shown embedded on landscape or television devices. Tapping a series pushes a SeriesDetailsRoute
 * carrying its id, and back pops the current entry.
 */
package com.belbenix.multiplayer.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.belbenix.multiplayer.ui.AppViewModelFactory
import com.belbenix.multiplayer.ui.series.SeriesScreen
import com.belbenix.multiplayer.ui.series.SeriesViewModel

internal class SeriesRouteContent(
    private val factory: AppViewModelFactory,
    private val isLandscape: Boolean,
    private val isTelevision: Boolean,
    private val navController: NavHostController,
) {

    @Composable
    operator fun invoke(animatedScope: AnimatedContentScope, entry: NavBackStackEntry) {
        val seriesViewModel = viewModel<SeriesViewModel>(factory = factory)
        // embedded is true if either flag is set. A portrait phone gives false, while a landscape
        // phone or a TV gives true.
        SeriesScreen(
            viewModel = seriesViewModel,
            embedded = isLandscape || isTelevision,
            onBack = { navController.popBackStack() },
            onSeriesClick = { seriesId -> navController.navigate(SeriesDetailsRoute(seriesId)) },
        )
    }
}
