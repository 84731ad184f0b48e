/*
 * Renders the series details screen as one scrolling column. Fixed items come first: back
 * navigation, title, plot, cast, rating, year, genre and the action buttons. A seasons heading and
 * one section per season follow. The season list and the expanded season are read from the UI
 * state inside the list builder, so a change to either recomposes the season sections. Each season
 * row gets a toggle action bound to the view model, and episode taps pass straight to the supplied
 * callback.
 */
package com.belbenix.multiplayer.ui.series

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import com.belbenix.multiplayer.domain.model.Episode
import com.belbenix.multiplayer.domain.model.SeriesItem
import com.belbenix.multiplayer.ui.components.PanelActions

internal class SeriesDetailsContent(
    private val onBack: () -> Unit,
    private val series: SeriesItem,
    private val viewModel: SeriesDetailsViewModel,
    private val panelActions: PanelActions,
    private val uiStateDelegate: State<SeriesDetailsUiState>,
    private val onEpisodeSelected: (Episode) -> Unit,
    private val favoriteFocus: FocusRequester,
) : @Composable () -> Unit {

    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    override fun invoke() {
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Each helper is built as a value and then invoked with the lazy item scope as its
            // receiver, so it can use item-scope modifiers.
            item { SeriesBackButtonItem(onBack)(this) }
            item { SeriesTitle(series)(this) }
            item { SeriesPlot(series)(this) }
            item(content = castItem(series))
            item { SeriesRating(series)(this) }
            item { SeriesYear(series)(this) }
            item { SeriesGenre(series)(this) }
            item {
                FlowRow(
                    modifier = Modifier.padding(top = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    content = {
                        SeriesActionButtons(
                            viewModel = viewModel,
                            series = series,
                            favoriteFocus = favoriteFocus,
                            panelActions = panelActions,
                        )(this)
                    },
                )
            }
            item(content = ComposableSingletonsSeriesScreenKt.seasonsHeading)
            val seasons = uiStateDelegate.value.seasons
            // Keying by season number keeps each section's remembered state with its season when
            // the list changes; lazy list keys must be unique, so two seasons with the same number
            // would fail.
            items(
                items = seasons,
                key = { it.seasonNumber },
            ) { season ->
                val expandedSeason = uiStateDelegate.value.expandedSeason
                // Only the section whose number equals expandedSeason is expanded, so at most one
                // is open. A null expandedSeason leaves every section collapsed. The toggle action
                // is remembered per view model and season, so it is not rebuilt on each
                // recomposition.
                SeasonSection(
                    season = season,
                    expanded = expandedSeason != null && expandedSeason == season.seasonNumber,
                    onToggle = remember(viewModel, season) { ToggleSeasonAction(viewModel, season) },
                    onEpisodeSelected = onEpisodeSelected,
                )
            }
        }
    }
}
