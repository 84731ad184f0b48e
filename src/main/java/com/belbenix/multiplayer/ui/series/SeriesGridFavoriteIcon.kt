/*
 * Draws the favorite star for a series grid cell. The series' favorite flag chooses both the star
 * style and its tint.
 */
package com.belbenix.multiplayer.ui.series

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import com.belbenix.multiplayer.domain.model.SeriesItem
import com.belbenix.multiplayer.ui.theme.brandWhite

internal class SeriesGridFavoriteIcon(
    private val series: SeriesItem,
) {
    @Composable
    operator fun invoke() {
        // A favorite gets a filled star in the theme's primary color; otherwise an outlined star
        // in brandWhite. The null description marks the icon as decorative for accessibility
        // services.
        Icon(
            imageVector = if (series.isFavorite) Icons.Default.Star else Icons.Outlined.Star,
            contentDescription = null,
            tint = if (series.isFavorite) MaterialTheme.colorScheme.primary else brandWhite,
        )
    }
}
