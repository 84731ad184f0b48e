/*
 * Hosts the app's navigation and the UI state shared across screens: a search-type picker, a
 * resume-playback prompt, a requested live channel and a cinema backdrop URL. The host reads the
 * current route from the back stack and the panel configuration, derives flags from them and
 * passes both the flags and the mutable holders to MultiPlayerNavHostContent, which can write back
 * into them. The playback helpers build a PlaybackRequest from stored settings, credentials and
 * watch history, then either call the host's resume-prompt callback or start playback and open the
 * fullscreen player. Route checks throughout are substring matches on the destination route
 * string.
 */
package com.belbenix.multiplayer.ui.navigation

import android.app.Activity
import android.content.pm.ActivityInfo
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.belbenix.multiplayer.core.di.AppContainer
import com.belbenix.multiplayer.core.util.DeviceUtils
import com.belbenix.multiplayer.data.repository.obj
import com.belbenix.multiplayer.data.repository.text
import com.belbenix.multiplayer.domain.model.ContentType
import com.belbenix.multiplayer.domain.model.Episode
import com.belbenix.multiplayer.domain.model.FavoriteItem
import com.belbenix.multiplayer.domain.model.Movie
import com.belbenix.multiplayer.domain.model.PlaybackRequest
import com.belbenix.multiplayer.ui.AppViewModelFactory
import com.belbenix.multiplayer.ui.components.AppFocusRoot
import com.belbenix.multiplayer.ui.components.AppScreenBackground
import com.belbenix.multiplayer.ui.components.AnnouncementTicker
import com.belbenix.multiplayer.ui.components.LocalPanelActions
import com.belbenix.multiplayer.ui.components.ResumePlaybackDialog
import com.belbenix.multiplayer.ui.components.StyledAppAlertDialog
import com.belbenix.multiplayer.ui.components.headerTicker
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * The picker, the resume prompt and other holders live here rather than in screens, so they
 * outlive a single destination and close from any route.
 */
