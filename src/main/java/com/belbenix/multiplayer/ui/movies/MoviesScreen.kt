/*
 * Builds the movie catalog and movie detail screens in Compose. MoviesScreen collects the view
 * model's state and lays out a category sidebar next to a search field and poster grid. On large
 * screens the sidebar is a fixed column. Otherwise it sits in a modal drawer whose open state
 * follows the view model's drawer flag. Category picks, retries, search edits and favorite toggles
 * go back to the view model as callbacks. MovieDetailsScreen reloads details on each resume and
 * moves focus to the watch action once they load.
 */
package com.belbenix.multiplayer.ui.movies

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import kotlinx.coroutines.launch

import com.belbenix.multiplayer.R
import com.belbenix.multiplayer.core.util.UiState
import com.belbenix.multiplayer.domain.model.Category
import com.belbenix.multiplayer.domain.model.Movie
import com.belbenix.multiplayer.ui.components.AppScreenBackground
import com.belbenix.multiplayer.ui.components.AppSearchField
import com.belbenix.multiplayer.ui.components.CatalogCategoryPanel
import com.belbenix.multiplayer.ui.components.LocalPanelActions
import com.belbenix.multiplayer.ui.components.StateContent

/**
 * Catalog entry screen; isLargeScreen decides between a permanent sidebar and a drawer, and onBack
 * runs only when back is pressed with the drawer closed.
 */
@Composable
fun MoviesScreen(
        viewModel: MoviesViewModel,
        isLargeScreen: Boolean,
        onBack: () -> Unit,
        onMovieClick: (String) -> Unit,
        onToggleCategories: () -> Unit = viewModel::toggleCategoriesDrawer
) {
    val uiState by viewModel.uiState.collectAsState()
    // Local drawer state; the effect below drives it from the view model flag, while back presses
    // and drawer selections close it directly through scope.
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val scope = rememberCoroutineScope()

    // Keep the drawer in sync with the view model's drawer flag
    LaunchedEffect(uiState.showCategoriesDrawer) {
        if (uiState.showCategoriesDrawer) {
            drawerState.open()
        } else {
            drawerState.close()
        }
    }

    // Kept as a lambda so the same back handling and layout can be placed inside the drawer or on
    // its own without writing them twice.
    val body: @Composable () -> Unit = {
        BackHandler {
            if (drawerState.isOpen) {
                scope.launch { drawerState.close() }
            } else {
                onBack()
            }
        }
        Row(modifier = Modifier.fillMaxSize()) {
            if (isLargeScreen) {
                CategorySidebar(
                        state = uiState.categoriesState,
                        selectedCategory = uiState.selectedCategoryId,
                        onCategoryClick = viewModel::selectCategory,
                        onRetry = { viewModel.loadData(isInitialLoad = true) },
                        modifier = Modifier.width(280.dp)
                )
            }
            MoviesSearchAndGrid(uiState = uiState, viewModel = viewModel, onMovieClick = onMovieClick)
        }
    }

    if (!isLargeScreen) {
        ModalNavigationDrawer(
                drawerContent = {
                    CategorySidebar(
                            state = uiState.categoriesState,
                            selectedCategory = uiState.selectedCategoryId,
                            onCategoryClick = { category ->
                                viewModel.selectCategory(category)
                                scope.launch { drawerState.close() }
                            },
                            onRetry = { viewModel.loadData(isInitialLoad = true) }
                    )
                },
                drawerState = drawerState
        ) {
            body()
        }
    } else {
        body()
    }
}

@Composable
fun MovieDetailsScreen(
        viewModel: MovieDetailsViewModel,
        onWatch: (Movie) -> Unit,
        onBack: () -> Unit
) {
    // Runs on every resume, not only the first, so details are fetched again when the user comes
    // back to this screen.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { viewModel.loadDetails() }
    val uiState by viewModel.uiState.collectAsState()
    val screenActions = LocalPanelActions.current
    val watchFocusRequester = remember { FocusRequester() }

    // Keyed on the state object, so focus is requested again whenever a new Success value arrives.
    LaunchedEffect(uiState.detailsState) {
        if (uiState.detailsState is UiState.Success) {
            // requestFocus throws if the requester is not yet attached to a focusable node, so a
            // failed request is dropped rather than crashing.
            runCatching { watchFocusRequester.requestFocus() }
        }
    }

    StateContent(state = uiState.detailsState, onRetry = viewModel::loadDetails) { movie ->
        AppScreenBackground {
            MovieDetailsContent(
                    movie = movie,
                    panelActions = screenActions,
                    watchFocus = watchFocusRequester,
                    onBack = onBack,
                    onWatch = onWatch,
                    viewModel = viewModel
            )
        }
    }
}

/**
 * The search field over the grid; the query filters the loaded movies in the view model.
 */
@Composable
internal fun MoviesSearchAndGrid(uiState: MoviesUiState, viewModel: MoviesViewModel, onMovieClick: (String) -> Unit) {
    Column(modifier = Modifier.padding(8.dp)) {
        AppSearchField(
                value = uiState.searchQuery,
                onValueChange = remember(viewModel) { SearchQueryHandler(viewModel) },
                placeholder = stringResource(R.string.action_search),
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) }
        )
        // Movie retries call loadMovies, unlike category retries, which reload everything.
        MoviesGrid(
                state = uiState.moviesState,
                onMovieClick = onMovieClick,
                onToggleFavorite = viewModel::toggleFavorite,
                onRetry = viewModel::loadMovies
        )
    }
}

@Composable
private fun MoviesGrid(
        state: UiState<List<Movie>>,
        onMovieClick: (String) -> Unit,
        onToggleFavorite: (Movie) -> Unit,
        onRetry: () -> Unit,
        modifier: Modifier = Modifier
) {
    StateContent(state = state, onRetry = onRetry, modifier = modifier) { movies ->
        LazyVerticalGrid(
                columns = GridCells.Adaptive(128.dp),
                modifier = Modifier.fillMaxSize().padding(8.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Keying by id keeps each card's state tied to its movie when filtering reorders the
            // list; ids must be unique, since the lazy grid rejects duplicate keys.
            items(movies, key = { it.id }) { movie ->
                MovieCard(
                        movie = movie,
                        onClick = { onMovieClick(movie.id) },
                        onToggleFavorite = { onToggleFavorite(movie) }
                )
            }
        }
    }
}

/**
 * Thin wrapper that renames its parameters for the shared catalog category panel.
 */
@Composable
private fun CategorySidebar(
        state: UiState<List<Category>>,
        selectedCategory: String?,
        onCategoryClick: (String) -> Unit,
        onRetry: () -> Unit,
        modifier: Modifier = Modifier
) {
    CatalogCategoryPanel(
            categoriesState = state,
            selectedCategoryId = selectedCategory,
            onCategorySelected = onCategoryClick,
            onRetry = onRetry,
            modifier = modifier
    )
}
