/*
 * Shows a series' year in the secondary text color as a lazy list item, and draws nothing when the
 * year is null.
 */
package com.belbenix.multiplayer.ui.series

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.belbenix.multiplayer.domain.model.SeriesItem
import com.belbenix.multiplayer.ui.theme.textSecondary

internal class SeriesYear(
    private val series: SeriesItem,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        series.year?.let {
            Text(it, color = textSecondary)
        }
    }
}
