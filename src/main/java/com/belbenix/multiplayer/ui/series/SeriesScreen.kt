/*
 * Compose UI for browsing series: a catalog screen that either shows its body directly or wraps it
 * in a modal drawer holding the category sidebar, and a details screen that lists seasons and
 * their episodes. Both screens collect their view model's uiState flow and hand the State object
 * itself to child builders, so those builders read the latest value on their own. The catalog
 * drawer is opened and closed from the view model's showCategoriesDrawer flag. The details screen
 * reloads on every resume and moves focus to the favorite control once loading succeeds.
 * SeasonSection, EpisodeRow, SeriesGrid and CategorySidebar are the shared pieces these screens
 * are built from.
 */
package com.belbenix.multiplayer.ui.series

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import coil.compose.AsyncImage
import com.belbenix.multiplayer.core.util.UiState
import com.belbenix.multiplayer.domain.model.Category
import com.belbenix.multiplayer.domain.model.Episode
import com.belbenix.multiplayer.domain.model.Season
import com.belbenix.multiplayer.domain.model.SeriesItem
import com.belbenix.multiplayer.ui.components.AppScreenBackground
import com.belbenix.multiplayer.ui.components.CatalogCategoryPanel
import com.belbenix.multiplayer.ui.components.FocusableSurface
import com.belbenix.multiplayer.ui.components.LocalPanelActions
import com.belbenix.multiplayer.ui.components.StateContent
import com.belbenix.multiplayer.ui.theme.BrandWhite
import com.belbenix.multiplayer.ui.theme.TextSecondary

@Composable
fun SeriesScreen(
    viewModel: SeriesViewModel,
    embedded: Boolean,
    onBack: () -> Unit,
    onSeriesClick: (String) -> Unit
) {
    // Kept as a State object rather than only unwrapped, because the body and sidebar builders
    // take it and read the current value themselves; `state` below is this function's own
    // delegated view of it.
    val uiState = viewModel.uiState.collectAsState()
    val state by uiState
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val scope = rememberCoroutineScope()

    // Keep the drawer in sync with the view model's flag.
    LaunchedEffect(state.showCategoriesDrawer) {
        // The effect restarts whenever the flag changes, and open() and close() suspend while they
        // animate, so a new flag value cancels an animation that is still running.
        if (state.showCategoriesDrawer) {
            drawerState.open()
        } else {
            drawerState.close()
        }
    }

    // Embedded mode draws no drawer at all and always tells the body it is in landscape; only the
    // non-embedded branch below builds the sidebar.
    if (embedded) {
        // SeriesScreenBody returns a function value, and the trailing () invokes it right away
        // within this composition.
        SeriesScreenBody(
            viewModel = viewModel,
            isLandscape = true,
            onBack = onBack,
            onSeriesClick = onSeriesClick,
            uiState = uiState,
            scope = scope,
            drawerState = drawerState
        )()
    } else {
        // Outside embedded mode the sidebar lives in the drawer content, and the body is told it
        // is not in landscape.
        ModalNavigationDrawer(
            drawerState = drawerState,
            drawerContent = {
                SeriesScreenSidebar(
                    viewModel = viewModel,
                    scope = scope,
                    drawerState = drawerState,
                    uiState = uiState
                )()
            }
        ) {
            SeriesScreenBody(
                viewModel = viewModel,
                isLandscape = false,
                onBack = onBack,
                onSeriesClick = onSeriesClick,
                uiState = uiState,
                scope = scope,
                drawerState = drawerState
            )()
        }
    }
}

