/*
 * Keeps the series screen's state in a StateFlow that the screen observes. Creating the view model
 * starts the first load: the sidebar categories, then the series of the selected category. Each
 * series load stores the full list in allSeries. applyFilter then derives the visible seriesState
 * from that list and searchQuery, so searching or toggling a favorite never refetches. Failures
 * become UiState.Error carrying the error's user message.
 */
package com.belbenix.multiplayer.ui.series

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belbenix.multiplayer.core.util.UiState
import com.belbenix.multiplayer.core.util.toAppError
import com.belbenix.multiplayer.data.repository.CatalogRepository
import com.belbenix.multiplayer.domain.model.CatalogIds
import com.belbenix.multiplayer.domain.model.ContentType
import com.belbenix.multiplayer.domain.model.SeriesItem
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class SeriesViewModel(
    private val catalogRepository: CatalogRepository,
) : ViewModel() {
    private val _uiState = MutableStateFlow(SeriesUiState())
    val uiState: StateFlow<SeriesUiState> = _uiState.asStateFlow()
    /**
     * The running series load, if any. A new load cancels it, so a slower result for an earlier
     * category cannot overwrite a newer one.
     */
    private var loadJob: Job? = null
    /**
     * The unfiltered list last returned by the repository. applyFilter reads it, and
     * toggleFavorite updates it.
     */
    private var allSeries: List<SeriesItem> = emptyList()

    init {
        loadData(isInitialLoad = true)
    }

    /**
     * An initial load fetches the sidebar (fixed VOD entries, then the server's categories)
     * and then the series; a later one (the grid's retry) reloads only the series of the
     * selected category.
     */
    fun loadData(isInitialLoad: Boolean) {
        // A retry leaves categoriesState and the sidebar untouched.
        if (!isInitialLoad) return loadSeries()
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(categoriesState = UiState.Loading)
            runCatching { catalogRepository.getSeriesCategories() }
                .onSuccess { result ->
                    // An existing selection is kept; otherwise "all" is selected. The repository
                    // keeps no recent or continue-watching list of series, so those entries are left out.
                    val sidebar = CatalogIds.vodSidebar(result)
                        .filterNot { it.id == CatalogIds.RECENT || it.id == CatalogIds.CONTINUE_WATCHING }
                    _uiState.value = _uiState.value.copy(
                        categoriesState = UiState.Success(sidebar),
                        selectedCategoryId = _uiState.value.selectedCategoryId ?: CatalogIds.ALL,
                    )
                    // Runs only after the selection is stored, because loadSeries reads
                    // selectedCategoryId.
                    loadSeries()
                }
                .onFailure {
                    // runCatching also catches cancellation, so it is rethrown here instead of
                    // being shown as an error.
                    if (it is CancellationException) throw it
                    _uiState.value = _uiState.value.copy(categoriesState = UiState.Error(it.toAppError().userMessage))
                }
        }
    }

    private fun loadSeries() {
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            _uiState.value = _uiState.value.copy(seriesState = UiState.Loading)
            // The category is read when the coroutine runs, so it is the latest selection. Null
            // falls back to ALL.
            runCatching { catalogRepository.getSeries(_uiState.value.selectedCategoryId ?: CatalogIds.ALL) }
                .onSuccess { result ->
                    allSeries = result
                    applyFilter()
                }
                .onFailure {
                    if (it is CancellationException) throw it
                    _uiState.value = _uiState.value.copy(seriesState = UiState.Error(it.toAppError().userMessage))
                }
        }
    }

    fun selectCategory(categoryId: String) {
        // Choosing a category also closes the drawer and starts a new load.
        _uiState.value = _uiState.value.copy(selectedCategoryId = categoryId, showCategoriesDrawer = false)
        loadSeries()
    }

    fun onSearchQueryChanged(query: String) {
        _uiState.value = _uiState.value.copy(searchQuery = query)
        // Filters the list already loaded, without a repository call.
        applyFilter()
    }

    fun toggleFavorite(series: SeriesItem) {
        viewModelScope.launch {
            // The repository's result becomes isFavorite of that series in the loaded list.
            val isFavorite = runCatching {
                catalogRepository.toggleFavorite(series.id, ContentType.SERIES, series.name, series.posterUrl)
            }.getOrElse {
                if (it is CancellationException) throw it
                // A failed toggle replaces the whole grid with the error, not just that one
                // series.
                _uiState.value = _uiState.value.copy(seriesState = UiState.Error(it.toAppError().userMessage))
                return@launch
            }
            // Only the item with the same id changes. Filtering again keeps the current search
            // applied.
            allSeries = allSeries.map { if (it.id == series.id) it.copy(isFavorite = isFavorite) else it }
            applyFilter()
        }
    }

    /** Filters the last loaded list locally by name, ignoring case; a blank query keeps it whole. */
    private fun applyFilter() {
        val query = _uiState.value.searchQuery.trim()
        // For example, the query "  hosp " is trimmed to "hosp" and matches "Hospital Central".
        val filtered = if (query.isBlank()) allSeries else allSeries.filter { it.name.contains(query, ignoreCase = true) }
        _uiState.value = _uiState.value.copy(
            seriesState = if (filtered.isEmpty()) UiState.Empty else UiState.Success(filtered),
        )
    }
}
