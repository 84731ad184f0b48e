/*
 * Builds the home screen of a TV-style media app in Jetpack Compose from HomeViewModel state and
 * the panel's customization object. The screen shows a header, a rotating hero highlight, recent
 * channel and poster shelves, and an optional side cover. Flags under "home_layout" and "features"
 * switch sections on or off, and a missing object means everything is shown. Every poster passes
 * through safeForHome, which asks AdultContentGuard, before a shelf or the hero shows it.
 * HomeTopAction is a header button that sends a downward key press to the body focus zone, or else
 * to the menu.
 */
package com.belbenix.multiplayer.ui.home

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.belbenix.multiplayer.core.security.AdultContentGuard
import com.belbenix.multiplayer.data.repository.flag
import com.belbenix.multiplayer.data.repository.obj
import com.belbenix.multiplayer.data.repository.text
import com.belbenix.multiplayer.domain.model.ContentType
import com.belbenix.multiplayer.domain.model.PlaybackRequest
import com.belbenix.multiplayer.ui.components.AppFocusArea
import com.belbenix.multiplayer.ui.components.FocusableSurface
import com.belbenix.multiplayer.ui.components.LocalAppFocusZones
import com.belbenix.multiplayer.ui.components.LocalPanelActions
import com.belbenix.multiplayer.ui.components.LocalPanelState
import com.belbenix.multiplayer.ui.components.StyledAppAlertDialog
import com.belbenix.multiplayer.ui.components.appFocusTarget
import kotlinx.coroutines.delay

/**
 * onPlay defaults to onOpen, so a caller with no separate play action opens the item instead.
 * onBackdrop receives the image URL to paint behind the screen, or null to clear it.
 */
