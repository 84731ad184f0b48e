package com.belbenix.multiplayer.ui.series

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.belbenix.multiplayer.domain.model.SeriesItem
import com.belbenix.multiplayer.ui.theme.textSecondary

/**
 * Lazy-list item with the cast, written as on the movie details ("Elenco: …"). A null cast emits
 * nothing.
 */
internal fun castItem(series: SeriesItem): @Composable LazyItemScope.() -> Unit = {
    series.cast?.let { Text("Elenco: $it", color = textSecondary) }
}
