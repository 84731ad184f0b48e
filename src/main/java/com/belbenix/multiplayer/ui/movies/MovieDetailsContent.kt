/*
 * Renders a scrolling details screen for a single movie. It shows a wrapping row of action
 * buttons, a cropped banner image, and a poster beside the title and optional metadata. Below
 * those come the director, cast, plot and a watch-progress bar. Each nullable Movie field is shown
 * only when present, so missing data leaves no empty line. All button behavior is delegated to
 * MovieDetailsButtons, which receives the callbacks, focus requester, view model and panel actions
 * unchanged.
 */
package com.belbenix.multiplayer.ui.movies

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.belbenix.multiplayer.domain.model.Movie
import com.belbenix.multiplayer.ui.components.PanelActions
import com.belbenix.multiplayer.ui.theme.brandWhite
import com.belbenix.multiplayer.ui.theme.textSecondary

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun MovieDetailsContent(
    movie: Movie,
    onBack: () -> Unit,
    onWatch: (Movie) -> Unit,
    watchFocus: FocusRequester,
    viewModel: MovieDetailsViewModel,
    panelActions: PanelActions,
) {
    // Padding comes after verticalScroll, so the 16dp inset belongs to the scrolled content and
    // moves with it instead of framing the viewport.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
    ) {
        // FlowRow moves buttons onto a new line when they don't fit the width, with 12dp between
        // buttons and 8dp between wrapped lines.
        FlowRow(
            modifier = Modifier.padding(bottom = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Every argument is forwarded as received; this composable adds no button logic of its
            // own.
            MovieDetailsButtons(onBack, onWatch, movie, watchFocus, viewModel, panelActions)
        }
        // When backdropUrl is null, the poster URL is used, so the banner still shows an image for
        // movies without a backdrop.
        AsyncImage(
            model = movie.backdropUrl ?: movie.posterUrl,
            contentDescription = null,
            modifier = Modifier
                .fillMaxWidth()
                .height(220.dp),
            contentScale = ContentScale.Crop,
        )
        Spacer(Modifier.height(16.dp))
        // Top alignment pins the text column to the poster's top edge rather than centering it
        // beside the taller image.
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
            // A 120dp width with a 2:3 aspect ratio gives a 120 by 180dp poster.
            AsyncImage(
                model = movie.posterUrl,
                contentDescription = movie.name,
                modifier = Modifier
                    .width(120.dp)
                    .aspectRatio(2f / 3f),
                contentScale = ContentScale.Crop,
            )
            Column {
                Text(movie.name, style = MaterialTheme.typography.titleLarge, color = brandWhite)
                movie.year?.let { Text(it, color = textSecondary, style = MaterialTheme.typography.bodyMedium) }
                movie.duration?.let { Text(it, color = textSecondary, style = MaterialTheme.typography.bodyMedium) }
                movie.genre?.let { Text(it, color = textSecondary, style = MaterialTheme.typography.bodyMedium) }
                // The rating gets a star prefix and the brighter color, setting it apart from the
                // grey metadata above.
                movie.rating?.let { Text("★ $it", color = brandWhite, style = MaterialTheme.typography.bodyMedium) }
            }
        }
        // The "Diretor:" and "Elenco:" prefixes are fixed strings written directly in the code.
        movie.director?.let { Text("Diretor: $it", color = textSecondary, modifier = Modifier.padding(top = 8.dp)) }
        movie.cast?.let { Text("Elenco: $it", color = textSecondary, modifier = Modifier.padding(top = 4.dp)) }
        movie.plot?.let { Text(it, color = brandWhite, modifier = Modifier.padding(top = 12.dp)) }
        // A positive duration is required to avoid dividing by zero, and a positive progress hides
        // the bar for unstarted movies. For example, 1,800,000 ms watched of 7,200,000 ms gives
        // 0.25.
        if (movie.watchDurationMs > 0L && movie.watchProgressMs > 0L) {
            // Progress is given as a lambda, so the ratio is read when the bar draws.
            LinearProgressIndicator(
                progress = { movie.watchProgressMs.toFloat() / movie.watchDurationMs },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 12.dp),
            )
        }
    }
}
