/*
 * Wraps the shared back button as a lazy list item, passing the given back callback straight
 * through.
 */
package com.belbenix.multiplayer.ui.series

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.belbenix.multiplayer.ui.components.AppBackButton

internal class SeriesBackButtonItem(
    private val onBack: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        AppBackButton(onBack = onBack)
    }
}
