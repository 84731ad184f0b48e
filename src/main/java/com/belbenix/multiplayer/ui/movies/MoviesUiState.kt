/*
 * Holds the movies screen state: category and movie lists load separately, each starting as
 * Loading, while continue-watching items, the selected category (starting null), search text and
 * drawer visibility are plain values.
 */
package com.belbenix.multiplayer.ui.movies

import com.belbenix.multiplayer.core.util.UiState
import com.belbenix.multiplayer.domain.model.Category
import com.belbenix.multiplayer.domain.model.Movie
import com.belbenix.multiplayer.domain.model.WatchHistoryItem

data class MoviesUiState(
    val categoriesState: UiState<List<Category>> = UiState.Loading,
    val moviesState: UiState<List<Movie>> = UiState.Loading,
    val continueWatching: List<WatchHistoryItem> = emptyList(),
    val selectedCategoryId: String? = null,
    val searchQuery: String = "",
    val showCategoriesDrawer: Boolean = false,
)
