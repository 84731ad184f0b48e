/*
 * Draws the home screen as a callable composable, in stacked layers: a dark radial gradient, a
 * remote wallpaper, a translucent tint, a version label, two faint primary-colour glows, then a
 * column holding the header and the card area. The constructor captures state and callbacks once,
 * and invoke reads uiState.value during composition, so those layers refresh when that state
 * changes. Most captured values pass unchanged to HomeScreenBoxContent, which shares focusedIndex
 * and showExitDialog as mutable state.
 */
package com.belbenix.multiplayer.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

import com.belbenix.multiplayer.data.repository.obj
import com.belbenix.multiplayer.data.repository.text
import com.belbenix.multiplayer.ui.components.AppWallpaper
import com.belbenix.multiplayer.ui.components.PanelActions
import com.belbenix.multiplayer.ui.navigation.HomeDestination

import kotlinx.serialization.json.JsonObject

/**
 * Keeps every dependency as a constructor field so the composable entry point takes only padding;
 * it stores nothing of its own beyond these references.
 */
class HomeScreenContent(
    private val panelState: JsonObject?,
    private val uiState: State<HomeUiState>,
    private val onOpenSettings: () -> Unit,
    private val cards: List<Pair<HomeDestination, Pair<ImageVector, String>>>,
    private val onNavigate: (HomeDestination) -> Unit,
    private val focusedIndex: MutableIntState,
    private val panelActions: PanelActions,
    private val viewModel: HomeViewModel,
    private val onOpenRecordings: () -> Unit,
    private val showExitDialog: MutableState<Boolean>
) {
    /**
     * The padding goes on the outermost box, so every layer, the wallpaper included, is drawn
     * inside those insets.
     */
    @Composable
    operator fun invoke(
        padding: PaddingValues
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .background(Brush.radialGradient(listOf(Color(0xFF2A0A0A), Color(0xFF100808), Color(0xFF050505))))
        ) {
            // Panel branding overrides the locally stored branding when present and not blank
            val panelBranding = panelState?.obj("branding")
            // orEmpty turns a missing branding object or key into an empty value, and ifBlank then
            // takes the stored branding instead; a panel value of only spaces falls back the same
            // way.
            val wallpaperUrl = panelBranding?.text("wallpaper_url").orEmpty().ifBlank { uiState.value.branding.wallpaperUrl }
            val logoUrl = panelBranding?.text("logo_url").orEmpty().ifBlank { uiState.value.branding.logoUrl }
            // Drawn first among the children, so every later sibling in this Box paints over the
            // wallpaper.
            AppWallpaper(remoteUrl = wallpaperUrl)
            // A full-size semi-transparent layer that darkens the wallpaper.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color(0x77080F1B))
            )

            // Version text in bottom right
            Text(
                text = "v1.45",
                modifier = Modifier.align(Alignment.BottomEnd).padding(8.dp),
                color = Color.White,
                style = MaterialTheme.typography.labelSmall
            )

            // Faint glow in the top-left corner, tinted with the theme's primary colour at 18%
            // alpha.
            Box(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .size(220.dp)
                    .background(Brush.radialGradient(listOf(MaterialTheme.colorScheme.primary.copy(alpha = 0.18f), Color.Transparent)))
            )
            // Slightly larger and fainter counterpart of the glow above, in the opposite corner.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .size(260.dp)
                    .background(Brush.radialGradient(listOf(MaterialTheme.colorScheme.primary.copy(alpha = 0.10f), Color.Transparent)))
            )
            // The header takes its natural height at the top, and the weighted box below fills
            // whatever height remains.
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Reading uiState.value here subscribes this scope, so the header recomposes when
                // account info changes.
                val account = uiState.value.accountInfo
                // With no account, the header gets an empty username and a null expiration date.
                val username = account?.username ?: ""
                HomePanelHeader(
                    username = username,
                    expirationDate = account?.expirationDate,
                    logoUrl = logoUrl,
                    content = { HomeSettingsContent(onOpenSettings).invoke() }
                )

                // Content with proper spacing
                BoxWithConstraints(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .padding(horizontal = 20.dp, vertical = 12.dp)
                ) {
                    // A new HomeScreenBoxContent is built on each recomposition and given the
                    // BoxWithConstraints scope, so it can size itself from that scope's
                    // constraints.
                    HomeScreenBoxContent(
                        cards,
                        uiState,
                        panelState,
                        onNavigate,
                        focusedIndex,
                        panelActions,
                        viewModel,
                        onOpenRecordings,
                        showExitDialog
                    ).invoke(this)
                }
            }
        }
    }
}
