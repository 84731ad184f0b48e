/*
 * Wraps the series screen content in the shared app background, passing every constructor argument
 * unchanged to SeriesScreenBodyContent.
 */
package com.belbenix.multiplayer.ui.series

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.belbenix.multiplayer.ui.components.AppScreenBackground

import kotlinx.coroutines.CoroutineScope

/**
 * uiState is kept as a State rather than a value, and this class never reads it, so reading is
 * left to the content.
 */
internal class SeriesScreenBody(
    private val onBack: () -> Unit,
    private val isLandscape: Boolean,
    private val viewModel: SeriesViewModel,
    private val uiState: State<SeriesUiState>,
    private val onSeriesClick: (String) -> Unit,
    private val scope: CoroutineScope,
    private val drawerState: DrawerState
) {
    /**
     * Since invoke is composable, it can only be called from composition.
     */
    @Composable
    operator fun invoke() {
        AppScreenBackground {
            SeriesScreenBodyContent(
                onBack = onBack,
                isLandscape = isLandscape,
                viewModel = viewModel,
                uiState = uiState,
                onSeriesClick = onSeriesClick,
                scope = scope,
                drawerState = drawerState
            )
        }
    }
}
