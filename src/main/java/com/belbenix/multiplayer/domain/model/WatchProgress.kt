/*
 * Classifies playback progress against duration: watched from 90%, and in progress after 8 s until
 * then.
 */
package com.belbenix.multiplayer.domain.model

/** Mais de 8 s assistidos e ainda não concluído. */
fun isContentInProgress(progressMs: Long, durationMs: Long): Boolean =
    progressMs > 8_000L && !isContentWatched(progressMs, durationMs)

fun watchProgressFraction(progressMs: Long, durationMs: Long): Float {
    // A zero or negative duration gives 0; for example, 30 000 of 60 000 ms gives 0.5.
    if (durationMs <= 0L) return 0f
    return (progressMs.toFloat() / durationMs).coerceIn(0f, 1f)
}

fun isContentWatched(progressMs: Long, durationMs: Long): Boolean {
    if (progressMs <= 0L || durationMs <= 0L) return false
    return progressMs >= (durationMs * 0.9f).toLong()
}
