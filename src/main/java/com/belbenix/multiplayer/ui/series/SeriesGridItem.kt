/*
 * Lays out a single series card for the grid and wires the card click and the favourite button to
 * handler objects built from the caller's callbacks and the item. Each handler is remembered
 * against its callback and the item, so recompositions reuse it until either of those changes.
 */
package com.belbenix.multiplayer.ui.series

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.belbenix.multiplayer.domain.model.SeriesItem
import com.belbenix.multiplayer.ui.components.FocusableSurface
import com.belbenix.multiplayer.ui.theme.brandWhite

/**
 * One grid cell: the poster with the name under it and the favourite star beside the name. A
 * click opens the series by id; the star toggles the whole item.
 */
@Composable
internal fun SeriesGridItem(
    item: SeriesItem,
    onClick: (String) -> Unit,
    onToggleFavorite: (SeriesItem) -> Unit,
) {
    FocusableSurface(
        onClick = remember(onClick, item) { SeriesClickAction(onClick, item) },
        cornerRadius = 4.dp,
        contentPadding = 4.dp,
    ) {
        Column {
            // The poster fills the cell width at a 2:3 ratio. Crop scales it to cover that box and
            // trims what overflows, so every card has the same height whatever the image size.
            AsyncImage(
                model = item.posterUrl,
                contentDescription = item.name,
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(2f / 3f),
                contentScale = ContentScale.Crop,
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Weight 1f gives the name only the width the star button leaves. Long names stop
                // at two lines with an ellipsis.
                Text(
                    text = item.name,
                    color = brandWhite,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                IconButton(
                    onClick = remember(onToggleFavorite, item) { SeriesFavoriteAction(onToggleFavorite, item) },
                    content = { SeriesGridFavoriteIcon(item)() },
                )
            }
        }
    }
}
