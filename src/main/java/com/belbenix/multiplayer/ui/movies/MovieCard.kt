/*
 * Draws one movie cell of a grid. MovieCard wraps the content in a focusable surface whose click
 * opens the movie, and MovieCardContent lays out the poster, the name and a favourite star. The
 * star has its own IconButton, so clicking it toggles the favourite instead of opening the movie.
 * The card adapts its no-argument onToggleFavorite to the Movie-taking callback the content
 * expects.
 */
package com.belbenix.multiplayer.ui.movies

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.belbenix.multiplayer.R
import com.belbenix.multiplayer.domain.model.Movie
import com.belbenix.multiplayer.ui.components.FocusableSurface
import com.belbenix.multiplayer.ui.theme.brandWhite

/**
 * A grid cell: a click opens the movie; the star inside toggles its favourite.
 */
@Composable
internal fun MovieCard(
    movie: Movie,
    onClick: () -> Unit,
    onToggleFavorite: () -> Unit,
) {
    FocusableSurface(onClick = onClick, cornerRadius = 4.dp, contentPadding = 4.dp) {
        // The lambda ignores the Movie that MovieCardContent passes and calls the card's
        // parameterless callback, which already knows its movie.
        MovieCardContent(movie = movie, onToggleFavorite = { onToggleFavorite() })
    }
}

/**
 * The poster with the name under it and the favourite star beside the name. The star is filled
 * for a favourite, and its label names the action a click will take.
 */
@Composable
internal fun MovieCardContent(
    movie: Movie,
    onToggleFavorite: (Movie) -> Unit,
) {
    Column {
        // The poster fills the cell's width and is cropped to a 2:3 frame, so cells of equal width
        // keep equal poster heights.
        AsyncImage(
            model = movie.posterUrl,
            contentDescription = movie.name,
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(2f / 3f),
            contentScale = ContentScale.Crop,
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Weight 1 gives the name all the width the star leaves, and names longer than two
            // lines end in an ellipsis.
            Text(
                text = movie.name,
                color = brandWhite,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            IconButton(onClick = FavoriteToggleAction(onToggleFavorite, movie)) {
                // A favourite is tinted with the theme's primary colour; any other movie's star is
                // white, like the name.
                Icon(
                    imageVector = if (movie.isFavorite) Icons.Default.Star else Icons.Outlined.Star,
                    contentDescription = stringResource(
                        if (movie.isFavorite) R.string.action_remove_favorite else R.string.action_add_favorite,
                    ),
                    tint = if (movie.isFavorite) MaterialTheme.colorScheme.primary else brandWhite,
                )
            }
        }
    }
}
