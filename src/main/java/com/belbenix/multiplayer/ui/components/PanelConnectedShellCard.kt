/*
 * Draws a rounded, scrollable card whose content follows one mode, chosen in this order:
 * maintenance, then blocked access, then a priority message, then a fallback. The title, body,
 * links and buttons all test the flags in that same order, so they always agree on the mode. The
 * busy and status states are shared with perform: busy disables every action button, and status is
 * shown at the bottom. The exit button only sets confirmingExit to true and leaves the
 * confirmation to whoever reads that state.
 */
package com.belbenix.multiplayer.ui.components

import android.content.res.Configuration
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import coil.ImageLoader
import coil.compose.AsyncImage
import com.belbenix.multiplayer.data.repository.PanelClientRepository
import com.belbenix.multiplayer.data.repository.flag
import com.belbenix.multiplayer.data.repository.text
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

/**
 * priority is null when there is no message to show. Without maintenance or blocking, that case
 * falls through to the fallback mode with an empty body.
 */
@Composable
internal fun PanelConnectedShellCard(
    screen: Configuration,
    maintaining: Boolean,
    maintenance: JsonObject,
    gifLoader: ImageLoader,
    priority: JsonObject?,
    accent: Color,
    blocked: Boolean,
    data: JsonObject,
    priorityFocus: FocusRequester,
    scope: CoroutineScope,
    client: PanelClientRepository,
    supportUrl: String,
    busy: MutableState<Boolean>,
    status: MutableState<String>,
    confirmingExit: MutableState<Boolean>,
) {
    // The height cap is the screen height minus 24, but never below 180. For example, a 150dp
    // screen gives 126, which is raised to 180, so the card can exceed a very short screen.
    Surface(
        modifier = Modifier
            .widthIn(max = 640.dp)
            .fillMaxWidth(.92f)
            .heightIn(max = (screen.screenHeightDp - 24).coerceAtLeast(180).dp),
        shape = RoundedCornerShape(24.dp),
        color = Color(0xFF142439),
        contentColor = Color.White,
    ) {
        // verticalScroll keeps content taller than the height cap reachable instead of clipping
        // it.
        Column(Modifier.padding(24.dp).verticalScroll(rememberScrollState()), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(14.dp)) {
            // The image appears only in maintenance mode with a non-blank image_url, and it is
            // loaded through the supplied gifLoader.
            if (maintaining && text(maintenance, "image_url").isNotBlank()) AsyncImage(
                model = text(maintenance, "image_url"),
                contentDescription = "Manutenção",
                imageLoader = gifLoader,
                modifier = Modifier.fillMaxWidth().heightIn(max = 220.dp),
            )
            // A null priority yields null, which is not "closed", so the check icon needs an
            // actual priority marked closed. Otherwise the accent-tinted bell is shown.
            val closed = priority?.let { text(it, "report_status") } == "closed"
            val icon = if (closed) Icons.Filled.CheckCircle else Icons.Filled.Notifications
            Icon(
                icon,
                contentDescription = null,
                modifier = Modifier.size(44.dp),
                tint = if (closed) Color(0xFF68DFB1) else accent,
            )
            Text(
                when {
                    // The welcome flag only counts when neither maintenance nor blocking applies.
                    // A blank priority title gets the generic heading.
                    maintaining -> text(maintenance, "title", "Sistema em manutenção")
                    blocked -> when (text(data, "access_state")) {
                        "revoked" -> "Acesso revogado"
                        "frozen" -> "Acesso congelado"
                        else -> "Acesso bloqueado"
                    }
                    priority != null && flag(priority, "is_welcome") -> "Boas-vindas"
                    else -> priority?.let { text(it, "title") }?.takeIf { it.isNotBlank() } ?: "Mensagem importante"
                },
                style = MaterialTheme.typography.headlineMedium,
            )
            Text(
                customerMessageText(
                    when {
                        // The body is empty when no priority exists and neither maintenance nor
                        // blocking applies.
                        maintaining -> text(maintenance, "message")
                        blocked -> text(data, "message", "Fale com o suporte.")
                        priority != null -> text(priority, "body")
                        else -> ""
                    }
                )
            )
            // Links are parsed from the same body, under the same condition as the priority button
            // below.
            if (!maintaining && !blocked && priority != null) MessageLinks(text(priority, "body"))
            if (maintaining && text(maintenance, "eta").isNotBlank()) Text("Previsão: ${text(maintenance, "eta")}")
            // Only the priority button carries priorityFocus, so the caller can request focus on
            // it in that mode. Every other mode runs denialAction.
            if (!maintaining && !blocked && priority != null) {
                Button(
                    onClick = { perform(scope, busy, status) { client.priorityAction(priority) } },
                    modifier = Modifier.focusRequester(priorityFocus).appFocusTarget(!busy.value),
                    enabled = !busy.value,
                ) { Text(priorityActionLabel()) }
            } else {
                Button(
                    onClick = { perform(scope, busy, status) { client.denialAction() } },
                    modifier = Modifier.appFocusTarget(!busy.value),
                    enabled = !busy.value,
                ) { Text(fallbackActionLabel()) }
                // The QR code needs both a television device and a non-blank supportUrl, or
                // nothing is drawn.
                if (isTelevisionDevice()) {
                    if (supportUrl.isNotBlank()) {
                        LocalQrCode(supportUrl)
                        Text("Escaneie para falar com o suporte")
                    }
                }
                // This button stays enabled even while busy, so the user can still leave during a
                // pending action.
                TextButton(
                    onClick = { confirmingExit.value = true },
                    modifier = Modifier.appFocusTarget(enabled = true),
                ) { Text("Sair") }
            }
            // status is the same state passed to perform, and it is shown only when non-blank.
            if (status.value.isNotBlank()) Text(status.value)
        }
    }
}
