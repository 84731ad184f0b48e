/*
 * Wraps a favorite-toggle callback and one movie into a no-argument handler.
 */
package com.belbenix.multiplayer.ui.movies

import com.belbenix.multiplayer.domain.model.Movie

internal fun FavoriteToggleAction(
    onToggleFavorite: (Movie) -> Unit,
    movie: Movie,
): () -> Unit = { onToggleFavorite(movie) }
