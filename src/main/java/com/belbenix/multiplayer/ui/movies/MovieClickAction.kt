/*
 * Builds a no-argument handler that passes the given movie's id on.
 */
package com.belbenix.multiplayer.ui.movies

import com.belbenix.multiplayer.domain.model.Movie

internal fun MovieClickAction(
    onMovieClick: (String) -> Unit,
    movie: Movie,
): () -> Unit = { onMovieClick(movie.id) }