@Composable
fun SeriesDetailsScreen(
    viewModel: SeriesDetailsViewModel,
    onEpisodeSelected: (Episode) -> Unit,
    onBack: () -> Unit
) {
    // Fires on every ON_RESUME, including the first, so the details are fetched again each time
    // the screen comes back to the foreground.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        viewModel.loadDetails()
    }
    val uiState = viewModel.uiState.collectAsState()
    val state by uiState
    val panelActions = LocalPanelActions.current
    val favoriteFocusRequester = remember { FocusRequester() }
    // Keyed on detailsState, so the block runs again each time that state object changes, but it
    // only requests focus on Success.
    LaunchedEffect(state.detailsState) {
        if (state.detailsState is UiState.Success) {
            // requestFocus throws if the requester is not yet attached to a focusable node, for
            // example when the content below returns early for a null series; runCatching absorbs
            // that failure.
            runCatching { favoriteFocusRequester.requestFocus() }
        }
    }

    StateContent(state.detailsState, onRetry = viewModel::loadDetails) {
        // A successful state with no series yet renders nothing inside StateContent.
        val series = state.series ?: return@StateContent
        AppScreenBackground {
            SeriesDetailsContent(
                series = series,
                uiStateDelegate = uiState,
                viewModel = viewModel,
                panelActions = panelActions,
                favoriteFocus = favoriteFocusRequester,
                onBack = onBack,
                onEpisodeSelected = onEpisodeSelected
            )()
        }
    }
}

@Composable
internal fun SeasonSection(
    season: Season,
    expanded: Boolean,
    onToggle: () -> Unit,
    onEpisodeSelected: (Episode) -> Unit
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        FocusableSurface(
            onClick = onToggle,
            selected = expanded,
            cornerRadius = 12.dp
        ) {
            Text(
                text = (season.name ?: "Temporada ${season.seasonNumber}") + if (expanded) "  ▾" else "  ▸",
                color = if (expanded) MaterialTheme.colorScheme.primary else BrandWhite,
                fontWeight = FontWeight.Bold
            )
        }

        if (expanded) {
            // Episodes are placed eagerly in a plain Column rather than a lazy list, so expanding
            // a season composes all of its rows at once.
            season.episodes.forEach { episode ->
                EpisodeRow(episode = episode, onClick = onEpisodeSelected)
            }
        }
    }
}

@Composable
private fun EpisodeRow(episode: Episode, onClick: (Episode) -> Unit) {
    FocusableSurface(
        onClick = { onClick(episode) },
        cornerRadius = 10.dp,
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 8.dp)
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            AsyncImage(
                model = episode.imageUrl,
                contentDescription = episode.title,
                modifier = Modifier
                    .width(96.dp)
                    .aspectRatio(16f / 9f),
                contentScale = ContentScale.Crop
            )
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top
            ) {
                Text(
                    text = "${episode.episodeNumber}. ${episode.title}",
                    color = BrandWhite,
                    maxLines = 2
                )
                episode.duration?.let {
                    Text(
                        text = it,
                        color = TextSecondary,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                episode.plot?.let {
                    Text(
                        text = it,
                        color = TextSecondary,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                // The duration check prevents a division by zero, and the progress check hides the
                // bar for episodes that were never started; for example, 300000 ms watched of
                // 1200000 ms gives a progress of 0.25.
                if (episode.watchDurationMs > 0L && episode.watchProgressMs > 0L) {
                    LinearProgressIndicator(
                        progress = { episode.watchProgressMs.toFloat() / episode.watchDurationMs },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 4.dp)
                    )
                }
            }
        }
    }
}

@Composable
internal fun SeriesGrid(
    state: UiState<List<SeriesItem>>,
    onSeriesClick: (String) -> Unit,
    onToggleFavorite: (SeriesItem) -> Unit,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier
) {
    // StateContent decides what to show for the grid state and gets the retry action; the lambda
    // receives the loaded list of series.
    StateContent(state = state, onRetry = onRetry, modifier = modifier) { seriesList ->
        LazyVerticalGrid(
            columns = GridCells.Adaptive(minSize = 128.dp),
            modifier = Modifier
                .fillMaxSize()
                .padding(8.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            items(
                seriesList,
                key = { it.id }
            ) { series ->
                SeriesGridItem(
                    item = series,
                    onClick = onSeriesClick,
                    onToggleFavorite = onToggleFavorite
                )
            }
        }
    }
}

@Composable
internal fun CategorySidebar(
    state: UiState<List<Category>>,
    selectedCategory: String?,
    onCategoryClick: (String) -> Unit,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Passes every argument straight through to CatalogCategoryPanel and only renames the
    // parameters.
    CatalogCategoryPanel(
        categoriesState = state,
        selectedCategoryId = selectedCategory,
        onCategorySelected = onCategoryClick,
        onRetry = onRetry,
        modifier = modifier
    )
}
