package com.belbenix.multiplayer.ui.live

import com.belbenix.multiplayer.domain.model.LiveChannel
import java.io.File
import java.util.UUID

/**
 * A recording of a programme, as rememberEpgRecordings() lists them beside the EPG rows: [channel]
 * from [startsAt] (the programme's start; a recording started later begins at once) until [endsAt],
 * written to [file] in the recordings folder.
 */
data class RecordingJob(
    val id: String = UUID.randomUUID().toString(),
    val title: String,
    val channel: LiveChannel,
    val startsAt: Long,
    val endsAt: Long,
    val file: File,
    val state: State = State.SCHEDULED,
    val bytes: Long = 0L,
    val error: String? = null,
) {
    enum class State { SCHEDULED, RECORDING, DONE, FAILED }
}
