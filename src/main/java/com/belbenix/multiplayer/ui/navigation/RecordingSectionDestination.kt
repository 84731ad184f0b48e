/*
 * Wraps the recording section in a full-size, padded, scrollable column with a back button above
 * it. The section works on the container's shared player manager, and its fullscreen request
 * pushes the fullscreen player route onto the stack.
 */
package com.belbenix.multiplayer.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.belbenix.multiplayer.core.di.AppContainer
import com.belbenix.multiplayer.ui.components.AppBackButton
import com.belbenix.multiplayer.ui.components.RecordingSection

internal class RecordingSectionDestination(
    private val navController: NavHostController,
    private val container: AppContainer,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // verticalScroll comes after padding, so the 20 dp inset stays fixed around the viewport
        // while the content inside it scrolls. rememberScrollState keeps the scroll position
        // across recompositions.
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .padding(20.dp)
                    .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            AppBackButton(
                onBack = { navController.popBackStack() },
            )
            // The fullscreen route is pushed on top of this one, so popping from the fullscreen
            // player returns here.
            RecordingSection(
                playerManager = container.playerManager,
                onOpenFullscreen = { navController.navigate(FullscreenPlayerRoute) },
            )
        }
    }
}
