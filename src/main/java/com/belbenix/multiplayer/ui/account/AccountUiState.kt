package com.belbenix.multiplayer.ui.account

import com.belbenix.multiplayer.core.util.UiState
import com.belbenix.multiplayer.domain.model.AccountInfo
import com.belbenix.multiplayer.domain.model.UserProfile

// Estado da tela de conta / perfis.
data class AccountUiState(
    val profiles: List<UserProfile> = emptyList(),
    val account: AccountInfo? = null,
    val actionState: UiState<Unit> = UiState.Empty,
    // ID do perfil pendente de exclusão
    val pendingDeleteId: String? = null
)
