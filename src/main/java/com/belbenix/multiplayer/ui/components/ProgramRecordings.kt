package com.belbenix.multiplayer.ui.components

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import com.belbenix.multiplayer.core.di.AppContainer
import com.belbenix.multiplayer.core.recording.StreamRecorder
import com.belbenix.multiplayer.ui.live.RecordingJob
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The programme recordings of this process: booked by ProgramRecordingDialog, started at their time
 * by PlaybackAutomations, each written by its own StreamRecorder on a background thread that
 * outlives the screen that started it.
 */
internal object ProgramRecordings {
    val jobs = MutableStateFlow<List<RecordingJob>>(emptyList())
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val recorders = ConcurrentHashMap<String, StreamRecorder>()

    /** The folder PlayerManager.playRecording accepts files from. */
    fun folder(context: Context): File =
        (context.getExternalFilesDir("recordings") ?: File(context.filesDir, "recordings")).apply { mkdirs() }

    fun schedule(job: RecordingJob) = jobs.update { it + job }

    /** Records [job] from now until its end through the live URL of its channel. */
    fun start(job: RecordingJob, container: AppContainer) {
        val recorder = StreamRecorder()
        recorders[job.id] = recorder
        jobs.update { list -> list.filterNot { it.id == job.id } + job.copy(state = RecordingJob.State.RECORDING) }
        scope.launch {
            val result = runCatching {
                // Null while access is denied: nothing is recorded then.
                val credentials = container.authRepository.getStoredCredentials()
                    ?: throw IllegalStateException("Acesso indisponível para gravar.")
                val url = container.playerManager.recordingSourceFor(job.channel, credentials)
                recorder.record(url, job.file, job.endsAt) { bytes -> change(job.id) { it.copy(bytes = bytes) } }
            }
            recorders.remove(job.id)
            change(job.id) {
                if (result.isSuccess) it.copy(state = RecordingJob.State.DONE)
                else it.copy(state = RecordingJob.State.FAILED, error = result.exceptionOrNull()?.message)
            }
        }
    }

    /** Ends a running recording (what was written stays) or drops a booked one. */
    fun stop(id: String) {
        recorders.remove(id)?.stop() ?: jobs.update { list -> list.filterNot { it.id == id && it.state == RecordingJob.State.SCHEDULED } }
    }

    private fun change(id: String, block: (RecordingJob) -> RecordingJob) =
        jobs.update { list -> list.map { if (it.id == id) block(it) else it } }
}

/** The programme recordings of this process, as the EPG rows mark them. */
@Composable
fun rememberEpgRecordings(): List<RecordingJob> = ProgramRecordings.jobs.collectAsState().value
