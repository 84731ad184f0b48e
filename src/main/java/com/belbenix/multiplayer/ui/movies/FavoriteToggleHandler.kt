/*
 * Function object passing each movie to the view model's toggleFavorite, usable as a callback.
 */
package com.belbenix.multiplayer.ui.movies

import com.belbenix.multiplayer.domain.model.Movie

private class FavoriteToggleHandler(
    private val viewModel: MoviesViewModel
) : (Movie) -> Unit {
    override fun invoke(movie: Movie) {
        viewModel.toggleFavorite(movie)
    }
}
