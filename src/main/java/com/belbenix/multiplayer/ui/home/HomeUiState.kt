/*
 * Bundles everything the home screen draws into one immutable value: poster rows, recent live
 * channels, account details, panel branding and message or dialog flags, with defaults for an
 * empty, idle screen.
 */
package com.belbenix.multiplayer.ui.home

import com.belbenix.multiplayer.core.util.UiState
import com.belbenix.multiplayer.domain.model.AccountInfo
import com.belbenix.multiplayer.domain.model.LiveChannel
import com.belbenix.multiplayer.domain.model.PanelBranding

data class HomeUiState(
    val movies: List<HomePoster> = emptyList(),
    val highlights: List<HomePoster> = emptyList(),
    val series: List<HomePoster> = emptyList(),
    val continueItems: List<HomePoster> = emptyList(),
    val recentChannels: List<LiveChannel> = emptyList(),
    val homeLoading: Boolean = false,
    val homeError: String = "",
    val accountInfo: AccountInfo? = null,
    val refreshState: UiState<Unit> = UiState.Success(Unit),
    val refreshMessage: String? = null,
    val branding: PanelBranding = PanelBranding(),
    val globalMessage: String = "",
    val showGlobalMessage: Boolean = false,
    val credentialDialog: Boolean = false,
)
