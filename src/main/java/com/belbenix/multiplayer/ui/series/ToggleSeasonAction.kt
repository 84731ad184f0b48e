/*
 * A no-argument callback that asks the view model to toggle the given season by its number.
 */
package com.belbenix.multiplayer.ui.series

import com.belbenix.multiplayer.domain.model.Season

internal class ToggleSeasonAction(
    private val viewModel: SeriesDetailsViewModel,
    private val season: Season,
) : () -> Unit {
    override fun invoke() {
        viewModel.toggleSeason(season.seasonNumber)
    }
}
