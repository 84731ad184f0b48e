/*
 * Draws the home footer bar and connects its actions to the panel, the view model, navigation and
 * the exit-dialog flag. The footer reads and writes the same focus MutableIntState as the
 * destination cards. It receives the card count as its focus offset.
 */
package com.belbenix.multiplayer.ui.home

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.vector.ImageVector
import com.belbenix.multiplayer.ui.components.PanelActions
import com.belbenix.multiplayer.ui.navigation.HomeDestination

class HomeFooterContent(
    private val cards: List<Pair<HomeDestination, Pair<ImageVector, String>>>,
    private val refreshing: Boolean,
    private val panelActions: PanelActions,
    private val viewModel: HomeViewModel,
    private val onNavigate: (HomeDestination) -> Unit,
    private val onOpenRecordings: () -> Unit,
    private val focusedIndex: MutableIntState,
    private val showExitDialog: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        HomeFooterBar(
            focusedIndex = focusedIndex.intValue,
            focusOffset = cards.size,
            isRefreshing = refreshing,
            onRefresh = { panelActions.refresh(); viewModel.refreshCatalog(false) },
            onAccount = { onNavigate(HomeDestination.Account) },
            onRecordings = onOpenRecordings,
            onExit = { showExitDialog.value = true },
            onFocused = { focusedIndex.intValue = it },
        )
    }
}
