/*
 * Loads a series and its seasons from the catalog repository into one state flow, tracks which
 * season is expanded, and flips the series' favorite flag. Construction starts loadDetails at
 * once, and later calls refresh the same state. Each network step runs in viewModelScope, and a
 * CancellationException is rethrown rather than shown as an error.
 */
package com.belbenix.multiplayer.ui.series

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belbenix.multiplayer.core.util.UiState
import com.belbenix.multiplayer.core.util.toAppError
import com.belbenix.multiplayer.data.repository.CatalogRepository
import com.belbenix.multiplayer.domain.model.ContentType
import com.belbenix.multiplayer.domain.model.SeriesItem
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

class SeriesDetailsViewModel(
    private val catalogRepository: CatalogRepository,
    private val seriesId: String,
) : ViewModel() {
    private val _uiState = MutableStateFlow(SeriesDetailsUiState())
    val uiState: StateFlow<SeriesDetailsUiState> = _uiState.asStateFlow()

    init {
        loadDetails()
    }

    fun loadDetails() {
        viewModelScope.launch {
            // copy keeps the earlier series and seasons on screen while the reload runs.
            _uiState.value = _uiState.value.copy(detailsState = UiState.Loading)
            runCatching { catalogRepository.getSeriesDetails(seriesId) }
                .onSuccess { (series, seasons) ->
                    // Keep the expanded season if it still exists, otherwise expand the first one.
                    val expanded = _uiState.value.expandedSeason
                        ?.takeIf { expandedSeason -> seasons.any { it.seasonNumber == expandedSeason } }
                        ?: seasons.firstOrNull()?.seasonNumber
                    // A new state object is built here, so any field not passed takes its default.
                    // For the expanded season, if season 3 was open and the new list is [1, 2],
                    // season 1 is expanded. If the list is empty, no season is expanded.
                    _uiState.value = SeriesDetailsUiState(
                        series = series,
                        seasons = seasons,
                        expandedSeason = expanded,
                        detailsState = UiState.Success(Unit),
                    )
                }
                .onFailure { throwable ->
                    if (throwable is CancellationException) throw throwable
                    // On failure only detailsState changes, so the last loaded series and seasons
                    // remain visible.
                    _uiState.value = _uiState.value.copy(
                        detailsState = UiState.Error(throwable.toAppError().userMessage),
                    )
                }
        }
    }

    fun toggleSeason(seasonNumber: Int) {
        // Only one season is open at a time: with season 2 open, toggleSeason(2) gives null and
        // toggleSeason(4) gives 4.
        _uiState.value = _uiState.value.copy(
            expandedSeason = if (_uiState.value.expandedSeason == seasonNumber) null else seasonNumber,
        )
    }

    fun toggleFavorite(series: SeriesItem) {
        viewModelScope.launch {
            val isFavorite = runCatching {
                // The repository returns the new favorite value.
                catalogRepository.toggleFavorite(series.id, ContentType.SERIES, series.name, series.posterUrl)
            }.getOrElse { throwable ->
                if (throwable is CancellationException) throw throwable
                // A failed toggle is reported through detailsState, the same field a failed load
                // uses, and the series is left unchanged.
                _uiState.value = _uiState.value.copy(detailsState = UiState.Error(throwable.toAppError().userMessage))
                return@launch
            }
            // The new flag is applied to the series passed in, not to the one held in state.
            _uiState.value = _uiState.value.copy(series = series.copy(isFavorite = isFavorite))
        }
    }
}
