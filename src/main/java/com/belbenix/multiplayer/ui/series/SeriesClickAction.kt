/*
 * Adapts a String callback into a no-argument action that passes the held series' id.
 */
package com.belbenix.multiplayer.ui.series

import com.belbenix.multiplayer.domain.model.SeriesItem

internal class SeriesClickAction(
    private val onSeriesClick: (String) -> Unit,
    private val series: SeriesItem,
) : () -> Unit {
    override fun invoke() {
        onSeriesClick(series.id)
    }
}
