/*
 * Shows a side panel that lists catalog categories, lets the user narrow them with a local text
 * filter, and reports the id of the tapped category to the caller. The filter text lives only in
 * remembered composition state. The selection is owned by the caller through selectedCategoryId.
 * Loading, error and retry handling go to StateContent, which runs the list lambda with the
 * categories it is given, and each row then picks its icon and highlight from the category id.
 */
package com.belbenix.multiplayer.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.NewReleases
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.belbenix.multiplayer.core.util.UiState
import com.belbenix.multiplayer.domain.model.Category

/**
 * The panel never stores the selection itself: it only compares selectedCategoryId with each row's
 * id, so the caller must pass the new id back after onCategorySelected for the highlight to move.
 */
@Composable
fun CatalogCategoryPanel(
    categoriesState: UiState<List<Category>>,
    selectedCategoryId: String?,
    onCategorySelected: (String) -> Unit,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Each change to query recomposes the panel and re-runs the filter below, because the list
    // lambda reads it.
    var query by remember { mutableStateOf("") }
    Column(
        modifier
            .background(Color(0xF2101520))
            .padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            "Explorar",
            color = Color.White,
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(horizontal = 0.dp, vertical = 12.dp),
        )
        AppSearchField(
            value = query,
            onValueChange = { query = it },
            placeholder = "Categorias",
        ) {
            Icon(Icons.Default.Search, contentDescription = null)
        }
        Spacer(Modifier.height(12.dp))
        // weight(1f) gives the state area the height left in the Column after the title, search
        // field and spacer.
        StateContent(state = categoriesState, onRetry = onRetry, modifier = Modifier.weight(1f)) { categories ->
            val filtered = categories.filter { query.isBlank() || it.name.contains(query, ignoreCase = true) }
            // The filter keeps every category when the query is blank or whitespace, and otherwise
            // does a case-insensitive substring match, so "fil" matches "Filmes". When nothing
            // matches, this message appears and the LazyColumn below is still composed with no
            // items.
            if (filtered.isEmpty()) {
                Text("Nenhuma categoria encontrada", color = Color.LightGray)
            }
            LazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Keying rows by id keeps each row's identity as the filter adds and removes
                // entries, and Compose requires these keys to be unique within the list.
                items(filtered.size, key = { filtered[it].id }) { index ->
                    val categoryItem = filtered[index]
                    val selected = selectedCategoryId == categoryItem.id
                    // Only these five fixed ids get dedicated icons, and every other id falls back
                    // to the folder icon.
                    val icon = when (categoryItem.id) {
                        "new_additions" -> Icons.Default.NewReleases
                        "favorites" -> Icons.Default.Favorite
                        "continue_watching" -> Icons.Default.PlayCircle
                        "recent" -> Icons.Default.History
                        "all" -> Icons.Default.GridView
                        else -> Icons.Default.FolderOpen
                    }
                    // The click passes the category id rather than the index, so a row's position
                    // in the filtered list never affects which category is reported.
                    FocusableSurface(
                        onClick = { onCategorySelected(categoryItem.id) },
                        modifier = Modifier.fillMaxWidth(),
                        selected = selected,
                        shape = RoundedCornerShape(10.dp),
                        contentPadding = 12.dp,
                    ) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            // A selected row switches both icon and text to the theme's primary
                            // color, while unselected rows use fixed grey tones.
                            Icon(
                                icon,
                                contentDescription = null,
                                modifier = Modifier.size(19.dp),
                                tint = if (selected) MaterialTheme.colorScheme.primary else Color(0xFF929CAB),
                            )
                            // Long names wrap to at most two lines and are then cut with an
                            // ellipsis.
                            Text(
                                categoryItem.name,
                                color = if (selected) MaterialTheme.colorScheme.primary else Color(0xFFD5DAE3),
                                fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                    }
                }
            }
        }
    }
}
