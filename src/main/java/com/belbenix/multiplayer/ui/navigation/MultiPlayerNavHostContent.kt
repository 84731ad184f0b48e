/*
 * Lays out the app's navigation shell: a full-screen Box holding the NavHost with every typed
 * destination, an optional header announcement over its top edge, the playback automations and an
 * optional cinema dock at the bottom. The current route string decides the insets. The fullscreen
 * player skips safe-drawing padding, the header ticker adds top padding, and the dock adds bottom
 * padding except on home. Destinations share the factory, container and navigation scope, and the
 * MutableState holders passed in from the caller, so requested channel, backdrop and search picker
 * state stays above the NavHost across route changes. Dock taps always stop playback before the
 * back stack is changed.
 */
package com.belbenix.multiplayer.ui.navigation

import android.content.Context
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.toRoute
import com.belbenix.multiplayer.core.di.AppContainer
import com.belbenix.multiplayer.domain.model.PlaybackRequest
import com.belbenix.multiplayer.ui.AppViewModelFactory
import com.belbenix.multiplayer.ui.components.HeaderAnnouncement
import com.belbenix.multiplayer.ui.components.PanelActions
import com.belbenix.multiplayer.ui.components.PlaybackAutomations
import com.belbenix.multiplayer.ui.home.CinemaNavigation
import com.belbenix.multiplayer.ui.home.cinemaDockHeight
import kotlinx.coroutines.CoroutineScope

/**
 * The padding and dock rules match route by substring against route class names, so route must
 * contain names such as FullscreenPlayerRoute or HomeRoute for them to apply.
 */
