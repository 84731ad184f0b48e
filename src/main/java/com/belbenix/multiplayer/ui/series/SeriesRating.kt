/*
 * Shows a series' rating with a star prefix as a lazy list item, or nothing when the rating is
 * null.
 */
package com.belbenix.multiplayer.ui.series

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.belbenix.multiplayer.domain.model.SeriesItem
import com.belbenix.multiplayer.ui.theme.brandWhite

internal class SeriesRating(
    private val series: SeriesItem,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        series.rating?.let {
            // A rating of 8.1 reads "★ 8.1".
            Text("★ $it", color = brandWhite)
        }
    }
}
