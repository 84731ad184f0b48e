/*
 * Renders one grid cell: picks the movie at index, shows its card inside a focusable surface with
 * 4dp corners, and passes clicks to MovieClickAction.
 */
package com.belbenix.multiplayer.ui.movies

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import com.belbenix.multiplayer.domain.model.Movie
import com.belbenix.multiplayer.ui.components.FocusableSurface

@Composable
private fun LazyGridItemScope.MoviesGridItem(
    index: Int,
    items: List<Movie>,
    onMovieClick: (String) -> Unit,
    onToggleFavorite: (Movie) -> Unit
) {
    // index must lie within the bounds of items, or this lookup throws IndexOutOfBoundsException.
    val movie = items[index]
    FocusableSurface(
        onClick = MovieClickAction(onMovieClick, movie),
        cornerRadius = 4.dp
    ) {
        MovieCardContent(movie = movie, onToggleFavorite = onToggleFavorite)
    }
}
