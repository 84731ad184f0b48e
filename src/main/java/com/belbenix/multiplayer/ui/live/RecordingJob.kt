package com.belbenix.multiplayer.ui.live

/** A recording of a programme, as rememberEpgRecordings() lists them beside the EPG rows. */
class RecordingJob
