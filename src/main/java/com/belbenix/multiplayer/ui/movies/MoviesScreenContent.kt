package com.belbenix.multiplayer.ui.movies

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The movies screen for callers holding the state as a State: the sidebar on a wide layout, then
 * the search field over the grid. Back closes an open drawer first, as in MoviesScreen.
 */
@Composable
internal fun MoviesScreenContent(
    isLandscape: Boolean,
    viewModel: MoviesViewModel,
    uiState: State<MoviesUiState>,
    onMovieClick: (String) -> Unit,
    scope: CoroutineScope,
    drawerState: DrawerState,
    onBack: () -> Unit,
) {
    BackHandler {
        if (drawerState.isOpen) {
            scope.launch { drawerState.close() }
        } else {
            onBack()
        }
    }
    Row(modifier = Modifier.fillMaxSize()) {
        if (isLandscape) {
            MoviesScreenSidebar(viewModel, scope, drawerState, uiState)
        }
        MoviesSearchAndGrid(uiState = uiState.value, viewModel = viewModel, onMovieClick = onMovieClick)
    }
}