@Composable
fun MultiPlayerNavHost(container: AppContainer, startDestination: Any, factory: AppViewModelFactory) {
    val navController = rememberNavController()
    val navigationScope = rememberCoroutineScope()
    val showSearchPicker = remember { mutableStateOf(false) }
    if (showSearchPicker.value) {
        StyledAppAlertDialog(
            onDismissRequest = { showSearchPicker.value = false },
            confirmButton = { Button(onClick = { showSearchPicker.value = false; navController.navigate(MoviesRoute) { launchSingleTop = true } }) { Text("Filmes") } },
            dismissButton = { Button(onClick = { showSearchPicker.value = false; navController.navigate(SeriesRoute) { launchSingleTop = true } }) { Text("Séries") } },
            title = { Text("Pesquisar") },
        )
    }
    val cinemaBackdropUrl = remember { mutableStateOf<String?>(null) }
    // A non-null value shows the resume dialog; the second pair carries the credentials that
    // playback needs later.
    val resumePrompt = remember { mutableStateOf<Pair<PlaybackRequest, Pair<String, String>>?>(null) }
    // The lambda is remembered so the same instance reaches the content as askResume on every
    // recomposition.
    val openResumePrompt: (PlaybackRequest, Pair<String, String>) -> Unit = remember {
        { request: PlaybackRequest, credentials: Pair<String, String> ->
            resumePrompt.value = request to credentials
        }
    }
    resumePrompt.value?.let { prompt ->
        ResumePlaybackDialog(
            title = prompt.first.title,
            positionMs = prompt.first.resumePositionMs,
            onDismiss = { resumePrompt.value = null },
            onChoose = { resume ->
                resumePrompt.value = null
                container.playerManager.play(
                    prompt.first.copy(resumePositionMs = if (resume) prompt.first.resumePositionMs else 0L),
                    prompt.second
                )
                navController.navigate(FullscreenPlayerRoute) { launchSingleTop = true }
            }
        )
    }
    // Handed to the content as requestedChannel; nothing in this file writes it.
    val liveDeepLinkId = remember { mutableStateOf<String?>(null) }
    val panelActions = LocalPanelActions.current
    // The recording-playback callback is registered again only if navController changes.
    LaunchedEffect(navController) {
        panelActions.setRecordingPlayback {
            navController.navigate(FullscreenPlayerRoute) { launchSingleTop = true }
        }
    }
    val context = LocalContext.current
    // The device type is computed once, while orientation is re-read from the configuration on
    // each recomposition.
    val isTv = remember { DeviceUtils.isTelevision(context) }
    val isLandscape = DeviceUtils.isLandscape(LocalConfiguration.current)
    // The cast throws if the context is not an Activity.
    val activity = context as Activity
    LaunchedEffect(activity) {
        // Forces sensor landscape once for each activity instance.
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
    }
    val backEntry by navController.currentBackStackEntryAsState()
    // The route is empty until the first destination is on the back stack.
    val currentRoute = backEntry?.destination?.route.orEmpty()
    val isHomeRoute = currentRoute.contains("HomeRoute")
    // On the home route, back asks the panel to exit instead of popping the stack.
    BackHandler(isHomeRoute) {
        panelActions.requestExit()
    }
    // Playback keeps running only on the live screen and in the fullscreen player.
    LaunchedEffect(currentRoute) {
        // A blank route is skipped, so startup does not stop a stream that is already running.
        if (currentRoute.isNotBlank() && !currentRoute.contains("LiveRoute") && !currentRoute.contains("FullscreenPlayerRoute")) {
            container.playerManager.stopPlayback()
        }
    }
    val panelState by container.panelClient.state.collectAsState()
    val panelError = container.panelClient.publicError.collectAsState()
    // Each lookup is null-safe, so a missing panel state or section leaves homeTheme null.
    val customization = panelState?.obj("customization")
    val homeLayout = customization?.obj("home_layout")
    // Only two themes survive the trim and lowercase: " Cinema " becomes "cinema", while "modern"
    // becomes null.
    val homeTheme = homeLayout?.text("theme")?.trim()?.lowercase()?.takeIf { it == "classic" || it == "cinema" }
    // Clearing on each theme change keeps a backdrop from the old theme from being shown.
    LaunchedEffect(homeTheme) { cinemaBackdropUrl.value = null }
    // Web navigation needs a recognized theme before the route is considered at all.
    val shouldShowWebNavigation = homeTheme != null && showCinemaNavigation(homeTheme, currentRoute)
    val isCinemaBackdropVisible = isHomeRoute && homeTheme == "cinema"
    // The ticker is hidden on the home, login, loading and player routes, and whenever the panel
    // state has no ticker.
    val showHeaderTicker = currentRoute.isNotBlank() &&
        !currentRoute.contains("HomeRoute") &&
        !currentRoute.contains("LoginRoute") &&
        !currentRoute.contains("LoadingRoute") &&
        !currentRoute.contains("FullscreenPlayerRoute") &&
        panelState?.headerTicker() != null

    // Focus handling is off before the first route and in the fullscreen player, and it is keyed
    // on the current route.
    AppFocusRoot(
        enabled = currentRoute.isNotBlank() && !currentRoute.contains("FullscreenPlayerRoute"),
        hasHeader = isCinemaBackdropVisible,
        key = currentRoute
    ) {
        // The content receives homeBackdrop and can set the URL, but the wallpaper only shows it
        // while the cinema backdrop is visible.
        AppScreenBackground(wallpaper = if (isCinemaBackdropVisible) cinemaBackdropUrl.value else null) {
            MultiPlayerNavHostContent(
                route = currentRoute,
                navController = navController,
                startDestination = startDestination,
                showHeaderTicker = showHeaderTicker,
                showCinemaMenu = shouldShowWebNavigation,
                factory = factory,
                container = container,
                homeTheme = homeTheme,
                homeConfigError = panelError,
                navigationScope = navigationScope,
                panelActions = panelActions,
                context = context,
                isLandscape = isLandscape,
                isTelevision = isTv,
                requestedChannel = liveDeepLinkId,
                askResume = openResumePrompt,
                homeBackdrop = cinemaBackdropUrl,
                searchPicker = showSearchPicker,
            )
        }
    }
}

/**
 * Every suspension point is followed by a check that the back stack entry is still the one
 * captured at the start, so a late result cannot open the player over another screen.
 */
