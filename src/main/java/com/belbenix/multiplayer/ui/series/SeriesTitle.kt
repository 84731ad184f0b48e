/*
 * Shows a series' name as a lazy list item in the theme's large title style and brand white, with
 * 8 dp of space above it.
 */
package com.belbenix.multiplayer.ui.series

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belbenix.multiplayer.domain.model.SeriesItem
import com.belbenix.multiplayer.ui.theme.brandWhite

internal class SeriesTitle(
    private val series: SeriesItem,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The name is drawn without a null check, so this row appears even when the other details
        // are missing.
        Text(
            text = series.name,
            style = MaterialTheme.typography.titleLarge,
            color = brandWhite,
            modifier = Modifier.padding(top = 8.dp),
        )
    }
}
