/*
 * Builds a 280dp-wide, full-height category panel from the current UI state; picking a category
 * informs the view model and then closes the drawer, and retry reruns an initial data load.
 */
package com.belbenix.multiplayer.ui.movies

import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.belbenix.multiplayer.ui.components.CatalogCategoryPanel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun MoviesScreenSidebar(
    viewModel: MoviesViewModel,
    scope: CoroutineScope,
    drawerState: DrawerState,
    uiState: State<MoviesUiState>
) {
    // Reading uiState.value here makes this composable recompose whenever the state changes.
    val screenState = uiState.value
    // DrawerState.close suspends, so it must run in a coroutine launched from the given scope.
    CatalogCategoryPanel(
        categoriesState = screenState.categoriesState,
        selectedCategoryId = screenState.selectedCategoryId,
        onCategorySelected = {
            viewModel.selectCategory(it)
            // Close the drawer once a category has been picked
            scope.launch { drawerState.close() }
        },
        onRetry = { viewModel.loadData(isInitialLoad = true) },
        modifier = Modifier
            .width(280.dp)
            .fillMaxHeight()
    )
}
