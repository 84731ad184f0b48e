/*
 * Holds the immutable state of the live channel screen, where by default both the category and
 * channel lists are loading, no category or focused channel is set, the guide is empty and
 * automatic quality is on.
 */
package com.belbenix.multiplayer.ui.live

import com.belbenix.multiplayer.core.live.LiveChannelSelectionState
import com.belbenix.multiplayer.core.util.UiState
import com.belbenix.multiplayer.domain.model.Category
import com.belbenix.multiplayer.domain.model.EpgProgram
import com.belbenix.multiplayer.domain.model.LiveChannel

/**
 * Every field is a val, so a state change needs a new instance, for example via copy, and the
 * generated equality compares all nine fields.
 */
data class LiveUiState(
    val categoriesState: UiState<List<Category>> = UiState.Loading,
    val channelsState: UiState<List<LiveChannel>> = UiState.Loading,
    val selectedCategoryId: String? = null,
    val searchQuery: String = "",
    val selectionState: LiveChannelSelectionState = LiveChannelSelectionState(),
    val showCategoriesDrawer: Boolean = false,
    val epgState: UiState<List<EpgProgram>> = UiState.Empty,
    val automaticQuality: Boolean = true,
    val focusedChannel: LiveChannel? = null,
)
