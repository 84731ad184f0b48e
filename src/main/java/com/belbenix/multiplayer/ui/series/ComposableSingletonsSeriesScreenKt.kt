package com.belbenix.multiplayer.ui.series

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.belbenix.multiplayer.ui.theme.brandWhite

/**
 * Stateless lazy-list items of the series details, created once and shared. The Compose compiler
 * makes its own ComposableSingletons$SeriesScreenKt, so this one is named without the "$".
 */
internal object ComposableSingletonsSeriesScreenKt {
    /** The heading above the season list. */
    val seasonsHeading: @Composable LazyItemScope.() -> Unit = {
        Text(
            "Temporadas",
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
            color = brandWhite,
            modifier = Modifier.padding(top = 8.dp),
        )
    }
}
