/*
 * Shows a full-screen loading splash while a LoadingViewModel preloads the catalog, then hands
 * control back through onFinished once loading succeeds. The screen observes the view model's
 * uiState and redraws branding, a status message and a progress bar from each new value. Loading
 * starts once when the screen enters composition. After an error, a retry button calls the same
 * preload again.
 */
package com.belbenix.multiplayer.ui.loading

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.belbenix.multiplayer.core.util.UiState
import com.belbenix.multiplayer.ui.components.appFocusTarget
import com.belbenix.multiplayer.ui.components.AppLogo
import com.belbenix.multiplayer.ui.components.AppWallpaper
import com.belbenix.multiplayer.ui.theme.backgroundBlack
import com.belbenix.multiplayer.ui.theme.backgroundGraphite
import com.belbenix.multiplayer.ui.theme.brandWhite
import kotlinx.coroutines.delay

@Composable
fun LoadingSplashScreen(
    viewModel: LoadingViewModel,
    onFinished: () -> Unit,
) {
    // collectAsState recomposes this screen on every new uiState value, so branding, message,
    // progress and loadState below always come from the latest state.
    val state by viewModel.uiState.collectAsState()
    val wallpaperUrl = state.branding.wallpaperUrl
    val logoUrl = state.branding.logoUrl

    // Keyed on Unit, this starts the preload once each time the screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) {
        viewModel.preloadCatalog()
    }

    // Keyed on loadState, this effect restarts whenever the load state changes. If loadState moves
    // away from Success during the wait, the running coroutine is cancelled and onFinished is not
    // called.
    LaunchedEffect(state.loadState) {
        if (state.loadState is UiState.Success) {
            // Keeps the splash on screen for 400 ms after success before handing off to the
            // caller.
            delay(400)
            onFinished()
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(backgroundBlack),
        contentAlignment = Alignment.TopStart,
    ) {
        // Drawn first, so it sits beneath the column at 15% opacity over the black background.
        AppWallpaper(wallpaperUrl, alpha = 0.15f)
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(32.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            AppLogo(
                remoteUrl = logoUrl,
                modifier = Modifier
                    .width(220.dp)
                    .height(72.dp),
            )
            Text(
                text = state.branding.appName,
                style = MaterialTheme.typography.headlineSmall,
                color = brandWhite,
                modifier = Modifier.padding(top = 16.dp),
            )
            CircularProgressIndicator(
                modifier = Modifier
                    .padding(top = 48.dp)
                    .size(56.dp),
                strokeWidth = 4.dp,
                color = MaterialTheme.colorScheme.primary,
            )
            Text(
                text = state.message,
                style = MaterialTheme.typography.titleMedium,
                color = brandWhite,
                modifier = Modifier.padding(top = 24.dp),
                textAlign = TextAlign.Center,
            )
            // coerceIn keeps out-of-range values from the view model on the bar. For example, 1.3
            // is shown as full and -0.2 as empty.
            LinearProgressIndicator(
                progress = { state.progress.coerceIn(0f, 1f) },
                modifier = Modifier
                    .fillMaxWidth(0.7f)
                    .padding(top = 20.dp)
                    .clip(RectangleShape),
                color = MaterialTheme.colorScheme.primary,
                trackColor = backgroundGraphite,
            )
            // The error text and retry button appear only in the Error state. This check is also
            // what makes the cast to UiState.Error below hold.
            if (state.loadState is UiState.Error) {
                Text(
                    text = (state.loadState as UiState.Error).message,
                    color = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.padding(top = 16.dp),
                    textAlign = TextAlign.Center,
                )
                // Retry calls preloadCatalog directly, because the Unit-keyed effect above does
                // not run again on recomposition.
                Button(
                    onClick = { viewModel.preloadCatalog() },
                    modifier = Modifier.padding(top = 16.dp).appFocusTarget(true),
                ) {
                    Text("Tentar novamente")
                }
            }
        }
    }
}
