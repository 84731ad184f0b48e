/*
 * Passes a series item unchanged to the view model's favorite toggle through a function-typed
 * callback.
 */
package com.belbenix.multiplayer.ui.series

import com.belbenix.multiplayer.domain.model.SeriesItem

internal class SeriesScreenToggleFavorite(
    private val viewModel: SeriesViewModel,
) : (SeriesItem) -> Unit {
    override fun invoke(item: SeriesItem) = viewModel.toggleFavorite(item)
}
