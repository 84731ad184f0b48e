/*
 * Immutable screen state for a football match list, pairing its load status with competition
 * filtering and the progress of opening a live channel.
 */
package com.belbenix.multiplayer.ui.football

import com.belbenix.multiplayer.core.util.UiState
import com.belbenix.multiplayer.domain.model.FootballMatch
import com.belbenix.multiplayer.domain.model.LiveChannel

/**
 * The defaults describe a screen that is still loading, with no competition chosen, no channel
 * error and no channel being opened.
 */
data class FootballUiState(
    val matchesState: UiState<List<FootballMatch>> = UiState.Loading,
    val competitions: List<String> = emptyList(),
    val selectedCompetition: String? = null,
    val filteredMatches: List<FootballMatch> = emptyList(),
    val channelError: String? = null,
    val candidates: List<LiveChannel> = emptyList(),
    val broadcaster: String = "",
    val openingChannel: Boolean = false
)
