/*
 * Shows a series' plot text in brand white as a lazy list item, with a small gap above it.
 */
package com.belbenix.multiplayer.ui.series

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belbenix.multiplayer.domain.model.SeriesItem
import com.belbenix.multiplayer.ui.theme.brandWhite

internal class SeriesPlot(
    private val series: SeriesItem,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // When the plot is null nothing is drawn, so the 4 dp top padding is skipped as well.
        series.plot?.let {
            Text(it, modifier = Modifier.padding(top = 4.dp), color = brandWhite)
        }
    }
}
