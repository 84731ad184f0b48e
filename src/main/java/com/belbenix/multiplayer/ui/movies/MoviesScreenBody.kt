/*
 * Draws the movies screen over the app background by handing every argument unchanged to
 * MoviesScreenContent, adding no state or logic of its own.
 */
package com.belbenix.multiplayer.ui.movies

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.belbenix.multiplayer.ui.components.AppScreenBackground

import kotlinx.coroutines.CoroutineScope

@Composable
private fun MoviesScreenBody(
    isLandscape: Boolean,
    viewModel: MoviesViewModel,
    uiState: State<MoviesUiState>,
    onMovieClick: (String) -> Unit,
    scope: CoroutineScope,
    drawerState: DrawerState,
    onBack: () -> Unit
) {
    AppScreenBackground {
        // uiState goes down as a State rather than its value, so the read happens inside the
        // content, not here.
        MoviesScreenContent(
            isLandscape = isLandscape,
            viewModel = viewModel,
            uiState = uiState,
            onMovieClick = onMovieClick,
            scope = scope,
            drawerState = drawerState,
            onBack = onBack
        )
    }
}
