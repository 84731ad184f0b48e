/*
 * Compose tiles for a home menu, each drawn as a rounded, bordered surface with an icon over a
 * title. HomeMenuCard can show a cropped background image under a darkening gradient, and it sizes
 * its content from the height it is given. FocusableCard reuses it without a focus callback.
 * HomeFooterCard is a smaller footer tile that grows, casts a stronger shadow and thickens its
 * border when highlighted. Each card keeps its own focused flag, set by its focus listener, and
 * merges it with the caller's selection flag to pick its highlight style.
 */
package com.belbenix.multiplayer.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.belbenix.multiplayer.ui.theme.BrandWhite

@Composable
fun HomeMenuCard(
    title: String,
    icon: ImageVector,
    selected: Boolean,
    onClick: () -> Unit,
    onFocused: () -> Unit,
    modifier: Modifier = Modifier,
    imageUrl: String? = null,
    featured: Boolean = false,
) {
    // Local focus state is kept per card instance, so highlight is true when the caller marks the
    // card selected, when it holds focus, or both.
    var focused by remember { mutableStateOf(false) }
    val highlight = selected || focused
    val accent = MaterialTheme.colorScheme.primary
    val shape = RoundedCornerShape(12.dp)
    // Keyed on onFocused so the listener is rebuilt only when the callback changes; the callback
    // fires each time focus is gained, never on loss.
    val onFocusChanged = remember(onFocused) {
        { state: FocusState ->
            focused = state.isFocused
            if (state.isFocused) onFocused()
            Unit
        }
    }

    // Clip comes before background and border so both follow the 12dp rounded shape; the focus
    // listener sits ahead of the focus target and clickable so it sees their focus changes.
    BoxWithConstraints(
        modifier = modifier
            .clip(shape)
            .background(Color(0xFF152237))
            .border(
                width = if (highlight) 3.dp else 1.dp,
                color = if (highlight) accent else Color.White.copy(alpha = 0.35f),
                shape = shape,
            )
            .onFocusChanged(onFocusChanged)
            .appFocusTarget()
            .clickable(onClick = onClick),
    ) {
        // Compact mode trims padding, icon and text style; e.g. a 120dp tall card gets 10dp
        // padding, a 32dp icon and bodyMedium text unless featured.
        val compact = maxHeight < 140.dp
        // A null, empty or whitespace-only URL skips both the image and its overlay, leaving the
        // plain dark background.
        if (!imageUrl.isNullOrBlank()) {
            AsyncImage(
                model = imageUrl,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
            // Drawn after the image so it covers it; its alpha runs from 0x99 at the top to 0xE8
            // at the bottom, darkening most where the white title usually sits.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        Brush.verticalGradient(
                            listOf(Color(0x9908101D), Color(0xE80B1322)),
                        ),
                    ),
            )
        }
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(if (compact) 10.dp else 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            // Featured takes priority over compact, so a featured card keeps a 72dp icon even when
            // it is shorter than 140dp.
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(if (featured) 72.dp else if (compact) 32.dp else 44.dp),
                tint = Color.White,
            )
            Text(
                text = title,
                modifier = Modifier.padding(top = 8.dp),
                color = Color.White,
                textAlign = TextAlign.Center,
                maxLines = 2,
                style = when {
                    featured -> MaterialTheme.typography.headlineSmall
                    compact -> MaterialTheme.typography.bodyMedium
                    else -> MaterialTheme.typography.titleMedium
                },
            )
        }
    }
}

/**
 * Shows a plain HomeMenuCard with no image and no featured styling, and a no-op focus callback, so
 * focus only changes the border.
 */
@Composable
fun FocusableCard(
    title: String,
    icon: ImageVector,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    HomeMenuCard(
        title = title,
        icon = icon,
        selected = selected,
        onClick = onClick,
        onFocused = {},
        modifier = modifier,
    )
}

@Composable
fun HomeFooterCard(
    title: String,
    icon: ImageVector,
    highlighted: Boolean,
    onClick: () -> Unit,
    onFocused: () -> Unit,
    modifier: Modifier = Modifier,
    active: Boolean = true,
) {
    // A dedicated interaction source paired with indication = null removes the ripple; the scale,
    // shadow and border changes are the only press and focus feedback.
    val interactionSource = remember { MutableInteractionSource() }
    var focused by remember { mutableStateOf(false) }
    val accent = MaterialTheme.colorScheme.primary
    // An inactive card never highlights; e.g. active = false with highlighted = true still gives
    // anyFocused = false.
    val anyFocused = active && (highlighted || focused)
    val shape = RoundedCornerShape(16.dp)
    // Inactive cards dim icon and text to 45% alpha, and their clickable is disabled below.
    val contentTint = if (active) BrandWhite else BrandWhite.copy(alpha = 0.45f)
    val onFocusChanged = remember(onFocused) {
        { state: FocusState ->
            focused = state.isFocused
            if (state.isFocused) onFocused()
            Unit
        }
    }

    // Scale comes first so the shadow and border grow with the tile by 4%; padding comes last so
    // it insets only the content, inside the border.
    Box(
        modifier = modifier
            .scale(if (anyFocused) 1.04f else 1.0f)
            .shadow(
                elevation = if (anyFocused) 16.dp else 4.dp,
                shape = shape,
                ambientColor = accent.copy(alpha = if (anyFocused) 0.5f else 0.1f),
                spotColor = accent.copy(alpha = if (anyFocused) 0.65f else 0.15f)
            )
            .clip(shape)
            .background(
                Brush.verticalGradient(
                    colors = listOf(
                        Color(0xFF19283C),
                        Color(0xFF112034),
                        Color(0xFF0D1625)
                    )
                )
            )
            .border(
                width = if (anyFocused) 2.5.dp else 1.dp,
                color = if (anyFocused) accent else Color.White.copy(alpha = 0.18f),
                shape = shape,
            )
            .onFocusChanged(onFocusChanged)
            .appFocusTarget()
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = active,
                onClick = onClick,
            )
            .padding(horizontal = 10.dp, vertical = 6.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            // Unlike HomeMenuCard, the icon carries the title as its content description.
            Icon(
                imageVector = icon,
                contentDescription = title,
                modifier = Modifier.size(if (anyFocused) 22.dp else 20.dp),
                tint = contentTint,
            )
            // Long titles are cut at two lines with an ellipsis, and the text takes the same
            // dimmed tint as the icon.
            Text(
                text = title,
                modifier = Modifier.padding(top = 4.dp),
                color = contentTint,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = MaterialTheme.typography.labelLarge.copy(
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 0.6.sp
                ),
            )
        }
    }
}
