/*
 * Shows a series' wide header image as a lazy list item, filling the width at a fixed height of
 * 180 dp.
 */
package com.belbenix.multiplayer.ui.series

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.belbenix.multiplayer.domain.model.SeriesItem

private class SeriesBackdrop(
    private val series: SeriesItem,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Uses the backdrop URL, or the poster URL when the backdrop is null, and crops the image
        // to fill the fixed box.
        AsyncImage(
            model = series.backdropUrl ?: series.posterUrl,
            contentDescription = null,
            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(180.dp),
            contentScale = ContentScale.Crop,
        )
    }
}
