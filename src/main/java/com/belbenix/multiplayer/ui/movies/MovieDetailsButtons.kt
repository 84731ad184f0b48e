/*
 * Emits the movie details' buttons as siblings in the caller's layout, in focus order: back,
 * watch, favourite, report. Watch carries the FocusRequester the caller owns. The favourite click
 * goes to the view model, and report passes the movie's id and name to the panel's report action.
 */
package com.belbenix.multiplayer.ui.movies

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.belbenix.multiplayer.R
import com.belbenix.multiplayer.domain.model.Movie
import com.belbenix.multiplayer.ui.components.AppBackButton
import com.belbenix.multiplayer.ui.components.ContentReportContext
import com.belbenix.multiplayer.ui.components.FocusableSurface
import com.belbenix.multiplayer.ui.components.PanelActions
import com.belbenix.multiplayer.ui.theme.brandWhite

/**
 * The details' buttons, as on the series details: back, watch (which takes the focus), the
 * favourite toggle and a content report of type "movie".
 */
@Composable
internal fun MovieDetailsButtons(
    onBack: () -> Unit,
    onWatch: (Movie) -> Unit,
    movie: Movie,
    watchFocus: FocusRequester,
    viewModel: MovieDetailsViewModel,
    panelActions: PanelActions,
) {
    AppBackButton(onBack)
    FocusableSurface(
        onClick = { onWatch(movie) },
        focusRequester = watchFocus,
        containerColor = Color(0xFF344C68),
    ) {
        // Unlike the other labels, this one is a fixed Portuguese string rather than a string
        // resource.
        Text("Assistir", color = brandWhite)
    }
    FocusableSurface(
        onClick = { viewModel.toggleFavorite(movie) },
        containerColor = Color(0xFF344C68),
    ) {
        // The label reads the movie passed in, so it switches only once the caller supplies the
        // movie with its updated isFavorite.
        Text(
            stringResource(if (movie.isFavorite) R.string.action_remove_favorite else R.string.action_add_favorite),
            color = brandWhite,
        )
    }
    FocusableSurface(
        onClick = { panelActions.report(ContentReportContext(id = movie.id, type = "movie", title = movie.name)) },
        containerColor = Color(0xFF344C68),
    ) {
        Text(stringResource(R.string.action_report), color = brandWhite)
    }
}
