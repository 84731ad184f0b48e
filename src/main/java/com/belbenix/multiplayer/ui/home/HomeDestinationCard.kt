/*
 * Renders one home-menu card for a destination and ties it to a shared focus index and an optional
 * background image set by the panel. The card's position in cards is its focus index. Focusing the
 * card writes that index into the shared MutableIntState, and clicking it also calls onNavigate.
 * The card shows as selected while the shared index equals its position.
 */
package com.belbenix.multiplayer.ui.home

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import com.belbenix.multiplayer.data.repository.obj
import com.belbenix.multiplayer.data.repository.text
import com.belbenix.multiplayer.ui.components.HomeMenuCard
import com.belbenix.multiplayer.ui.navigation.HomeDestination
import kotlinx.serialization.json.JsonObject

class HomeDestinationCard(
    private val cards: List<Pair<HomeDestination, Pair<ImageVector, String>>>,
    private val panelState: JsonObject?,
    private val onNavigate: (HomeDestination) -> Unit,
    private val focusedIndex: MutableIntState,
) {
    @Composable
    operator fun invoke(
        item: Pair<HomeDestination, Pair<ImageVector, String>>,
        cardModifier: Modifier,
    ) {
        val destination = item.first
        // The position is found by equality in cards, so the first equal pair is used, and an item
        // missing from the list gets -1.
        val index = cards.indexOf(item)
        val title = item.second.second
        val icon = item.second.first

        // Optional per-destination background image configured by the panel
        val bgUrl = panelState
            ?.obj("customization")
            ?.obj("home_images")
            ?.text(
                when (destination) {
                    // Live, Movies and Series each read their own key, and every other destination
                    // falls back to the football key.
                    HomeDestination.Live -> "live"
                    HomeDestination.Movies -> "movies"
                    HomeDestination.Series -> "series"
                    else -> "football"
                }
            )

        val isLive = destination == HomeDestination.Live
        HomeMenuCard(
            title = title,
            icon = icon,
            selected = focusedIndex.intValue == index,
            onClick = {
                focusedIndex.intValue = index
                onNavigate(destination)
            },
            onFocused = { focusedIndex.intValue = index },
            modifier = cardModifier,
            imageUrl = bgUrl,
            featured = isLive,
        )
    }
}
