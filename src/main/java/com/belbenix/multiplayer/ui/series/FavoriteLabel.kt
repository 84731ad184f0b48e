/*
 * Renders the favorite button's label in brand white, picking its wording from the series'
 * favorite flag.
 */
package com.belbenix.multiplayer.ui.series

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.belbenix.multiplayer.R
import com.belbenix.multiplayer.domain.model.SeriesItem
import com.belbenix.multiplayer.ui.theme.brandWhite

internal class FavoriteLabel(
    private val series: SeriesItem,
) {
    @Composable
    operator fun invoke() {
        Text(
            text =
                if (series.isFavorite) {
                    stringResource(R.string.action_remove_favorite)
                } else {
                    stringResource(R.string.action_add_favorite)
                },
            color = brandWhite,
        )
    }
}