@Composable
fun CinemaHomeScreen(
    viewModel: HomeViewModel,
    onOpen: (HomePoster) -> Unit,
    onExit: () -> Unit,
    onPlay: (HomePoster) -> Unit = onOpen,
    onBackdrop: (String?) -> Unit = {},
    onSearch: () -> Unit = {}
) {
    val state by viewModel.uiState.collectAsState()
    val panel = LocalPanelState.current
    val actions = LocalPanelActions.current
    val customization = panel?.obj("customization")
    val layout = customization?.obj("home_layout")
    val features = customization?.obj("features")
    // flag is read with default true, so a missing features object leaves both sections on; only
    // an explicit false hides one.
    val moviesDisabled = features != null && !features.flag("movies", true)
    val seriesDisabled = features != null && !features.flag("series", true)
    val showMovies = !moviesDisabled
    val showSeries = !seriesDisabled
    // Hero candidates are guarded, complete highlights, capped at 20. Turning off movies empties
    // the hero entirely, series highlights included.
    val heroPosters = if (moviesDisabled) emptyList() else state.highlights.filter { it.safeForHome() && it.isCompleteHighlight() }.take(20)
    var heroIndex by remember { mutableIntStateOf(0) }
    var exitRequested by remember { mutableStateOf(false) }
    val shortScreen = LocalConfiguration.current.screenHeightDp < 500
    val zones = LocalAppFocusZones.current
    // heroIndex is reduced modulo the size that was current when it rotated, so it can exceed a
    // later, shorter list; this modulo brings it back into range (index 7 with 5 posters shows
    // poster 2). coerceAtLeast(1) avoids dividing by zero when the list is empty, and getOrNull
    // then yields null.
    val currentHero = heroPosters.getOrNull(heroIndex % heroPosters.size.coerceAtLeast(1))
    // The effect reruns only when the hero's id, its images or the backdrop flag change. The
    // backdrop falls back to the poster image, and "backdrop" set to false sends null.
    LaunchedEffect(currentHero?.id, currentHero?.backdrop, currentHero?.image, layout?.flag("backdrop", true)) {
        onBackdrop(if (layout == null || layout.flag("backdrop", true)) currentHero?.backdrop ?: currentHero?.image else null)
    }
    // Clears the backdrop when the screen leaves composition, so the last hero image does not stay
    // behind other screens.
    DisposableEffect(Unit) {
        onDispose { onBackdrop(null) }
    }
    // Back does not leave directly; it sets the flag that shows the exit confirmation dialog at
    // the end.
    BackHandler { exitRequested = true }
    // The rotation loop outlives recompositions, so it reads the count through this updated state
    // rather than the size it captured at launch.
    val heroCount = rememberUpdatedState(heroPosters.size)
    // Rotates the highlighted poster every 9 seconds unless the panel disables it.
    LaunchedEffect(layout?.flag("rotate", true), heroPosters.size > 1) {
        // With one poster or rotation turned off, the effect ends at once and the index stays put.
        // It restarts only when the flag or the more-than-one condition flips.
        if ((layout == null || layout.flag("rotate", true)) && heroPosters.size > 1) {
            while (true) {
                delay(9_000)
                heroIndex = (heroIndex + 1) % heroCount.value.coerceAtLeast(1)
            }
        }
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    LaunchedEffect(lifecycleOwner) {
        // repeatOnLifecycle runs loadHome each time the screen reaches RESUMED, so coming back
        // reloads the data; the call is cancelled when the lifecycle drops below RESUMED.
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) { viewModel.loadHome() }
    }
    Box(Modifier.fillMaxSize()) {
        Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color(0x11070B15), Color(0x33070B15), Color(0x66070B15)))))
        Column(Modifier.fillMaxSize()) {
            HomePanelHeader(state.accountInfo?.username.orEmpty(), state.accountInfo?.expirationDate, panel?.obj("branding")?.text("logo_url").orEmpty()) {
                PanelHeaderActions(panel, features, actions, viewModel)
            }
            BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
                val presentation = layout?.text("presentation", "panorama").orEmpty()
                // Split mode needs the hero on and a presentation of "cover_right" or
                // "cover_left"; any other value, including the default "panorama", keeps the hero
                // inside the list.
                val split = (layout == null || layout.flag("hero", true)) && presentation in listOf("cover_right", "cover_left")
                // Any presentation except "cover_left" counts as right, but this only matters once
                // split is true.
                val splitRight = presentation != "cover_left"
                val splitHeight = (maxHeight - cinemaDockHeight() - 20.dp).coerceAtLeast(60.dp)
                // The cover is the smaller of 30% of the width and a 2:3 shape of its height.
                // Example: maxWidth 1000dp, maxHeight 500dp and a dock of 80dp give height 400dp,
                // width min(300, 268) = 268dp, and 296dp of list padding.
                val splitWidth = minOf(maxWidth * 0.30f, splitHeight * 0.67f)
                val splitExtra = if (split) 28.dp + splitWidth else 0.dp
                // The list is padded on the cover's side so shelves don't run under it, and its
                // bottom padding keeps the last shelf clear of the dock.
                LazyColumn(
                    modifier = Modifier.fillMaxSize().padding(start = if (split && !splitRight) splitExtra else 0.dp, end = if (split && splitRight) splitExtra else 0.dp),
                    contentPadding = PaddingValues(bottom = cinemaDockHeight() + 12.dp),
                    verticalArrangement = Arrangement.spacedBy(18.dp)
                ) {
                    if ((layout == null || layout.flag("hero", true)) && currentHero != null) {
                        item {
                            HeroCarousel(currentHero, onPlay, onOpen, onSearch, compactHeight = shortScreen, currentIndex = heroIndex, pageCount = heroPosters.size, posterSide = split, presentation = layout?.text("presentation", "panorama").orEmpty())
                        }
                    }
                    if ((layout == null || layout.flag("hero", true)) && currentHero == null) {
                        // The placeholder fills the hero slot while no complete, allowed highlight
                        // exists, so hero and placeholder never show together.
                        item { HeroPlaceholder(compactHeight = shortScreen, state = state) }
                    }
                    // The loading row appears only when the hero is explicitly disabled, because
                    // otherwise the placeholder already takes that space.
                    if (state.homeLoading && heroPosters.isEmpty() && layout != null && !layout.flag("hero", true)) {
                        item { LoadingState() }
                    }
                    if (state.homeError.isNotBlank()) {
                        item { ErrorState(state.homeError, onRetry = viewModel::loadHome, onOpenSettings = viewModel::openCredentialDialog) }
                    }
                    // Recent channels need both the layout's "recent_live" flag and the "live"
                    // feature.
                    if ((layout == null || layout.flag("recent_live", true)) && (features == null || features.flag("live", true)) && state.recentChannels.isNotEmpty()) {
                        item {
                            RecentChannelsShelf(state.recentChannels, { item ->
                                onOpen(item.toHomePoster())
                            })
                        }
                    }
                    if ((layout == null || layout.flag("movies", true)) && showMovies) {
                        item { PosterShelf("Filmes", state.movies, onOpen) }
                    }
                    if ((layout == null || layout.flag("series", true)) && showSeries) {
                        item { PosterShelf("Séries", state.series, onOpen) }
                    }
                    // This check uses the unfiltered movie and series lists, and shows only after
                    // loading has finished with no error.
                    if (!state.homeLoading && state.movies.isEmpty() && state.series.isEmpty() && state.homeError.isBlank()) {
                        item { EmptyState() }
                    }
                }
                if (split) {
                    if (currentHero != null) {
                        // Clicking the side cover opens the current hero, the same poster the
                        // carousel shows.
                        FocusableSurface(onClick = { onOpen(currentHero) }, modifier = Modifier.align(if (splitRight) Alignment.TopEnd else Alignment.TopStart).padding(horizontal = 12.dp, vertical = 8.dp).width(splitWidth).height(splitHeight), containerColor = NexoraPanel) { CinemaPosterCard(currentHero) }
                    } else {
                        Box(Modifier.align(if (splitRight) Alignment.TopEnd else Alignment.TopStart).padding(horizontal = 12.dp, vertical = 8.dp).width(splitWidth).height(splitHeight).background(NexoraPanel, RoundedCornerShape(12.dp)), contentAlignment = Alignment.Center) {
                            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                                Icon(Icons.Default.Movie, null, Modifier.size(32.dp), tint = Color(0xFF50617D))
                                Text(if (state.homeLoading) "Carregando capa..." else "Destaques", color = Color(0xFFBCC9DA), style = MaterialTheme.typography.labelSmall, textAlign = TextAlign.Center)
                            }
                        }
                    }
                }
            }
        }
    }
    if (exitRequested) {
        // Confirm calls onExit; dismissing or Cancel just clears the flag and keeps the screen.
        StyledAppAlertDialog(onDismissRequest = { exitRequested = false }, confirmButton = { Button(onClick = onExit, modifier = Modifier.appFocusTarget(autoFocus = true)) { ExitButtonLabel() } }, dismissButton = { TextButton(onClick = { exitRequested = false }, modifier = Modifier.appFocusTarget(autoFocus = true)) { CancelButtonLabel() } }, text = { ExitDialogText() })
    }
}

