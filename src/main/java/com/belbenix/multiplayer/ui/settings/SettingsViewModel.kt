/*
 * Mirrors the stored player settings into UI state and sends every change back through the store
 * rather than editing the state directly. Changes reach the screen only through the collector
 * started in init. The view model also clears watch history and the catalog cache, setting a
 * one-shot message that stays until consumeMessage resets it.
 */
package com.belbenix.multiplayer.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belbenix.multiplayer.core.player.PlayerManager
import com.belbenix.multiplayer.data.local.datastore.PlayerSettings
import com.belbenix.multiplayer.data.local.datastore.PlayerSettingsStore
import com.belbenix.multiplayer.data.repository.CatalogRepository
import com.belbenix.multiplayer.domain.model.AspectMode
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class SettingsViewModel(
    private val playerSettingsStore: PlayerSettingsStore,
    private val catalogRepository: CatalogRepository,
    private val playerManager: PlayerManager,
) : ViewModel() {
    private val _uiState = MutableStateFlow(SettingsUiState())
    val uiState: StateFlow<SettingsUiState> = _uiState.asStateFlow()

    init {
        viewModelScope.launch {
            // This collection lasts for the view model's lifetime, and until its first emission
            // uiState holds default settings.
            playerSettingsStore.settings.collect { settings ->
                _uiState.value = _uiState.value.copy(settings = settings)
            }
        }
    }

    /**
     * Each toggle inverts the value that the store hands to transform, not the copy in uiState.
     */
    fun toggleAutoResume() = update { it.copy(autoResume = !it.autoResume) }

    fun toggleAutoplayNext() = update { it.copy(autoplayNextEpisode = !it.autoplayNextEpisode) }

    fun toggleHardwareAcceleration() = update { it.copy(hardwareAcceleration = !it.hardwareAcceleration) }

    fun toggleWatchedMarkers() = update { it.copy(showWatchedMarkers = !it.showWatchedMarkers) }

    fun cycleAspectMode() {
        update { current ->
            val next = when (current.defaultAspect) {
                AspectMode.FIT -> AspectMode.FILL
                AspectMode.FILL -> AspectMode.ZOOM
                AspectMode.ZOOM -> AspectMode.FIT
            }
            // The player is told the new mode from inside the transform, before the store write is
            // reflected back into uiState.
            playerManager.setAspectMode(next)
            current.copy(defaultAspect = next)
        }
    }

    fun cycleControlsTimeout() {
        update { current ->
            val next = when (current.controlsTimeoutSec) {
                5 -> 10
                10 -> 15
                else -> 5
            }
            current.copy(controlsTimeoutSec = next)
        }
    }

    fun clearWatchHistory() {
        viewModelScope.launch {
            catalogRepository.clearWatchHistory()
            // The message is set only after the suspending clear returns.
            _uiState.value = _uiState.value.copy(message = "Histórico de reprodução limpo.")
        }
    }

    fun clearCatalogCache() {
        viewModelScope.launch {
            catalogRepository.clearCatalogCache()
            _uiState.value = _uiState.value.copy(message = "Cache do catálogo limpo.")
        }
    }

    fun consumeMessage() {
        // Until this runs, the same message text is carried in every state the flow emits.
        _uiState.value = _uiState.value.copy(message = null)
    }

    /**
     * Every settings change passes through here. The write runs in its own coroutine, so callers
     * return at once.
     */
    private fun update(transform: (PlayerSettings) -> PlayerSettings) {
        viewModelScope.launch {
            playerSettingsStore.update(transform)
        }
    }
}
