/*
 * Turns the repository's favorites flow into the UiState that FavoritesScreen renders, starting
 * with Loading until the first list arrives.
 */
package com.belbenix.multiplayer.ui.favorites

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belbenix.multiplayer.core.util.UiState
import com.belbenix.multiplayer.data.repository.CatalogRepository
import com.belbenix.multiplayer.domain.model.FavoriteItem
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/** The active profile's favorites, newest first, as the repository keeps them. */
class FavoritesViewModel(catalogRepository: CatalogRepository) : ViewModel() {
    /**
     * An empty list becomes Empty, so StateContent shows its notice. The upstream stays collected
     * for 5 s after the last subscriber leaves, so a quick return reuses it.
     */
    val uiState: StateFlow<UiState<List<FavoriteItem>>> = catalogRepository.observeFavorites()
        .map { if (it.isEmpty()) UiState.Empty else UiState.Success(it) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), UiState.Loading)
}
