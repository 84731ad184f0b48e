/*
 * Draws a 280 dp wide, full-height category sidebar from the current UI state, sends a chosen
 * category to the view model, then closes the drawer.
 */
package com.belbenix.multiplayer.ui.series

import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SeriesScreenSidebar(
    private val viewModel: SeriesViewModel,
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
    private val uiState: State<SeriesUiState>
) {
    @Composable
    operator fun invoke() {
        // Reading uiState.value here makes this composable recompose when the categories or the
        // selection change.
        val categoriesState = uiState.value.categoriesState
        val selectedCategoryId = uiState.value.selectedCategoryId

        val selectCategory: (String) -> Unit = remember(viewModel, scope, drawerState) {
            { id ->
                viewModel.selectCategory(id)
                // close suspends while the drawer animates, so it is launched in scope after the
                // selection is sent, and the selection does not wait for it.
                scope.launch { drawerState.close() }
            }
        }

        val loadData: () -> Unit = remember(viewModel) {
            { viewModel.loadData(true) }
        }

        CategorySidebar(
            categoriesState,
            selectedCategoryId,
            selectCategory,
            loadData,
            modifier = Modifier
                .width(280.dp)
                .fillMaxHeight()
        )
    }
}
