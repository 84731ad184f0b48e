package com.belbenix.multiplayer.ui.player

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.belbenix.multiplayer.core.util.UiState
import com.belbenix.multiplayer.ui.components.FocusableSurface
import com.belbenix.multiplayer.ui.live.LiveUiState
import com.belbenix.multiplayer.ui.live.LiveViewModel
import com.belbenix.multiplayer.ui.theme.BrandWhite
import com.belbenix.multiplayer.ui.theme.TextSecondary
import kotlinx.coroutines.delay

@Composable
private fun LiveChannelSidePanel(
    state: LiveUiState,
    model: LiveViewModel,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    var showChannels by remember { mutableStateOf(true) }
    val firstFocus = remember { FocusRequester() }

    // Any non-Success state reads as empty, which leaves firstItemId null and suppresses the focus
    // request.
    val categories = when (val categoryState = state.categoriesState) {
        is UiState.Success -> categoryState.data
        else -> emptyList()
    }
    val channels = when (val channelState = state.channelsState) {
        is UiState.Success -> channelState.data
        else -> emptyList()
    }
    // Falls back to "Canais" while categories aren't loaded or when the selected id matches none.
    val selectedCategoryName = remember(state.categoriesState, state.selectedCategoryId) {
        categories.firstOrNull { it.id == state.selectedCategoryId }?.name ?: "Canais"
    }

    // Follows whichever list is currently visible, so the focus effect targets that list.
    val firstItemId = if (showChannels) channels.firstOrNull()?.id else categories.firstOrNull()?.id

    // Back first returns from channels to categories. On the category list the handler is
    // disabled, so Back passes to outer handlers.
    BackHandler(enabled = showChannels) {
        showChannels = false
    }

    // Runs again whenever the panel switches lists or the first visible item changes, moving focus
    // to the top of the shown list. With nothing to focus (empty or not yet loaded), it skips.
    LaunchedEffect(showChannels, firstItemId) {
        if (firstItemId == null) return@LaunchedEffect
        // The lazy list composes its first item after this effect starts. The short wait lets that
        // item attach the requester first. runCatching absorbs the failure if it still isn't
        // attached.
        delay(80)
        runCatching { firstFocus.requestFocus() }
    }

    Column(
        modifier = modifier
            .background(Color.Black.copy(alpha = 0.88f))
            .padding(10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (showChannels) {
                FocusableSurface(
                    onClick = { showChannels = false },
                    contentPadding = 8.dp,
                ) {
                    Text("CATEGORIAS", color = BrandWhite, fontWeight = FontWeight.Bold)
                }
            } else {
                Text("Categorias", color = BrandWhite, fontWeight = FontWeight.Bold)
            }

            FocusableSurface(onClick = onBack, contentPadding = 8.dp) {
                Text("FECHAR", color = BrandWhite, fontWeight = FontWeight.Bold)
            }
        }

        if (!showChannels) {
            // Switches on the raw state rather than the derived list so loading and error get
            // their own messages.
            when (val categoryState = state.categoriesState) {
                is UiState.Success -> LazyColumn(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    items(categoryState.data, key = { it.id }) { category ->
                        FocusableSurface(
                            onClick = {
                                model.selectCategory(category.id)
                                showChannels = true
                            },
                            focusRequester = if (category.id == firstItemId) firstFocus else null,
                        ) {
                            Column {
                                Text(category.name, color = BrandWhite)
                                if (state.selectedCategoryId == category.id) {
                                    Text("Selecionada", style = MaterialTheme.typography.labelSmall, color = TextSecondary)
                                }
                            }
                        }
                    }
                }

                is UiState.Loading -> Text("Carregando...", color = TextSecondary)
                is UiState.Error -> Text(categoryState.message, color = MaterialTheme.colorScheme.primary)
                else -> Text("Sem categorias", color = TextSecondary)
            }
        } else {
            Text(selectedCategoryName, color = TextSecondary, style = MaterialTheme.typography.labelMedium, modifier = Modifier.padding(bottom = 6.dp))
            when (val channelState = state.channelsState) {
                is UiState.Success -> LazyColumn(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // Keys combine index and id so duplicate channel ids in the list still give
                    // unique keys, which LazyColumn requires. Categories key by id alone, so
                    // category ids must be unique.
                    itemsIndexed(channelState.data, key = { index, item -> "$index-${item.id}" }) { index, channel ->
                        FocusableSurface(
                            onClick = {
                                model.selectChannel(channel.id)
                            },
                            focusRequester = if (index == 0) firstFocus else null,
                        ) {
                            Text(channel.name, color = BrandWhite)
                        }
                    }
                }

                is UiState.Loading -> Text("Carregando canais...", color = TextSecondary)
                is UiState.Error -> Text(channelState.message, color = MaterialTheme.colorScheme.primary)
                else -> Text("Sem canais", color = TextSecondary)
            }
        }
    }
}
