/*
 * Lists the files in ProgramRecordings.folder and plays the chosen one through PlayerManager. The
 * job list from rememberEpgRecordings drives two things: when the folder is scanned again, and how
 * each file is labelled. A file that belongs to a job shows recordingLabel; any other file shows
 * its size.
 */
package com.belbenix.multiplayer.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.belbenix.multiplayer.core.player.PlayerManager
import com.belbenix.multiplayer.ui.theme.brandWhite
import com.belbenix.multiplayer.ui.theme.textSecondary

/**
 * The recorded files, newest first; choosing one plays it and opens the fullscreen player. A plain
 * Column, as its callers place it inside scrolling columns.
 */
@Composable
fun RecordingSection(playerManager: PlayerManager, onOpenFullscreen: () -> Unit) {
    val context = LocalContext.current
    val jobs = rememberEpgRecordings()
    // Listed again whenever a recording starts, grows or ends.
    val files = remember(jobs) {
        // listFiles gives null when the folder can't be read, and orEmpty turns that into the
        // empty-list message below. Only plain files are kept.
        ProgramRecordings.folder(context).listFiles { file -> file.isFile }.orEmpty().sortedByDescending { it.lastModified() }
    }
    // Empty means no error line is shown; the text is set only when playRecording throws.
    var error by remember { mutableStateOf("") }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Gravações", color = brandWhite, style = MaterialTheme.typography.titleMedium)
        if (files.isEmpty()) Text("Nenhuma gravação encontrada.", color = textSecondary)
        files.forEach { file ->
            val job = jobs.lastOrNull { it.file == file }
            FocusableSurface(
                onClick = {
                    runCatching { playerManager.playRecording(file, file.nameWithoutExtension) }
                        .onSuccess { onOpenFullscreen() }
                        .onFailure { error = "Não foi possível abrir a gravação." }
                },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Column {
                    Text(file.nameWithoutExtension, color = brandWhite)
                    // The size is shown in whole MB by integer division: a file of 1,572,864 bytes
                    // shows "1 MB", and anything under 1,048,576 bytes shows "0 MB".
                    Text(job?.let(::recordingLabel) ?: "${file.length() / (1024 * 1024)} MB", color = textSecondary, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
        if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
    }
}
