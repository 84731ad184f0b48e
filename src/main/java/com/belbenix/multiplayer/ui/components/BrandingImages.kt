/*
 * Draws the app's branding: a launch splash, a full-screen wallpaper and a logo. Wallpaper URL,
 * logo URL and app name are read from the "panel_runtime" shared preferences. AppLaunchSplash
 * stacks AppWallpaper and AppLogo over each other. A remote image is loaded with Coil only when
 * its URL is non-blank and does not point at the bundled default asset path. Otherwise a black
 * background or the packaged logo drawable is drawn.
 */
package com.belbenix.multiplayer.ui.components

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.belbenix.multiplayer.R

/**
 * Centres the logo, app name and a white spinner over a lightly darkened wallpaper, re-reading the
 * preferences on each composition.
 */
@Composable
fun AppLaunchSplash(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // A missing key yields an empty string, so AppWallpaper's own fallback reads the same key
    // again and stays blank, leaving only black plus the overlay.
    val defaultWallpaper = context.getSharedPreferences("panel_runtime", Context.MODE_PRIVATE)
        .getString("wallpaper", "")
        .orEmpty()
    val prefs = context.getSharedPreferences("panel_runtime", Context.MODE_PRIVATE)
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        AppWallpaper(remoteUrl = defaultWallpaper, darkness = 0.10f)
        Column(
            verticalArrangement = Arrangement.spacedBy(18.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            AppLogo(remoteUrl = prefs.getString("logo", "").orEmpty(), modifier = Modifier.width(220.dp).height(88.dp))
            // Shows "MultiPlayer" only when the key is absent; a stored empty name renders as
            // empty text.
            Text(
                text = prefs.getString("app_name", "MultiPlayer").orEmpty(),
                color = Color.White,
                style = MaterialTheme.typography.headlineSmall,
            )
            CircularProgressIndicator(color = Color.White)
        }
    }
}

@Composable
fun AppWallpaper(remoteUrl: String, modifier: Modifier = Modifier, darkness: Float = 0.25f, alpha: Float = 1f) {
    val context = LocalContext.current
    // A blank argument falls back to the stored wallpaper, so callers can pass "" to get the
    // configured one.
    val resolvedUrl = remoteUrl.ifBlank {
        context.getSharedPreferences("panel_runtime", Context.MODE_PRIVATE)
            .getString("wallpaper", "")
            .orEmpty()
    }
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Box(Modifier.fillMaxSize().background(Color.Black))
        // The query string is cut first, so ".../assets/defaults/background.jpg?v=2" still matches
        // and the default image is skipped in favour of plain black.
        if (resolvedUrl.isNotBlank() && !resolvedUrl.substringBefore('?').endsWith("/assets/defaults/background.jpg")) {
            AsyncImage(
                model = resolvedUrl,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
                alpha = alpha,
            )
        }
        // Overlay alpha is 1 - (1 - darkness) * 0.9. For example, darkness 0.10 gives 0.19 and
        // darkness 0.25 gives 0.325. A darkness of 0 or below skips the overlay entirely.
        if (darkness > 0f) {
            Box(
                Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = (1f - (1f - darkness) * 0.90f).coerceIn(0f, 1f))),
            )
        }
    }
}

@Composable
fun AppLogo(remoteUrl: String, modifier: Modifier = Modifier) {
    val localLogo = painterResource(R.drawable.logo)
    // Same query-stripping check as the wallpaper; the default remote logo path uses the packaged
    // drawable without a network request.
    if (remoteUrl.isNotBlank() && !remoteUrl.substringBefore('?').endsWith("/assets/multiplayer/branding/logo.png")) {
        val context = LocalContext.current
        // The request is rebuilt only when the URL or context changes. The prefixed cache keys and
        // the no-cache header apply to every load of that URL.
        val request = remember(remoteUrl, context) {
            ImageRequest.Builder(context)
                .data(remoteUrl)
                .memoryCacheKey("branding-137:$remoteUrl")
                .diskCacheKey("branding-137:$remoteUrl")
                .addHeader("Cache-Control", "no-cache")
                .build()
        }
        // The local logo shows while loading, on error and when the model data is null.
        AsyncImage(
            model = request,
            contentDescription = "Logo",
            modifier = modifier,
            placeholder = localLogo,
            error = localLogo,
            fallback = localLogo,
            contentScale = ContentScale.Fit,
        )
    } else {
        Image(
            painter = localLogo,
            contentDescription = "Logo",
            modifier = modifier,
            contentScale = ContentScale.Fit,
        )
    }
}
