/*
 * Function object forwarding each search query to the view model's onSearchQueryChanged.
 */
package com.belbenix.multiplayer.ui.movies

internal class SearchQueryHandler(
    private val viewModel: MoviesViewModel
) : (String) -> Unit {
    override fun invoke(query: String) {
        viewModel.onSearchQueryChanged(query)
    }
}
