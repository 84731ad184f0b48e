/*
 * Reads the series UI state and lays out the sidebar, the search field and the grid, passing user
 * input to the view model through handler objects remembered per view model. The sidebar's reload
 * calls loadData(true), while the grid's retry calls loadData(false).
 */
package com.belbenix.multiplayer.ui.series

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.DrawerState
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.belbenix.multiplayer.R
import com.belbenix.multiplayer.ui.components.AppSearchField
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The series screen inside its background: on a wide layout the category sidebar, then the search
 * field over the grid. Back closes an open drawer first, as on the movies screen.
 */
@Composable
internal fun SeriesScreenBodyContent(
    onBack: () -> Unit,
    isLandscape: Boolean,
    viewModel: SeriesViewModel,
    uiState: State<SeriesUiState>,
    onSeriesClick: (String) -> Unit,
    scope: CoroutineScope,
    drawerState: DrawerState,
) {
    // Reading uiState.value here subscribes this composable, so any state change recomposes the
    // whole layout with the new snapshot.
    val state = uiState.value
    // close() suspends while it animates, so it is launched in scope and not called here. When the
    // drawer is open, onBack is skipped, so one back press never both closes the drawer and leaves
    // the screen.
    BackHandler {
        if (drawerState.isOpen) {
            scope.launch { drawerState.close() }
        } else {
            onBack()
        }
    }
    Row(modifier = Modifier.fillMaxSize()) {
        // In portrait no sidebar is composed, and weight 1f lets the column take the whole row. In
        // landscape the column takes the width the 280dp sidebar leaves.
        if (isLandscape) {
            CategorySidebar(
                state.categoriesState,
                state.selectedCategoryId,
                remember(viewModel) { SeriesScreenSelectCategory(viewModel) },
                { viewModel.loadData(true) },
                modifier = Modifier
                    .width(280.dp)
                    .fillMaxHeight(),
            )
        }
        Column(modifier = Modifier.weight(1f).padding(8.dp)) {
            AppSearchField(
                value = state.searchQuery,
                onValueChange = remember(viewModel) { SeriesScreenSearchQueryChanged(viewModel) },
                placeholder = stringResource(R.string.action_search),
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
            )
            // Favourite toggles go through a handler remembered per view model, so the grid
            // receives the same object across recompositions.
            SeriesGrid(
                state = state.seriesState,
                onSeriesClick = onSeriesClick,
                onToggleFavorite = remember(viewModel) { SeriesScreenToggleFavorite(viewModel) },
                onRetry = { viewModel.loadData(false) },
            )
        }
    }
}
