/*
 * Function object forwarding each category id to the view model's selectCategory.
 */
package com.belbenix.multiplayer.ui.movies

private class CategorySelectionHandler(
    private val viewModel: MoviesViewModel
) : (String) -> Unit {
    override fun invoke(categoryId: String) {
        viewModel.selectCategory(categoryId)
    }
}
