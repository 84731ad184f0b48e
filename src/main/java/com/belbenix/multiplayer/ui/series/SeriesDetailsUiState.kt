/*
 * Immutable state holder for series details; its defaults give no series, no seasons, nothing
 * expanded and a Loading status until values are supplied.
 */
package com.belbenix.multiplayer.ui.series

import com.belbenix.multiplayer.core.util.UiState
import com.belbenix.multiplayer.domain.model.Season
import com.belbenix.multiplayer.domain.model.SeriesItem

data class SeriesDetailsUiState(
    val series: SeriesItem? = null,
    val seasons: List<Season> = emptyList(),
    val expandedSeason: Int? = null,
    val detailsState: UiState<Unit> = UiState.Loading
)
