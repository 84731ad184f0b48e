/*
 * Draws one live channel row of a lazy list. The row is marked selected and prefixed with a play
 * marker when its id equals the playing channel id in the selection state. A click hands the whole
 * channel to the view model's selectChannel. Focus follows position 0, not an id as it does for
 * category rows.
 */
package com.belbenix.multiplayer.ui.player

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.belbenix.multiplayer.domain.model.LiveChannel
import com.belbenix.multiplayer.ui.components.FocusableSurface
import com.belbenix.multiplayer.ui.live.LiveUiState
import com.belbenix.multiplayer.ui.live.LiveViewModel

@Composable
fun LazyItemScope.IndexedChannelItemContent(
    items: List<Any?>,
    index: Int,
    uiState: LiveUiState,
    listFocus: FocusRequester,
    viewModel: LiveViewModel,
) {
    // items must hold a LiveChannel at index; any other element makes this cast throw.
    val item = items[index] as LiveChannel
    val isPlaying = item.id == uiState.selectionState.playingChannelId
    // Only the first channel row takes the list's initial focus.
    val requester = if (index == 0) listFocus else null
    FocusableSurface(
        onClick = { viewModel.selectChannel(item) },
        modifier = Modifier.fillMaxWidth(),
        selected = isPlaying,
        focusRequester = requester,
        cornerRadius = 10.dp,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The marker sits before the name with an 8 dp gap. The name's weight of 1 takes the
            // remaining width, so a long name wraps to two lines and then ends in an ellipsis.
            if (isPlaying) {
                Text(
                    text = "▶",
                    style = MaterialTheme.typography.bodySmall,
                    color = LocalContentColor.current,
                    modifier = Modifier.padding(end = 8.dp),
                )
            }
            Text(
                text = item.name,
                style = MaterialTheme.typography.bodyLarge,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
        }
    }
}
