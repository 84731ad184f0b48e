/*
 * Draws two focusable action buttons for a series inside a flow row. One toggles the favorite
 * state through the details view model, and the other sends a content report through the panel
 * actions. Both buttons share one container color and white label text.
 */
package com.belbenix.multiplayer.ui.series

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.belbenix.multiplayer.R
import com.belbenix.multiplayer.domain.model.SeriesItem
import com.belbenix.multiplayer.ui.components.ContentReportContext
import com.belbenix.multiplayer.ui.components.FocusableSurface
import com.belbenix.multiplayer.ui.components.PanelActions
import com.belbenix.multiplayer.ui.theme.brandWhite

@OptIn(ExperimentalLayoutApi::class)
internal class SeriesActionButtons(
    private val viewModel: SeriesDetailsViewModel,
    private val series: SeriesItem,
    private val favoriteFocus: FocusRequester,
    private val panelActions: PanelActions,
) {
    @Composable
    operator fun invoke(scope: FlowRowScope) {
        // Takes the favorite focus requester, so the caller can move focus onto this button; the
        // report button gets no requester.
        FocusableSurface(
            onClick = { viewModel.toggleFavorite(series) },
            focusRequester = favoriteFocus,
            containerColor = Color(0xFF344C68),
            content = { FavoriteLabel(series = series)() },
        )

        // Builds the report context from the series id and name, tagged with the fixed type string
        // "series", and hands it to the panel actions.
        FocusableSurface(
            onClick = {
                panelActions.report(
                    ContentReportContext(
                        id = series.id,
                        type = "series",
                        title = series.name,
                    ),
                )
            },
            containerColor = Color(0xFF344C68),
            content = { Text(stringResource(R.string.action_report), color = brandWhite) },
        )
    }
}
