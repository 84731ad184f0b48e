/*
 * Compose pieces of the cinema home: the hero and its placeholder, the loading, error and empty
 * states, the recent channels shelf, the card surface with its poster card, and the exit dialog's
 * labels. None of them hold state; each draws from its parameters or from the panel JSON in
 * LocalPanelState and reports taps through callbacks. RecentChannelsShelf turns each LiveChannel
 * into a HomePoster and draws it with CinemaPosterCard inside a CinemaSurface. Texts are fixed
 * Portuguese strings, except the exit message the panel can supply.
 */
package com.belbenix.multiplayer.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.belbenix.multiplayer.data.repository.obj
import com.belbenix.multiplayer.data.repository.text
import com.belbenix.multiplayer.domain.model.LiveChannel
import com.belbenix.multiplayer.ui.components.FocusableSurface
import com.belbenix.multiplayer.ui.components.LocalPanelState
import com.belbenix.multiplayer.ui.components.appFocusTarget

/** Background of the cinema home's cards and panels. */
val NexoraPanel = Color(0xFF101828)

/**
 * The highlighted title over the backdrop: play, details and search, with one dot per page. With
 * [posterSide] its poster stands beside the list, leaving the title less room.
 */
@Composable
fun HeroCarousel(
    poster: HomePoster,
    onPlay: (HomePoster) -> Unit,
    onOpen: (HomePoster) -> Unit,
    onSearch: () -> Unit,
    compactHeight: Boolean,
    currentIndex: Int,
    pageCount: Int,
    posterSide: Boolean,
    presentation: String,
) {
    // compactHeight wins over presentation: compact with "panorama" still gives 200dp. Any
    // presentation other than "panorama" gets 260dp.
    val height = when {
        compactHeight -> 200.dp
        presentation == "panorama" -> 320.dp
        else -> 260.dp
    }
    // spacedBy with Alignment.Bottom packs the label, title, buttons and dots at the bottom of the
    // fixed height, over the backdrop.
    Column(
        modifier = Modifier.fillMaxWidth().height(height).padding(horizontal = 28.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.Bottom)
    ) {
        // Every kind other than "series", "live" included, is labelled as a film.
        Text(if (poster.kind == "series") "Série" else "Filme", color = Color(0xFFBCC9DA), style = MaterialTheme.typography.labelLarge)
        // With posterSide the title column is narrower, so it may wrap to 3 lines instead of 2
        // before ellipsis.
        Text(
            poster.title,
            color = Color.White,
            style = if (compactHeight) MaterialTheme.typography.headlineSmall else MaterialTheme.typography.displaySmall,
            fontWeight = FontWeight.Bold,
            maxLines = if (posterSide) 3 else 2,
            overflow = TextOverflow.Ellipsis
        )
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Button(onClick = { onPlay(poster) }, modifier = Modifier.appFocusTarget()) {
                Icon(Icons.Default.PlayArrow, contentDescription = null)
                Text("Assistir")
            }
            // Details and Search share the outlined style; only Play is the filled primary button.
            OutlinedButton(onClick = { onOpen(poster) }, modifier = Modifier.appFocusTarget()) { Text("Detalhes") }
            OutlinedButton(onClick = onSearch, modifier = Modifier.appFocusTarget()) {
                Icon(Icons.Default.Search, contentDescription = null)
                Text("Pesquisar")
            }
        }
        // A single page or none draws no dots.
        if (pageCount > 1) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // currentIndex is taken modulo pageCount, so an index past the end still lights a
                // dot: index 7 with 5 pages lights dot 2. A negative index gives a negative
                // remainder and lights none.
                repeat(pageCount) { page ->
                    val current = page == currentIndex % pageCount
                    // The current page is an 18dp-wide white pill; the others are 6dp translucent
                    // dots.
                    Box(Modifier.size(width = if (current) 18.dp else 6.dp, height = 6.dp).background(if (current) Color.White else Color(0x66FFFFFF), CircleShape))
                }
            }
        }
    }
}

