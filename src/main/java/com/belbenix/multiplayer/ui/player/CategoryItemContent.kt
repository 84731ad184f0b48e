/*
 * Draws one category row of a lazy list and ties it to the live view model: the row is highlighted
 * when its id equals the selected category id, and it gets the list focus requester only when its
 * id equals firstListId. A click selects the category and sets showingChannels. Its label is the
 * category name, with a channel count added during a search.
 */
package com.belbenix.multiplayer.ui.player

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.belbenix.multiplayer.core.util.UiState
import com.belbenix.multiplayer.domain.model.Category
import com.belbenix.multiplayer.ui.components.FocusableSurface
import com.belbenix.multiplayer.ui.live.LiveUiState
import com.belbenix.multiplayer.ui.live.LiveViewModel

@Composable
fun LazyItemScope.CategoryItemContent(
    items: List<Any?>,
    index: Int,
    firstListId: String,
    uiState: LiveUiState,
    listFocus: FocusRequester,
    viewModel: LiveViewModel,
    showingChannels: MutableState<Boolean>,
) {
    // items must hold a Category at index; any other element makes this cast throw.
    val item = items[index] as Category
    val isFirst = item.id == firstListId
    val isSelected = item.id == uiState.selectedCategoryId
    // Only the first category row takes the list's initial focus.
    val requester = if (isFirst) listFocus else null
    // A click selects the category and switches to the channel view.
    FocusableSurface(
        onClick = {
            viewModel.selectCategory(item.id)
            showingChannels.value = true
        },
        modifier = Modifier.fillMaxWidth(),
        selected = isSelected,
        focusRequester = requester,
        cornerRadius = 10.dp,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text =
                    buildString {
                        append(item.name)
                        // The count suffix shows only on the selected row while the search query
                        // is non-empty; for example, a category named News with 12 loaded channels
                        // reads News (12).
                        if (
                            uiState.selectedCategoryId == item.id &&
                                !uiState.searchQuery.isNullOrEmpty()
                        ) {
                            append(" (")
                            // If channelsState is not a Success, the safe cast gives null and
                            // orEmpty yields an empty list, so the suffix reads (0).
                            append((uiState.channelsState as? UiState.Success)?.data.orEmpty().size)
                            append(")")
                        }
                    },
                style = MaterialTheme.typography.bodyLarge,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
        }
    }
}
