/*
 * Adapts a favorite-toggle callback into a no-argument action that passes the whole held series.
 */
package com.belbenix.multiplayer.ui.series

import com.belbenix.multiplayer.domain.model.SeriesItem

internal class SeriesFavoriteAction(
    private val onToggleFavorite: (SeriesItem) -> Unit,
    private val series: SeriesItem,
) : () -> Unit {
    override fun invoke() {
        onToggleFavorite(series)
    }
}