@Composable
internal fun MultiPlayerNavHostContent(
    route: String,
    navController: NavHostController,
    startDestination: Any,
    showHeaderTicker: Boolean,
    showCinemaMenu: Boolean,
    factory: AppViewModelFactory,
    container: AppContainer,
    homeTheme: String?,
    homeConfigError: State<String>,
    navigationScope: CoroutineScope,
    panelActions: PanelActions,
    context: Context,
    isLandscape: Boolean,
    isTelevision: Boolean,
    requestedChannel: MutableState<String?>,
    askResume: (PlaybackRequest, Pair<String, String>) -> Unit,
    homeBackdrop: MutableState<String?>,
    searchPicker: MutableState<Boolean>,
) {
    // The fullscreen player draws edge to edge, while every other route is inset by
    // safeDrawingPadding so its content stays clear of system bars and cutouts.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .then(
                if (route.contains("FullscreenPlayerRoute")) Modifier
                else Modifier.safeDrawingPadding(),
            ),
    ) {
        // The 44.dp top padding reserves room for HeaderAnnouncement, which is drawn over the
        // NavHost at TopCenter inside the same Box rather than in a column above it.
        val navModifier = Modifier
            .fillMaxSize()
            .then(
                if (showHeaderTicker) Modifier.padding(top = 44.dp) else Modifier,
            )
        // Home gets no bottom inset, so its content runs under the dock. On any other route with
        // the dock shown, the NavHost is shortened by cinemaDockHeight().
        val cinemaBottomPad =
            if (showCinemaMenu && !route.contains("HomeRoute")) {
                Modifier.padding(bottom = cinemaDockHeight())
            } else {
                Modifier
            }
        // Entering destinations fade in over 160 ms while the outgoing one fades out over 100 ms.
        NavHost(
            navController = navController,
            startDestination = startDestination,
            modifier = navModifier.then(cinemaBottomPad),
            enterTransition = { fadeIn(animationSpec = tween(160)) },
            exitTransition = { fadeOut(animationSpec = tween(100)) },
        ) {
            composable<LoginRoute>(content = loginDestination(navController, factory))
            // Destination helpers return content lambdas that are either passed straight as
            // content or called here with the animated scope and back stack entry.
            composable<LoadingRoute> { LoadingDestination(factory, navController)(this, it) }
            composable<HomeRoute> {
                HomeRouteContent(
                    factory, container, homeTheme, navigationScope, navController, panelActions, context,
                    isTelevision, homeConfigError, requestedChannel, askResume, homeBackdrop, searchPicker,
                )(this, it)
            }
            composable<LiveRoute> {
                LiveRouteContent(factory, isTelevision, isLandscape, container, navController, requestedChannel)(this, it)
            }
            composable<MoviesRoute> { MoviesRouteContent(factory, isLandscape, isTelevision, navController)(this, it) }
            // The typed route is read back from the entry, so movieId comes from the arguments
            // given at navigate time.
            composable<MovieDetailsRoute> {
                MovieDetailsRouteContent(navigationScope, container, navController, factory, askResume)(this, it)
            }
            composable<SeriesRoute> { SeriesRouteContent(factory, isLandscape, isTelevision, navController)(this, it) }
            composable<SeriesDetailsRoute> {
                SeriesDetailsRouteContent(navigationScope, container, navController, factory, askResume)(this, it)
            }
            composable<FavoritesRoute> { FavoritesRouteContent(factory, navController)(this, it) }
            composable<FootballRoute>(content = footballDestination(factory, container, navController))
            composable<AccountRoute>(content = accountDestination(factory, navController, container))
            composable<RecordingsRoute> { RecordingSectionDestination(navController, container)(this, it) }
            composable<SettingsRoute> { SettingsDestination(factory, navController)(this, it) }
            composable<FullscreenPlayerRoute> { FullscreenPlayerDestination(container, factory, navController)(this, it) }
        }
        if (showHeaderTicker) {
            HeaderAnnouncement(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 6.dp),
            )
        }
        // Playback automations open the fullscreen player through this callback.
        val openFullscreen: () -> Unit = remember(navController) {
            {
                // launchSingleTop stops repeated automation triggers from stacking another
                // fullscreen player entry while one is already on top.
                navController.navigate(FullscreenPlayerRoute) { launchSingleTop = true }
            }
        }
        // Composed outside the NavHost, so the automations stay in composition whichever
        // destination is showing.
        PlaybackAutomations(container, openFullscreen)
        // Drawn after the NavHost and aligned to BottomCenter, so the dock sits on top of
        // destination content.
        if (showCinemaMenu) {
            CinemaNavigation(
                activeRoute = route,
                modifier = Modifier.align(Alignment.BottomCenter),
                onNavigate = { routeName ->
                    // Stop playback before changing routes.
                    container.playerManager.stopPlayback()
                    when (routeName) {
                        "Back" -> navController.popBackStack()
                        "Exit" -> panelActions.requestExit()
                        "HomeRoute" -> {
                            // Popping to HomeRoute with inclusive false returns true when Home is
                            // already on the stack and removes everything above it. A new Home is
                            // pushed only when none exists.
                            if (!navController.popBackStack<HomeRoute>(inclusive = false)) {
                                navController.navigate(HomeRoute) { launchSingleTop = true }
                            }
                        }
                        "MoviesRoute" -> {
                            // Reuses an existing Movies entry if present. Otherwise, stack Home,
                            // Live, Settings becomes Home, Movies, because popUpTo clears above
                            // Home, here without saving the removed entries' state.
                            if (!navController.popBackStack<MoviesRoute>(inclusive = false)) {
                                navController.navigate(MoviesRoute) {
                                    popUpTo(HomeRoute::class) {}
                                    launchSingleTop = true
                                }
                            }
                        }
                        "SeriesRoute" -> {
                            // Same rule as Movies: return to an existing Series entry, or clear
                            // above Home and push a single Series entry.
                            if (!navController.popBackStack<SeriesRoute>(inclusive = false)) {
                                navController.navigate(SeriesRoute) {
                                    popUpTo(HomeRoute::class) {}
                                    launchSingleTop = true
                                }
                            }
                        }
                        else -> {
                            // Remaining dock names map to typed routes, and any unrecognised name
                            // falls back to HomeRoute.
                            navController.navigate(
                                when (routeName) {
                                    "LiveRoute" -> LiveRoute
                                    "FootballRoute" -> FootballRoute
                                    "RecordingsRoute" -> RecordingsRoute
                                    "SettingsRoute" -> SettingsRoute
                                    "FavoritesRoute" -> FavoritesRoute
                                    "SeriesRoute" -> SeriesRoute
                                    "MoviesRoute" -> MoviesRoute
                                    else -> HomeRoute
                                },
                            ) {
                                // saveState together with restoreState lets dock sections keep
                                // their stacks. With Home, Live on the stack, tapping Settings
                                // saves Live's state and leaves Home, Settings. Tapping Live later
                                // restores its saved entries instead of starting fresh.
                                popUpTo(HomeRoute::class) { saveState = true }
                                launchSingleTop = true
                                restoreState = true
                            }
                        }
                    }
                },
            )
        }
    }
}
