/*
 * Passes each search query unchanged to the view model through a String callback.
 */
package com.belbenix.multiplayer.ui.series

internal class SeriesScreenSearchQueryChanged(
    private val viewModel: SeriesViewModel,
) : (String) -> Unit {
    override fun invoke(query: String) = viewModel.onSearchQueryChanged(query)
}
