/*
 * Lays out the home screen's navigation cards and footer inside a BoxWithConstraints. It uses a
 * side-by-side layout when the box is at least 640dp wide and a stacked layout otherwise. The Live
 * destination is taken out of the card list and drawn larger, while the other cards share one row
 * with equal weight. Cards and footer are built by HomeDestinationCard and HomeFooterContent,
 * which both receive the full card list and the shared focusedIndex state.
 */
package com.belbenix.multiplayer.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.belbenix.multiplayer.core.util.UiState
import com.belbenix.multiplayer.ui.components.PanelActions
import com.belbenix.multiplayer.ui.navigation.HomeDestination
import kotlinx.serialization.json.JsonObject

/**
 * Holds the screen's state and callbacks so the layout can be drawn by calling the instance with a
 * box scope; the constructor only stores them.
 */
internal class HomeScreenBoxContent(
    private val cards: List<Pair<HomeDestination, Pair<ImageVector, String>>>,
    private val uiState: State<HomeUiState>,
    private val panelState: JsonObject?,
    private val onNavigate: (HomeDestination) -> Unit,
    private val focusedIndex: MutableIntState,
    private val panelActions: PanelActions,
    private val viewModel: HomeViewModel,
    private val onOpenRecordings: () -> Unit,
    private val showExitDialog: MutableState<Boolean>,
) {

    /**
     * Reads uiState.value during composition, so a change to the refresh state recomposes this
     * layout and updates the footer.
     */
    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
        val wide = scope.maxWidth >= 640.dp
        val gap = if (wide) 14.dp else 10.dp
        // Wide mode ties card height to the box height. At 300dp that gives 144dp; 200dp gives
        // 96dp, which is raised to 112dp; 500dp gives 240dp, which is capped at 196dp.
        val cardHeight = if (wide) {
            (scope.maxHeight * 0.48f).coerceIn(112.dp, 196.dp)
        } else {
            116.dp
        }
        // find returns only the first Live entry, or null. filter drops every Live entry, so a
        // second Live entry is drawn nowhere.
        val liveDest = cards.find { it.first == HomeDestination.Live }
        val restCards = cards.filter { it.first != HomeDestination.Live }

        // Both Loading and Refreshing count as an ongoing catalog refresh for the footer.
        val isRefreshingCatalog = uiState.value.refreshState is UiState.Loading ||
                uiState.value.refreshState is UiState.Refreshing

        // Single navigation card; focusing it records its position in the card list.
        val drawCard: @Composable (Pair<HomeDestination, Pair<ImageVector, String>>, Modifier) -> Unit =
            { card, modifier -> HomeDestinationCard(cards, panelState, onNavigate, focusedIndex)(card, modifier) }

        // Refresh, account, recordings and exit, focused after the cards.
        val footer: @Composable () -> Unit = {
            HomeFooterContent(cards, isRefreshingCatalog, panelActions, viewModel, onNavigate, onOpenRecordings, focusedIndex, showExitDialog)()
        }

        // The height cap plus verticalScroll makes content taller than the box scroll instead of
        // overflowing it. align is a box-scope modifier, so it needs the with(scope) receiver.
        Column(
            modifier = with(scope) { Modifier.align(Alignment.Center) }
                .widthIn(max = 1120.dp)
                .fillMaxWidth()
                .heightIn(max = scope.maxHeight)
                .verticalScroll(rememberScrollState())
                .padding(6.dp),
            verticalArrangement = Arrangement.spacedBy(gap),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Wide layout puts the Live card on the left and the other cards plus the footer in a
            // column on the right.
            if (wide) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(gap),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The height spans the right column: the card row (cardHeight), one gap and
                    // 76dp left for the footer. For example, 144 + 14 + 76 = 234dp.
                    if (liveDest != null) {
                        drawCard(
                            liveDest,
                            Modifier
                                .weight(1.25f)
                                .height(cardHeight + gap + 76.dp)
                        )
                    }
                    // With weights 1.25 and 2.4, this column gets about 66% of the row width left
                    // after the gap.
                    Column(
                        modifier = Modifier.weight(2.4f),
                        verticalArrangement = Arrangement.spacedBy(gap),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // Skipping an empty row keeps it from taking a spaced slot above the
                        // footer.
                        if (restCards.isNotEmpty()) {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(gap),
                                verticalAlignment = Alignment.Top,
                            ) {
                                // Weight 1 on each card splits the width equally. With three cards
                                // in width W, each gets (W - 2 * gap) / 3.
                                for (c in restCards) {
                                    drawCard(
                                        c,
                                        Modifier
                                            .weight(1f)
                                            .height(cardHeight),
                                    )
                                }
                            }
                        }
                        // The footer sits under the card row, inside the same column as the cards.
                        footer()
                    }
                }
            } else {
                // Narrow layout stacks the Live card, the card row and the footer vertically at
                // full width.
                if (liveDest != null) {
                    // In narrow mode the Live card has a fixed 172dp height rather than following
                    // cardHeight.
                    drawCard(liveDest, Modifier.fillMaxWidth().height(172.dp))
                }
                if (restCards.isNotEmpty()) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(gap),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Narrow cards keep the fixed 116dp cardHeight and split the row width
                        // equally.
                        for (c in restCards) {
                            drawCard(
                                c,
                                Modifier
                                    .weight(1f)
                                    .height(cardHeight),
                            )
                        }
                    }
                }
                // The footer is drawn last, below all the cards.
                footer()
            }
        }
    }
}
