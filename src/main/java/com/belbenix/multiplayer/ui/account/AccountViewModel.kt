/*
 * Keeps the account screen's state in one StateFlow for the UI, and each state change replaces it
 * with a modified copy. On construction it loads the profiles once and then mirrors the
 * repository's account stream into the account field until the ViewModel is cleared. Deleting
 * takes two steps: requestDelete stores an id, cancelDelete clears it, and only confirmDelete acts
 * on it. Switching, deleting and new-profile setup run in viewModelScope and report completion
 * through caller callbacks.
 */
package com.belbenix.multiplayer.ui.account

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belbenix.multiplayer.core.util.UiState
import com.belbenix.multiplayer.data.repository.AuthRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// ViewModel: gerencia perfis e conta.
class AccountViewModel(private val authRepository: AuthRepository) : ViewModel() {

    private val _uiState = MutableStateFlow(AccountUiState())
    val uiState: StateFlow<AccountUiState> = _uiState.asStateFlow()

    init {
        refresh()
        viewModelScope.launch {
            authRepository.observeAccountInfo().collect { info ->
                _uiState.update { it.copy(account = info) }
            }
        }
    }

    // Recarrega lista de perfis
    fun refresh() {
        // listProfiles is called directly here, not inside a coroutine, so it runs on the caller's
        // thread.
        _uiState.update { it.copy(profiles = authRepository.listProfiles()) }
    }

    // Marca perfil para exclusão
    fun requestDelete(profileId: String) {
        _uiState.update { it.copy(pendingDeleteId = profileId) }
    }

    fun cancelDelete() {
        _uiState.update { it.copy(pendingDeleteId = null) }
    }

    // Confirma exclusão; se o excluído era o ativo, chama onDeletedActive
    fun confirmDelete(onDeletedActive: () -> Unit) {
        // If no deletion is pending, nothing happens and the callback is never called.
        val id = _uiState.value.pendingDeleteId ?: return
        viewModelScope.launch {
            // This is checked before deleteProfile because the reloaded list no longer contains
            // the deleted profile.
            val wasActive = _uiState.value.profiles.any { it.id == id && it.isActive }
            authRepository.deleteProfile(id)
            _uiState.update {
                it.copy(
                    profiles = authRepository.listProfiles(),
                    pendingDeleteId = null
                )
            }
            if (wasActive) onDeletedActive()
        }
    }

    // Troca para o perfil selecionado e chama onSwitched
    fun selectProfile(profileId: String, onSwitched: () -> Unit) {
        val profile = _uiState.value.profiles.find { it.id == profileId } ?: return
        // An already active profile skips the repository, never shows Loading and calls back
        // immediately.
        if (profile.isActive) {
            onSwitched()
            return
        }
        viewModelScope.launch {
            _uiState.update { it.copy(actionState = UiState.Loading) }
            // Only success calls onSwitched, and a failure without a message falls back to the
            // fixed text.
            runCatching { authRepository.switchProfile(profileId) }
                .onSuccess {
                    _uiState.update { s ->
                        s.copy(
                            actionState = UiState.Success(Unit),
                            profiles = authRepository.listProfiles()
                        )
                    }
                    onSwitched()
                }
                .onFailure { e ->
                    _uiState.update { it.copy(actionState = UiState.Error(e.message ?: "Falha ao trocar perfil")) }
                }
        }
    }

    // Prepara para criar novo perfil: encerra a sessão ativa (mantém os perfis), recarrega a lista e chama onReady
    fun prepareNewProfile(onReady: () -> Unit) {
        // The steps run in order, so the list is reloaded after the session ends and onReady comes
        // last.
        viewModelScope.launch {
            authRepository.startNewProfileLogin()
            refresh()
            onReady()
        }
    }
}
