/*
 * Holds the movies screen state in one MoviesUiState flow: the sidebar categories, the selected
 * category, the search query and the movie list. Repository calls run in viewModelScope. The raw
 * result of the last load is kept in allMovies, and every change to it or to the query goes
 * through applyFilter, which writes moviesState. The initial load in init fetches the categories
 * first and the movies only after that.
 */
package com.belbenix.multiplayer.ui.movies

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belbenix.multiplayer.core.util.UiState
import com.belbenix.multiplayer.core.util.toAppError
import com.belbenix.multiplayer.data.repository.CatalogRepository
import com.belbenix.multiplayer.domain.model.CatalogIds
import com.belbenix.multiplayer.domain.model.ContentType
import com.belbenix.multiplayer.domain.model.Movie
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class MoviesViewModel(
    private val catalogRepository: CatalogRepository,
) : ViewModel() {
    private val _uiState = MutableStateFlow(MoviesUiState())
    val uiState: StateFlow<MoviesUiState> = _uiState.asStateFlow()
    private var loadJob: Job? = null
    /**
     * This is the unfiltered list from the last successful load, and the search always filters it
     * rather than moviesState.
     */
    private var allMovies: List<Movie> = emptyList()

    init {
        loadData(isInitialLoad = true)
    }

    /**
     * An initial load fetches the sidebar (the fixed VOD entries, then the server's categories)
     * and then the movies; a later one reloads only the movies of the selected category.
     */
    fun loadData(isInitialLoad: Boolean) {
        if (!isInitialLoad) return loadMovies()
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(categoriesState = UiState.Loading)
            runCatching { catalogRepository.getVodCategories() }
                .onSuccess { result ->
                    // An existing selection is kept; otherwise "all" is selected.
                    _uiState.value = _uiState.value.copy(
                        categoriesState = UiState.Success(CatalogIds.vodSidebar(result)),
                        selectedCategoryId = _uiState.value.selectedCategoryId ?: CatalogIds.ALL,
                    )
                    loadMovies()
                }
                .onFailure {
                    // runCatching also catches cancellation, so it is rethrown here instead of
                    // being shown as an error.
                    if (it is CancellationException) throw it
                    // If the categories fail, no movies load starts, because loadMovies runs only
                    // on success.
                    _uiState.value = _uiState.value.copy(categoriesState = UiState.Error(it.toAppError().userMessage))
                }
        }
    }

    fun loadMovies() {
        // Cancels any earlier load so a stale result cannot overwrite the newer category.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            _uiState.value = _uiState.value.copy(moviesState = UiState.Loading)
            // The category is read when the coroutine runs, so selectCategory's value, which is
            // set before its call, is the one fetched.
            runCatching { catalogRepository.getMovies(_uiState.value.selectedCategoryId ?: CatalogIds.ALL) }
                .onSuccess { result ->
                    allMovies = result
                    // The new list is filtered by the current query, so a search typed during
                    // loading still applies.
                    applyFilter()
                }
                .onFailure {
                    if (it is CancellationException) throw it
                    _uiState.value = _uiState.value.copy(moviesState = UiState.Error(it.toAppError().userMessage))
                }
        }
    }

    fun selectCategory(categoryId: String) {
        _uiState.value = _uiState.value.copy(selectedCategoryId = categoryId, showCategoriesDrawer = false)
        loadMovies()
    }

    fun onSearchQueryChanged(query: String) {
        _uiState.value = _uiState.value.copy(searchQuery = query)
        // Searching never calls the repository; it only refilters allMovies.
        applyFilter()
    }

    fun toggleCategoriesDrawer() {
        _uiState.value = _uiState.value.copy(showCategoriesDrawer = !_uiState.value.showCategoriesDrawer)
    }

    fun toggleFavorite(movie: Movie) {
        viewModelScope.launch {
            // The repository's result becomes isFavorite of that movie in the loaded list.
            val isFavorite = runCatching {
                catalogRepository.toggleFavorite(movie.id, ContentType.MOVIE, movie.name, movie.posterUrl)
            }.getOrElse {
                if (it is CancellationException) throw it
                // A failed toggle replaces the whole movie list with the error until the next
                // load.
                _uiState.value = _uiState.value.copy(moviesState = UiState.Error(it.toAppError().userMessage))
                return@launch
            }
            // The movie is matched by id, so if it is no longer in allMovies (for example, after a
            // category change), nothing changes.
            allMovies = allMovies.map { if (it.id == movie.id) it.copy(isFavorite = isFavorite) else it }
            applyFilter()
        }
    }

    /** Filters the last loaded list locally by name, ignoring case; a blank query keeps it whole. */
    private fun applyFilter() {
        val query = _uiState.value.searchQuery.trim()
        // For example, the query " ac " trims to "ac" and matches "Action" and "Black"; when
        // nothing matches, the result is UiState.Empty rather than an empty Success.
        val filtered = if (query.isBlank()) allMovies else allMovies.filter { it.name.contains(query, ignoreCase = true) }
        _uiState.value = _uiState.value.copy(
            moviesState = if (filtered.isEmpty()) UiState.Empty else UiState.Success(filtered),
        )
    }
}
