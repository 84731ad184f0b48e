package com.belbenix.multiplayer.ui.series

import com.belbenix.multiplayer.core.util.UiState
import com.belbenix.multiplayer.domain.model.Category
import com.belbenix.multiplayer.domain.model.SeriesItem

/**
 * Categories and series each track their own UiState, both starting in Loading, as on the movies
 * screen.
 */
data class SeriesUiState(
    val categoriesState: UiState<List<Category>> = UiState.Loading,
    val seriesState: UiState<List<SeriesItem>> = UiState.Loading,
    val selectedCategoryId: String? = null,
    val searchQuery: String = "",
    val showCategoriesDrawer: Boolean = false,
)
