/*
 * Guide entry with display time labels; the millisecond times and isNow default to zero and false.
 */
package com.belbenix.multiplayer.domain.model

data class EpgProgram(
    val title: String,
    val description: String?,
    val startTimeLabel: String,
    val endTimeLabel: String,
    val isNow: Boolean = false,
    val startTimeMs: Long = 0L,
    val endTimeMs: Long = 0L
)
