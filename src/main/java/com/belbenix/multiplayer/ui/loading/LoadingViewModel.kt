package com.belbenix.multiplayer.ui.loading

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belbenix.multiplayer.core.util.UiState
import com.belbenix.multiplayer.core.util.toAppError
import com.belbenix.multiplayer.data.repository.CatalogRepository
import com.belbenix.multiplayer.data.repository.PanelRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlin.coroutines.cancellation.CancellationException

/** The first catalog load after sign-in, shown with the panel's stored branding. */
class LoadingViewModel(
    private val catalogRepository: CatalogRepository,
    panelRepository: PanelRepository,
) : ViewModel() {
    private val _uiState = MutableStateFlow(LoadingUiState(branding = panelRepository.getCachedOrEmpty().branding))
    val uiState: StateFlow<LoadingUiState> = _uiState.asStateFlow()

    /**
     * Fills the catalog cache (only the lists still missing); the repository reports each list done
     * and stores the sync time when all are in.
     */
    fun preloadCatalog() {
        _uiState.update { it.copy(loadState = UiState.Loading, message = "Carregando catálogo...", progress = 0f) }
        viewModelScope.launch {
            try {
                catalogRepository.refreshCatalog(false) { done -> _uiState.update { it.copy(progress = done) } }
                _uiState.update { it.copy(loadState = UiState.Success(Unit), message = "Catálogo pronto.", progress = 1f) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _uiState.update {
                    it.copy(loadState = UiState.Error(e.toAppError().userMessage), message = "Não foi possível carregar o catálogo.")
                }
            }
        }
    }
}
