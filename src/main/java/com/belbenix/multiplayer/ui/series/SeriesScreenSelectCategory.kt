/*
 * Passes a category id unchanged to the view model's category selection.
 */
package com.belbenix.multiplayer.ui.series

internal class SeriesScreenSelectCategory(
    private val viewModel: SeriesViewModel,
) : (String) -> Unit {
    override fun invoke(id: String) = viewModel.selectCategory(id)
}
