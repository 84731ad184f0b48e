/*
 * Creates the app's view models for ViewModelProvider by matching the requested class and passing
 * in shared dependencies from AppContainer. The repositories, player manager and stores therefore
 * come from the one container for every screen. The details view models need an id at
 * construction, so they are built by separate methods. create() rejects them, like any other class
 * it does not list, with IllegalArgumentException.
 */
package com.belbenix.multiplayer.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.belbenix.multiplayer.core.di.AppContainer
import com.belbenix.multiplayer.ui.account.AccountViewModel
import com.belbenix.multiplayer.ui.favorites.FavoritesViewModel
import com.belbenix.multiplayer.ui.football.FootballViewModel
import com.belbenix.multiplayer.ui.home.HomeViewModel
import com.belbenix.multiplayer.ui.live.LiveViewModel
import com.belbenix.multiplayer.ui.loading.LoadingViewModel
import com.belbenix.multiplayer.ui.login.LoginViewModel
import com.belbenix.multiplayer.ui.movies.MovieDetailsViewModel
import com.belbenix.multiplayer.ui.movies.MoviesViewModel
import com.belbenix.multiplayer.ui.series.SeriesDetailsViewModel
import com.belbenix.multiplayer.ui.series.SeriesViewModel
import com.belbenix.multiplayer.ui.settings.SettingsViewModel

/**
 * Builds every view model the destinations ask for from the application's container. The details view models
 * take the id of what they show, so they have their own calls.
 */
class AppViewModelFactory(private val container: AppContainer) : ViewModelProvider.Factory {
    /**
     * The cast to T holds because each branch builds the exact class it matched.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = when (modelClass) {
        LoginViewModel::class.java -> LoginViewModel(container.authRepository, container.panelRepository)
        LoadingViewModel::class.java -> LoadingViewModel(container.catalogRepository, container.panelRepository)
        HomeViewModel::class.java -> HomeViewModel(container.catalogRepository, container.authRepository, container.panelRepository)
        LiveViewModel::class.java -> LiveViewModel(container.catalogRepository, container.authRepository, container.playerManager)
        MoviesViewModel::class.java -> MoviesViewModel(container.catalogRepository)
        SeriesViewModel::class.java -> SeriesViewModel(container.catalogRepository)
        FavoritesViewModel::class.java -> FavoritesViewModel(container.catalogRepository)
        // Besides the repositories, this one gets the appointment store, the player manager and
        // direct credential access.
        FootballViewModel::class.java -> FootballViewModel(
            container.footballRepository, container.catalogRepository, container.watchAppointments,
            container.playerManager, container.credentialStorage,
        )
        AccountViewModel::class.java -> AccountViewModel(container.authRepository)
        SettingsViewModel::class.java -> SettingsViewModel(container.playerSettingsStore, container.catalogRepository, container.playerManager)
        else -> throw IllegalArgumentException("Unknown view model: ${modelClass.name}")
    } as T

    /**
     * The id is fixed at construction, so each movie needs its own instance from this method.
     */
    fun createMovieDetailsViewModel(movieId: String): MovieDetailsViewModel =
        MovieDetailsViewModel(container.catalogRepository, movieId)

    fun createSeriesDetailsViewModel(seriesId: String): SeriesDetailsViewModel =
        SeriesDetailsViewModel(container.catalogRepository, seriesId)
}
