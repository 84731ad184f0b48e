/*
 * Shows the active profile's favorites as horizontal shelves, one per content type, and hands a
 * chosen item to onOpenFavorite. FavoritesViewModel supplies the list as a UiState. StateContent
 * handles Loading and Empty itself and passes a non-empty list on, which is split by contentType
 * into the shelves that shelfTitles names. Each shelf is a LazyRow of fixed-width cards whose
 * image shape follows the content type.
 */
package com.belbenix.multiplayer.ui.favorites

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.belbenix.multiplayer.domain.model.ContentType
import com.belbenix.multiplayer.domain.model.FavoriteItem
import com.belbenix.multiplayer.ui.components.AppBackButton
import com.belbenix.multiplayer.ui.components.AppScreenBackground
import com.belbenix.multiplayer.ui.components.FocusableSurface
import com.belbenix.multiplayer.ui.components.StateContent
import com.belbenix.multiplayer.ui.theme.brandWhite

/** One shelf per content type, in the order of ContentType; a type with no favorite has no shelf. */
private val shelfTitles = mapOf(
    ContentType.LIVE to "Canais",
    ContentType.MOVIE to "Filmes",
    ContentType.SERIES to "Séries",
    ContentType.EPISODE to "Episódios",
)

/**
 * The screen holds no state apart from the collected uiState and keeps no selection, so all
 * navigation goes out through onOpenFavorite and onBack.
 */
@Composable
fun FavoritesScreen(
    viewModel: FavoritesViewModel,
    onOpenFavorite: (FavoriteItem) -> Unit,
    onBack: () -> Unit,
) {
    val state by viewModel.uiState.collectAsState()
    AppScreenBackground {
        Column(modifier = Modifier.fillMaxSize().padding(24.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                AppBackButton(onBack = onBack)
                Text(
                    text = "Favoritos",
                    color = brandWhite,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.headlineSmall,
                )
            }
            // The list follows the repository, so a favorite added or removed elsewhere shows here at once.
            StateContent(state = state, onRetry = {}, modifier = Modifier.fillMaxSize()) { favorites ->
                LazyColumn(
                    modifier = Modifier.fillMaxSize().padding(top = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(20.dp),
                ) {
                    // Shelves appear in the insertion order of shelfTitles, not in the order the
                    // items arrive. A favorite whose contentType has no entry there appears on no
                    // shelf.
                    shelfTitles.forEach { (type, title) ->
                        val shelf = favorites.filter { it.contentType == type }
                        // Each favorite lands on exactly one shelf, since the filter keeps only
                        // its own type. The list is scanned once per entry of shelfTitles.
                        if (shelf.isNotEmpty()) {
                            // The type name keys the item, so each shelf keeps its identity as
                            // other shelves appear or vanish.
                            item(key = type.name) { FavoritesShelf(title, shelf, onOpenFavorite) }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Order within a shelf is the order of the list received, so it follows what the repository emits.
 */
@Composable
private fun FavoritesShelf(title: String, favorites: List<FavoriteItem>, onOpenFavorite: (FavoriteItem) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(title, color = brandWhite, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
        LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Items are keyed by contentId, so the ids within one shelf must be unique, as LazyRow
            // rejects duplicate keys.
            items(favorites, key = { it.contentId }) { favorite ->
                FocusableSurface(
                    onClick = { onOpenFavorite(favorite) },
                    modifier = Modifier.width(140.dp),
                    cornerRadius = 4.dp,
                    contentPadding = 4.dp,
                ) {
                    // The card's width sets the image height through the aspect ratio. With about
                    // 132 dp left after the 4 dp padding on each side, a channel logo gets about
                    // 74 dp of height and a poster about 198 dp. Fit keeps the whole logo visible;
                    // Crop fills the poster frame.
                    Column {
                        // Channel logos are wide; posters of movies and series are upright.
                        AsyncImage(
                            model = favorite.imageUrl,
                            contentDescription = null,
                            modifier = Modifier
                                .fillMaxWidth()
                                .aspectRatio(if (favorite.contentType == ContentType.LIVE) 16f / 9f else 2f / 3f),
                            contentScale = if (favorite.contentType == ContentType.LIVE) ContentScale.Fit else ContentScale.Crop,
                        )
                        // Titles wrap to at most two lines and end with an ellipsis, so the cards
                        // in a row keep a bounded height.
                        Text(
                            text = favorite.title,
                            color = brandWhite,
                            style = MaterialTheme.typography.bodySmall,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
        }
    }
}