internal suspend fun playMovie(container: AppContainer, movie: Movie, navController: NavHostController, openResumePrompt: (PlaybackRequest, Pair<String, String>) -> Unit) {
    val entry = navController.currentBackStackEntry
    val playerSettings = container.playerSettingsStore.current()
    // Without stored credentials the call returns and nothing happens.
    val credentials = container.authRepository.getStoredCredentials() ?: return
    // Give up if the user navigated away while loading.
    if (navController.currentBackStackEntry !== entry) return
    // first() takes the current history snapshot instead of keeping the collection open.
    val history = container.catalogRepository.observeWatchHistory(ContentType.MOVIE).first()
    val localProgress = history.find { it.contentId == movie.id }
    // Locally recorded progress takes precedence; the movie's own watchProgressMs is the fallback.
    val request = PlaybackRequest(movie.id, ContentType.MOVIE, movie.name, movie.containerExtension, movie.directSource, localProgress?.progressMs ?: movie.watchProgressMs, movie.posterUrl)
    // Checked again because the history read also suspends.
    if (navController.currentBackStackEntry !== entry) return
    container.playerManager.setAspectMode(playerSettings.defaultAspect)
    // Positions of 8000 ms or less start from the stored position with no prompt. For 8001 ms and
    // above, the prompt opens unless autoResume is on, in which case playback resumes directly.
    if (request.resumePositionMs > 8_000L && !playerSettings.autoResume) {
        openResumePrompt(request, credentials)
    } else {
        container.playerManager.play(request, credentials)
        // Unlike the dialog path, this navigation does not set launchSingleTop.
        navController.navigate(FullscreenPlayerRoute)
    }
}

/**
 * Same flow as playMovie, but the request also carries the series id, season and episode numbers.
 */
internal suspend fun playEpisode(container: AppContainer, episode: Episode, navController: NavHostController, openResumePrompt: (PlaybackRequest, Pair<String, String>) -> Unit) {
    val entry = navController.currentBackStackEntry
    val playerSettings = container.playerSettingsStore.current()
    val credentials = container.authRepository.getStoredCredentials() ?: return
    // Give up if the user navigated away while loading.
    if (navController.currentBackStackEntry !== entry) return
    val history = container.catalogRepository.observeWatchHistory(ContentType.EPISODE).first()
    // The history match on episode.id takes precedence over episode.watchProgressMs.
    val request = PlaybackRequest(episode.id, ContentType.EPISODE, episode.title, episode.containerExtension, episode.directSource, history.find { it.contentId == episode.id }?.progressMs ?: episode.watchProgressMs, episode.imageUrl, episode.seriesId, episode.seasonNumber, episode.episodeNumber)
    if (navController.currentBackStackEntry !== entry) return
    container.playerManager.setAspectMode(playerSettings.defaultAspect)
    if (request.resumePositionMs > 8_000L && !playerSettings.autoResume) {
        openResumePrompt(request, credentials)
    } else {
        container.playerManager.play(request, credentials)
        navController.navigate(FullscreenPlayerRoute)
    }
}

/**
 * Favorites open the matching list or details screen. Episodes land on the series list rather than
 * on the episode itself.
 */
internal fun navigateFromFavorite(favorite: FavoriteItem, navController: NavHostController) {
    when (favorite.contentType) {
        ContentType.LIVE -> navController.navigate(LiveRoute)
        ContentType.MOVIE -> navController.navigate(MovieDetailsRoute(favorite.contentId))
        ContentType.SERIES -> navController.navigate(SeriesDetailsRoute(favorite.contentId))
        ContentType.EPISODE -> navController.navigate(SeriesRoute)
    }
}

/**
 * Shows a spinner with a loading message. When there is an error it replaces the spinner with an
 * error message and a retry button that calls onRetry.
 */
@Composable
internal fun HomeConfigurationLoading(hasError: Boolean, onRetry: () -> Unit) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(Modifier.padding(28.dp), verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            if (!hasError) {
                CircularProgressIndicator()
            }
            Text(
                if (hasError) "N\u00e3o foi poss\u00edvel carregar a configura\u00e7\u00e3o da tela inicial." else "Carregando sua tela inicial...",
                color = Color.White
            )
            if (hasError) {
                OutlinedButton(onClick = onRetry) {
                    Text("Tentar novamente")
                }
            }
        }
    }
}
