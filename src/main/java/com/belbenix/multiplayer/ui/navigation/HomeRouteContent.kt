/*
 * Builds the home destination from shared app state and routes the user's home-screen choices to
 * other destinations. The invocable class gets a HomeViewModel, refreshes the panel client once,
 * and then picks one of three layouts: a loading view while no theme is known, the cinema screen
 * for "cinema", and the standard home screen otherwise. Cinema channel posters write their id into
 * requestedChannel before navigating to LiveRoute. channelRequestEffect later consumes that id
 * with a LiveViewModel, which opens the channel and resets the state to null so it is handled only
 * once.
 */
package com.belbenix.multiplayer.ui.navigation

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.belbenix.multiplayer.core.di.AppContainer
import com.belbenix.multiplayer.domain.model.PlaybackRequest
import com.belbenix.multiplayer.ui.AppViewModelFactory
import com.belbenix.multiplayer.ui.components.PanelActions
import com.belbenix.multiplayer.ui.home.CinemaHomeScreen
import com.belbenix.multiplayer.ui.home.HomePoster
import com.belbenix.multiplayer.ui.home.HomeScreen
import com.belbenix.multiplayer.ui.home.HomeViewModel
import com.belbenix.multiplayer.ui.live.LiveViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Content of the home destination; picks the layout for the configured home theme.
 */
internal class HomeRouteContent(
    private val factory: AppViewModelFactory,
    private val container: AppContainer,
    private val homeTheme: String?,
    private val navigationScope: CoroutineScope,
    private val navController: NavHostController,
    private val panelActions: PanelActions,
    private val context: Context,
    private val isTelevision: Boolean,
    private val homeConfigError: State<String>,
    private val requestedChannel: MutableState<String?>,
    private val askResume: (PlaybackRequest, Pair<String, String>) -> Unit,
    private val homeBackdrop: MutableState<String?>,
    private val searchPicker: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        animatedScope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        val homeViewModel: HomeViewModel = viewModel(factory = factory)
        // Keyed on Unit, so this runs once when the destination enters composition, not on every
        // recomposition.
        LaunchedEffect(Unit) {
            refreshPanelClient(container)
        }

        if (homeTheme == null) {
            // A whitespace-only message counts as no error, for example " " gives false.
            val hasConfigError = homeConfigError.value.isNotBlank()
            // The retry callback is not a suspend function, so it launches the refresh in
            // navigationScope.
            HomeConfigurationLoading(hasConfigError) {
                navigationScope.launch {
                    refreshPanelClient(container)
                }
            }
        } else if (homeTheme == "cinema") {
            // Only "movie" and "series" open detail pages. Every other kind, including unknown
            // ones, is treated as a live channel id.
            val openPoster = { poster: HomePoster ->
                when (poster.kind) {
                    "movie" -> navController.navigate(MovieDetailsRoute(poster.id))
                    "series" -> navController.navigate(SeriesDetailsRoute(poster.id))
                    else -> {
                        // The id is written before navigating so the live destination can find it
                        // when it reads the state.
                        requestedChannel.value = poster.id
                        navController.navigate(LiveRoute)
                    }
                }
            }
            // Unlike openPoster, any kind other than "movie" goes to series details here,
            // including channel posters.
            val selectPoster: (HomePoster) -> Unit = { poster ->
                if (poster.kind == "movie") {
                    // Movies go through loadAndPlayMovie, which receives askResume and runs in
                    // navigationScope. Any other kind opens series details directly.
                    navigationScope.launch {
                        loadAndPlayMovie(container, poster, navController, askResume, context)
                    }
                } else {
                    navController.navigate(SeriesDetailsRoute(poster.id))
                }
            }
            // Passing null clears the shared backdrop.
            val selectBackdrop = { url: String? -> homeBackdrop.value = url }
            val openSearch = { searchPicker.value = true }
            CinemaHomeScreen(
                viewModel = homeViewModel,
                onOpen = openPoster,
                onExit = { panelActions.requestExit() },
                onPlay = selectPoster,
                onBackdrop = selectBackdrop,
                onSearch = openSearch,
            )
        } else {
            // Each destination is pushed on top of home, so pressing back returns to this screen.
            val navigate = { destination: HomeDestination ->
                when (destination) {
                    HomeDestination.Live -> navController.navigate(LiveRoute)
                    HomeDestination.Movies -> navController.navigate(MoviesRoute)
                    HomeDestination.Series -> navController.navigate(SeriesRoute)
                    HomeDestination.Football -> navController.navigate(FootballRoute)
                    HomeDestination.Account -> navController.navigate(AccountRoute)
                }
            }
            val openSettings = { navController.navigate(SettingsRoute) }
            val openRecordings = { navController.navigate(RecordingsRoute) }
            val signOut = {
                container.playerManager.stopPlayback()
                navController.navigate(LoginRoute) { popUpTo(HomeRoute) { inclusive = true } }
            }
            HomeScreen(
                viewModel = homeViewModel,
                isLoggedIn = homeViewModel.uiState.collectAsState().value.accountInfo != null,
                onNavigate = navigate,
                onOpenSettings = openSettings,
                onOpenRecordings = openRecordings,
                onLogout = signOut,
                onExitApp = { panelActions.requestExit() },
            )
        }
    }
}

/**
 * Opens the channel requested from the home screen, if any, and clears the request.
 */
internal fun channelRequestEffect(
    requestedChannel: MutableState<String?>,
    viewModel: LiveViewModel,
) {
    // When no request is pending this does nothing. Otherwise the channel is opened first and then
    // cleared, so a later call will not reopen it.
    val channel = readRequestedChannel(requestedChannel)
    if (channel != null) {
        viewModel.openChannel(channel)
        setRequestedChannel(requestedChannel, null)
    }
}
