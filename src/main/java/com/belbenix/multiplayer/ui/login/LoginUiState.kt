/*
 * Holds the login form's input, per-field validation messages, panel configuration and submission
 * result as one immutable data class value.
 */
package com.belbenix.multiplayer.ui.login

import com.belbenix.multiplayer.core.util.UiState
import com.belbenix.multiplayer.domain.model.AccountInfo
import com.belbenix.multiplayer.domain.model.AccountStatus
import com.belbenix.multiplayer.domain.model.PanelConfig

/**
 * rememberMe defaults to true, and submitState starts as Success around an AccountInfo with a
 * blank first field and UNKNOWN status rather than as Loading.
 */
data class LoginUiState(
    val username: String = "",
    val password: String = "",
    val rememberMe: Boolean = true,
    val passwordVisible: Boolean = false,
    val usernameError: String? = null,
    val passwordError: String? = null,
    val panelConfig: PanelConfig = PanelConfig(),
    val submitState: UiState<AccountInfo> = UiState.Success(
        AccountInfo("", AccountStatus.UNKNOWN, null, false, 0, 0),
    ),
)
