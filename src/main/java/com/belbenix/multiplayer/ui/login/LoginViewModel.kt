package com.belbenix.multiplayer.ui.login

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belbenix.multiplayer.core.util.UiState
import com.belbenix.multiplayer.core.util.toAppError
import com.belbenix.multiplayer.data.repository.AuthRepository
import com.belbenix.multiplayer.data.repository.PanelRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlin.coroutines.cancellation.CancellationException

/**
 * The sign-in form. The panel config (branding) starts from the last one stored and is replaced by
 * the panel's when it answers.
 */
class LoginViewModel(
    private val authRepository: AuthRepository,
    private val panelRepository: PanelRepository,
) : ViewModel() {
    private val _uiState = MutableStateFlow(LoginUiState(panelConfig = panelRepository.getCachedOrEmpty()))
    val uiState: StateFlow<LoginUiState> = _uiState.asStateFlow()

    init {
        viewModelScope.launch {
            runCatching { panelRepository.fetchConfig() }
                .onSuccess { config -> _uiState.update { it.copy(panelConfig = config) } }
        }
    }

    fun updateUsername(value: String) = _uiState.update { it.copy(username = value, usernameError = null) }

    fun updatePassword(value: String) = _uiState.update { it.copy(password = value, passwordError = null) }

    fun setPasswordVisible(visible: Boolean) = _uiState.update { it.copy(passwordVisible = visible) }

    fun setRememberMe(remember: Boolean) = _uiState.update { it.copy(rememberMe = remember) }

    /**
     * A blank username or password is refused here, before anything is sent. Otherwise the
     * repository signs in; [onSuccess] runs only when it accepts the account.
     */
    fun login(onSuccess: () -> Unit) {
        val state = _uiState.value
        val usernameError = "Informe o usuário.".takeIf { state.username.isBlank() }
        val passwordError = "Informe a senha.".takeIf { state.password.isBlank() }
        if (usernameError != null || passwordError != null) {
            _uiState.update { it.copy(usernameError = usernameError, passwordError = passwordError) }
            return
        }
        _uiState.update { it.copy(submitState = UiState.Loading) }
        viewModelScope.launch {
            try {
                val info = authRepository.login(state.username, state.password, state.rememberMe)
                _uiState.update { it.copy(submitState = UiState.Success(info)) }
                onSuccess()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // The repository's own refusals carry their message; network failures read as such.
                val message = (e as? IllegalStateException)?.message ?: e.toAppError().userMessage
                _uiState.update { it.copy(submitState = UiState.Error(message)) }
            }
        }
    }
}
