/*
 * Loads one movie's details by id from CatalogRepository and exposes them to the screen as a
 * StateFlow of MovieDetailsUiState. Creating the view model starts the first load, and loadDetails
 * can be called again, resetting to Loading each time. Both methods launch in viewModelScope and
 * replace the whole state rather than copying it, so the last coroutine to finish decides what is
 * shown.
 */
package com.belbenix.multiplayer.ui.movies

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belbenix.multiplayer.core.util.UiState
import com.belbenix.multiplayer.core.util.toAppError
import com.belbenix.multiplayer.data.repository.CatalogRepository
import com.belbenix.multiplayer.domain.model.ContentType
import com.belbenix.multiplayer.domain.model.Movie
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class MovieDetailsViewModel(
    private val catalogRepository: CatalogRepository,
    private val movieId: String,
) : ViewModel() {

    private val _uiState = MutableStateFlow(MovieDetailsUiState())
    val uiState: StateFlow<MovieDetailsUiState> = _uiState.asStateFlow()

    init {
        loadDetails()
    }

    fun loadDetails() {
        viewModelScope.launch {
            _uiState.value = MovieDetailsUiState(detailsState = UiState.Loading)
            // runCatching turns any exception from the suspend call into a Result; a movie whose
            // name is only spaces is shown as Empty instead of Success.
            runCatching { catalogRepository.getMovieDetails(movieId) }
                .onSuccess { movie ->
                    _uiState.value = MovieDetailsUiState(
                        detailsState = if (movie.name.isBlank()) UiState.Empty else UiState.Success(movie),
                    )
                }
                .onFailure { throwable ->
                    // Let coroutine cancellation propagate instead of showing it as an error
                    if (throwable is CancellationException) throw throwable
                    _uiState.value = MovieDetailsUiState(detailsState = UiState.Error(throwable.toAppError().userMessage))
                }
        }
    }

    /**
     * The new state is built from the passed movie, not from uiState, so any change made to the
     * state since that movie was read is overwritten.
     */
    fun toggleFavorite(movie: Movie) {
        viewModelScope.launch {
            // The repository's return value becomes isFavorite; the state is then replaced with
            // Success even if details were still loading or had failed. A failure shows as the
            // details' error.
            val isFavorite = runCatching {
                catalogRepository.toggleFavorite(
                    movie.id,
                    ContentType.MOVIE,
                    movie.name,
                    movie.posterUrl,
                )
            }.getOrElse { throwable ->
                if (throwable is CancellationException) throw throwable
                _uiState.value = MovieDetailsUiState(detailsState = UiState.Error(throwable.toAppError().userMessage))
                // Leaves the coroutine so the Success update below does not overwrite the stored
                // error.
                return@launch
            }
            _uiState.value = MovieDetailsUiState(
                detailsState = UiState.Success(movie.copy(isFavorite = isFavorite)),
            )
        }
    }
}
