package com.belbenix.multiplayer.ui.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belbenix.multiplayer.core.util.UiState
import com.belbenix.multiplayer.core.util.toAppError
import com.belbenix.multiplayer.data.repository.AuthRepository
import com.belbenix.multiplayer.data.repository.CatalogRepository
import com.belbenix.multiplayer.data.repository.PanelRepository
import com.belbenix.multiplayer.domain.model.CatalogIds
import com.belbenix.multiplayer.domain.model.PanelConfig
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlin.coroutines.cancellation.CancellationException

/**
 * Home of both layouts: the signed-in account, the panel's branding and global message, and the
 * cinema home's shelves (newest movies and series, recently watched channels).
 */
class HomeViewModel(
    private val catalogRepository: CatalogRepository,
    authRepository: AuthRepository,
    private val panelRepository: PanelRepository,
) : ViewModel() {
    private val _uiState = MutableStateFlow(HomeUiState())
    val uiState: StateFlow<HomeUiState> = _uiState.asStateFlow()
    private var loadJob: Job? = null

    init {
        viewModelScope.launch {
            authRepository.observeAccountInfo().collect { info -> _uiState.update { it.copy(accountInfo = info) } }
        }
        showPanelConfig(panelRepository.getCachedOrEmpty())
        viewModelScope.launch {
            runCatching { panelRepository.fetchConfig() }.onSuccess(::showPanelConfig)
        }
    }

    /** Reloads the shelves from the cached catalog; a newer load replaces a running one. */
    fun loadHome() {
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            _uiState.update { it.copy(homeLoading = true, homeError = "") }
            try {
                val movies = catalogRepository.getMovies(CatalogIds.NEW_ADDITIONS).take(SHELF_SIZE).map { it.toHomePoster() }
                val series = catalogRepository.getSeries(CatalogIds.NEW_ADDITIONS).take(SHELF_SIZE).map { it.toHomePoster() }
                val recent = catalogRepository.getLiveChannels(CatalogIds.RECENT).take(SHELF_SIZE)
                _uiState.update {
                    it.copy(movies = movies, series = series, highlights = movies + series, recentChannels = recent, homeLoading = false)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _uiState.update { it.copy(homeLoading = false, homeError = e.toAppError().userMessage) }
            }
        }
    }

    /**
     * Downloads the whole catalog again, then reloads the shelves; the result shows in
     * refreshState / refreshMessage. [initialLoad] shows it as a first load rather than a refresh.
     */
    fun refreshCatalog(initialLoad: Boolean) {
        _uiState.update { it.copy(refreshState = if (initialLoad) UiState.Loading else UiState.Refreshing(Unit), refreshMessage = null) }
        viewModelScope.launch {
            try {
                catalogRepository.refreshCatalog(force = true)
                _uiState.update { it.copy(refreshState = UiState.Success(Unit), refreshMessage = "Catálogo atualizado.") }
                loadHome()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _uiState.update { it.copy(refreshState = UiState.Error(e.toAppError().userMessage)) }
            }
        }
    }

    /** The message stays dismissed for good: the panel's same text is not shown again. */
    fun dismissGlobalMessage() {
        panelRepository.dismissGlobalMessage(_uiState.value.globalMessage)
        _uiState.update { it.copy(showGlobalMessage = false) }
    }

    /** Asks the header to open the panel's profile and account section (PanelHeaderActions does). */
    fun openCredentialDialog() {
        _uiState.update { it.copy(credentialDialog = true) }
    }

    fun credentialDialogOpened() {
        _uiState.update { it.copy(credentialDialog = false) }
    }

    private fun showPanelConfig(config: PanelConfig) {
        val message = config.globalMessage
        _uiState.update {
            it.copy(
                branding = config.branding,
                globalMessage = message,
                showGlobalMessage = message.isNotBlank() && message != panelRepository.getDismissedGlobalMessage(),
            )
        }
    }

    private companion object {
        const val SHELF_SIZE = 30
    }
}