/** Stands where the hero goes while there is no complete highlight to show. */
@Composable
fun HeroPlaceholder(compactHeight: Boolean, state: HomeUiState) {
    // Uses only the 200dp or 260dp heights; unlike the hero it ignores panorama, so in that
    // presentation the placeholder is 60dp shorter.
    Box(Modifier.fillMaxWidth().height(if (compactHeight) 200.dp else 260.dp).padding(horizontal = 28.dp), contentAlignment = Alignment.BottomStart) {
        // While loading it says so; otherwise it shows the branding's app name, or "Destaques"
        // when that name is blank.
        Text(
            if (state.homeLoading) "Carregando destaques..." else state.branding.appName.ifBlank { "Destaques" },
            color = Color.White,
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold
        )
    }
}

@Composable
fun LoadingState() {
    // A small spinner with a fixed label, padded like the other home sections.
    Row(Modifier.fillMaxWidth().padding(28.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        CircularProgressIndicator(Modifier.size(24.dp))
        Text("Carregando...", color = Color(0xFFBCC9DA))
    }
}

@Composable
fun ErrorState(message: String, onRetry: () -> Unit, onOpenSettings: () -> Unit) {
    // The message is shown as given; retry and the account shortcut are left entirely to the
    // caller's callbacks.
    Column(Modifier.fillMaxWidth().padding(horizontal = 28.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(message, color = Color.White)
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Button(onClick = onRetry, modifier = Modifier.appFocusTarget()) { Text("Tentar novamente") }
            OutlinedButton(onClick = onOpenSettings, modifier = Modifier.appFocusTarget()) { Text("Perfil e conta") }
        }
    }
}

@Composable
fun EmptyState() {
    // A single line in the same muted colour as the loading label.
    Text("Nenhum conteúdo disponível no momento.", modifier = Modifier.padding(horizontal = 28.dp), color = Color(0xFFBCC9DA))
}

/** The channels watched last, newest first. */
@Composable
fun RecentChannelsShelf(items: List<LiveChannel>, onClick: (LiveChannel) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Canais recentes", modifier = Modifier.padding(horizontal = 28.dp), color = Color.White, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
        LazyRow(contentPadding = PaddingValues(horizontal = 28.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Keyed by channel id, so ids must be unique within the list, because LazyRow rejects
            // duplicate keys.
            items(items, key = { it.id }) { channel ->
                CinemaSurface(onClick = { onClick(channel) }, modifier = Modifier.width(150.dp).aspectRatio(16f / 9f), containerColor = NexoraPanel) {
                    // 150dp wide at 16:9; a channel poster has no backdrop, so the card shows its
                    // logo as the image.
                    CinemaPosterCard(channel.toHomePoster())
                }
            }
        }
    }
}

/** A focusable card of the cinema home, its content edge to edge. */
@Composable
fun CinemaSurface(onClick: () -> Unit, modifier: Modifier, containerColor: Color, content: @Composable () -> Unit) {
    // Zero content padding lets the picture reach the card's rounded edges.
    FocusableSurface(onClick = onClick, modifier = modifier, cornerRadius = 12.dp, contentPadding = 0.dp, containerColor = containerColor, content = content)
}

/** The poster's picture (an icon without one) with its title at the bottom. */
@Composable
fun CinemaPosterCard(poster: HomePoster) {
    Box(Modifier.fillMaxSize()) {
        // Null or blank images fall back to an icon: a TV for "live", a film icon for every other
        // kind.
        if (!poster.image.isNullOrBlank()) {
            AsyncImage(model = poster.image, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        } else {
            Icon(if (poster.kind == "live") Icons.Default.LiveTv else Icons.Default.Movie, null, Modifier.align(Alignment.Center).size(32.dp), tint = Color(0xFF50617D))
        }
        // The dark gradient strip keeps the white title readable over any picture.
        Box(Modifier.align(Alignment.BottomStart).fillMaxWidth().background(Brush.verticalGradient(listOf(Color.Transparent, Color(0xE6070B15)))).padding(8.dp)) {
            Text(poster.title, color = Color.White, style = MaterialTheme.typography.labelMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
    }
}

@Composable
fun ExitButtonLabel() = Text("Sair")

@Composable
fun CancelButtonLabel() = Text("Cancelar")

/** The panel's exit message, or the default question. */
@Composable
fun ExitDialogText() {
    // Reads customization.exit_message from the panel; no panel, no customization object, no key,
    // or a blank value all fall back to the default question.
    val custom = LocalPanelState.current?.obj("customization")?.text("exit_message")
    Text(custom?.takeIf { it.isNotBlank() } ?: "Deseja fechar o aplicativo?")
}
