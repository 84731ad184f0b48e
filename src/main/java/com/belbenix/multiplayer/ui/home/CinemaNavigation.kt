/*
 * The cinema theme's bottom dock and the height that screens reserve for it. CinemaNavigation
 * builds a list of route, label and icon entries, drops the sections the panel's features switch
 * off, then draws a scrollable row: Back (except on home), the entries, and Exit last. The active
 * entry is found by substring match on activeRoute, and every choice is reported to the caller as
 * a plain string.
 */
package com.belbenix.multiplayer.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SportsSoccer
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.belbenix.multiplayer.R
import com.belbenix.multiplayer.data.repository.flag
import com.belbenix.multiplayer.data.repository.obj
import com.belbenix.multiplayer.ui.components.AppFocusArea
import com.belbenix.multiplayer.ui.components.FocusableSurface
import com.belbenix.multiplayer.ui.components.LocalPanelState

/** Height of the cinema dock; screens under it keep this much room at the bottom. */
@Composable
fun cinemaDockHeight(): Dp = if (LocalConfiguration.current.screenHeightDp < 500) 56.dp else 68.dp

/**
 * The cinema theme's dock. [onNavigate] gets the route's name ("HomeRoute", "LiveRoute" ...), or
 * "Back" and "Exit"; sections the panel's features switch off are left out.
 */
@Composable
fun CinemaNavigation(activeRoute: String, modifier: Modifier, onNavigate: (String) -> Unit) {
    // Null when there is no panel or it lacks customization.features; then every section is shown.
    val features = LocalPanelState.current?.obj("customization")?.obj("features")
    // Labels mix fixed strings and string resources; order here is the dock's order.
    val entries = listOf(
        Triple("HomeRoute", "Início", Icons.Default.Home),
        Triple("LiveRoute", stringResource(R.string.home_live_tv), Icons.Default.LiveTv),
        Triple("MoviesRoute", stringResource(R.string.home_movies), Icons.Default.Movie),
        Triple("SeriesRoute", stringResource(R.string.home_series), Icons.Default.Tv),
        Triple("FootballRoute", stringResource(R.string.home_football), Icons.Default.SportsSoccer),
        Triple("FavoritesRoute", "Favoritos", Icons.Default.Favorite),
        Triple("RecordingsRoute", stringResource(R.string.home_recordings), Icons.Default.VideoLibrary),
        Triple("SettingsRoute", "Configurações", Icons.Default.Settings),
    ).filter { (route, _, _) ->
        val key = mapOf("LiveRoute" to "live", "MoviesRoute" to "movies", "SeriesRoute" to "series", "FootballRoute" to "football")[route]
        // Only Live, Movies, Series and Football have feature keys; Home, Favorites, Recordings
        // and Settings always stay. flag defaults to true, so a missing key keeps the section:
        // features {"movies": false} hides Movies alone.
        key == null || features == null || features.flag(key, true)
    }
    // horizontalScroll keeps entries past the screen's width reachable on narrow screens.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(cinemaDockHeight())
            .background(Brush.verticalGradient(listOf(Color.Transparent, Color(0xE6070B15))))
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Back is left out whenever activeRoute contains "HomeRoute".
        if (!activeRoute.contains("HomeRoute")) DockItem("Voltar", Icons.AutoMirrored.Filled.ArrowBack, false) { onNavigate("Back") }
        // An entry is active when activeRoute contains its route name as a substring.
        entries.forEach { (route, label, icon) -> DockItem(label, icon, activeRoute.contains(route)) { onNavigate(route) } }
        // Exit is always shown last and never marked active.
        DockItem(stringResource(R.string.home_exit), Icons.AutoMirrored.Filled.ExitToApp, false) { onNavigate("Exit") }
    }
}

@Composable
private fun DockItem(label: String, icon: ImageVector, active: Boolean, onClick: () -> Unit) {
    // All dock items share the Menu focus area; selected marks the active route.
    FocusableSurface(onClick = onClick, selected = active, focusArea = AppFocusArea.Menu, cornerRadius = 12.dp, contentPadding = 8.dp) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp))
            // One line per label keeps every item within the dock's fixed height.
            Text(label, style = MaterialTheme.typography.labelLarge, maxLines = 1)
        }
    }
}
