/*
 * Renders a form for reporting a problem with a content item and passes the collected fields to a
 * callback as a string map. Each field is local Compose state keyed on content, so a different
 * content item resets the title, problem, season, episode and message. Which inputs appear depends
 * on content.type: a live entry without an id gets an editable title, and a series entry gets
 * season and episode fields. The map is built only when the send button is pressed, and the button
 * is disabled while isSubmitting is true.
 */
package com.belbenix.multiplayer.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ContentReportForm(
    content: ContentReportContext,
    isSubmitting: Boolean,
    onSend: (Map<String, String>) -> Unit
) {
    val editableTitle = remember(content) { mutableStateOf(content.title) }
    // The default matches the first chip, so a problem is always selected, and a chip click
    // replaces the value rather than toggling it.
    val problem = remember(content) { mutableStateOf("Não reproduz") }
    // Prefilled from the content; for non-series types no season field is shown, so content.season
    // is sent unchanged.
    val season = remember(content) { mutableStateOf(content.season) }
    val episode = remember(content) { mutableStateOf("") }
    val detail = remember(content) { mutableStateOf("") }

    // Live entries without an id need a title typed in by the user.
    if (content.type == "live" && content.id.isBlank()) {
        OutlinedTextField(
            value = editableTitle.value,
            onValueChange = { editableTitle.value = it.take(240) },
            modifier = Modifier.fillMaxWidth().appFocusTarget(true),
            label = { Text("Canal") },
            placeholder = { Text("Nome do canal") },
            singleLine = true
        )
    } else {
        Text(content.title, style = MaterialTheme.typography.titleLarge)
    }
    Text("Conte o que aconteceu. O atendimento responderá pelo sino do aplicativo.")
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        val problemTypes = listOf("Não reproduz", "Travando", "Sem áudio", "Legenda", "Conteúdo incorreto", "Outro")
        problemTypes.forEach { item ->
            FilterChip(
                selected = problem.value == item,
                onClick = { problem.value = item },
                label = { Text(item) },
                modifier = Modifier.appFocusTarget(true)
            )
        }
    }
    if (content.type == "series") {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Input keeps at most four digits and drops every other character, so typing "S1E02"
            // stores "102".
            OutlinedTextField(season.value, { season.value = it.filter(Char::isDigit).take(4) }, label = { Text("Temporada") }, modifier = Modifier.weight(1f).appFocusTarget(true), singleLine = true)
            OutlinedTextField(episode.value, { episode.value = it.filter(Char::isDigit).take(4) }, label = { Text("Episódio") }, modifier = Modifier.weight(1f).appFocusTarget(true), singleLine = true)
        }
    }
    OutlinedTextField(
        value = detail.value,
        onValueChange = { detail.value = it.take(2000) },
        label = { Text("Mensagem") },
        modifier = Modifier.fillMaxWidth().appFocusTarget(true),
        minLines = 2,
        maxLines = 4
    )
    // For live content the title must be non-blank even when the id exists and the title field is
    // hidden; it then holds content.title, so a live entry with an id but a blank title cannot be
    // sent.
    val canSend = !isSubmitting && (content.type != "live" || editableTitle.value.isNotBlank())
    Button(
        onClick = {
            onSend(mapOf(
                "content_id" to content.id,
                "content_type" to content.type,
                "title" to if (content.type == "live") editableTitle.value.trim() else content.title,
                "season" to season.value,
                "episode" to episode.value,
                "problem" to problem.value,
                "detail" to detail.value
            ))
        },
        enabled = canSend,
        modifier = Modifier.appFocusTarget(canSend)
    ) {
        Text("Enviar chamado")
    }
}