@Composable
private fun PosterShelf(title: String, posters: List<HomePoster>, onOpen: (HomePoster) -> Unit, landscape: Boolean = false) {
    // Shelves show only guarded posters, and a shelf with none left emits nothing, title included.
    val safePosters = posters.filter { it.safeForHome() }
    if (safePosters.isEmpty()) return
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // Portrait posters take a fifth of the row, clamped to 92–140dp: 600dp gives 120dp, while
        // 1000dp gives 200dp, clamped to 140dp. Landscape posters take a quarter, clamped to
        // 120–170dp.
        val posterWidth = if (landscape) (maxWidth / 4f).coerceIn(120.dp, 170.dp) else (maxWidth / 5f).coerceIn(92.dp, 140.dp)
        Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
    Text(text = title, modifier = Modifier.padding(horizontal = 28.dp), color = Color.White, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
    LazyRow(
        contentPadding = PaddingValues(horizontal = 28.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        items(
            count = safePosters.size,
            key = { i ->
                val p = safePosters[i]
                "${p.kind}:${p.id}"
            }
        ) { index ->
            val poster = safePosters[index]
            CinemaSurface(onClick = { onOpen(poster) }, modifier = Modifier.width(posterWidth).aspectRatio(if (landscape) 16f / 9f else 2f / 3f), containerColor = NexoraPanel) { CinemaPosterCard(poster) }
        }
    }
        }
    }
}

// Hides posters that the adult content guard restricts.
private fun HomePoster.safeForHome(): Boolean =
    !AdultContentGuard.isRestricted(
        PlaybackRequest(
            id,
            when (kind) {
                "live" -> ContentType.LIVE
                "series" -> ContentType.SERIES
                else -> ContentType.MOVIE
            },
            title,
            null,
            null
        )
    )

/**
 * Square header button whose size shrinks from 44dp to 40dp on screens under 500dp tall; count
 * drives an optional badge.
 */
@Composable
fun HomeTopAction(
    label: String,
    icon: ImageVector,
    tint: Color,
    count: Int = 0,
    onClick: () -> Unit
) {
    val zones = LocalAppFocusZones.current
    val shortScreen = LocalConfiguration.current.screenHeightDp < 500
    FocusableSurface(
        onClick = onClick,
        modifier = Modifier
            .size(if (shortScreen) 40.dp else 44.dp)
            .onPreviewKeyEvent { event ->
                if (event.type == KeyEventType.KeyDown && event.key == Key.DirectionDown) {
                    if (!zones.body()) zones.menu()
                    true
                } else {
                    false
                }
            },
        focusArea = AppFocusArea.Header,
        containerColor = Color(0xF019293D)
    ) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            BadgedBox(
                badge = {
                    if (count > 0) {
                        Badge(containerColor = Color(0xFFFF4FBD), contentColor = Color.White) {
                            // The badge appears only for positive counts and caps its text at
                            // "99+".
                            Text(if (count > 99) "99+" else count.toString())
                        }
                    }
                }
            ) {
                Icon(imageVector = icon, contentDescription = label, tint = tint)
            }
        }
    }
}
