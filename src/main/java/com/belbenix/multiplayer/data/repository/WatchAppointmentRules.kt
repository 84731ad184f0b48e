package com.belbenix.multiplayer.data.repository

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Rules for scheduling a watch appointment. Days and times are those of the match feed
 * (Brasília time), whatever the device's zone.
 */
object WatchAppointmentRules {
    val zone: TimeZone = TimeZone.getTimeZone("America/Sao_Paulo")

    /** The day of [ms] as the feed writes it, dd/MM/yyyy. */
    fun day(ms: Long): String =
        SimpleDateFormat("dd/MM/yyyy", Locale("pt", "BR")).apply { timeZone = zone }.format(Date(ms))

    /**
     * Why [candidate] can't be scheduled, or null when it can: it must end after it starts, must
     * not have ended by [now], and must not overlap another pending appointment of the same owner.
     */
    fun error(existing: List<WatchAppointment>, candidate: WatchAppointment, now: Long): String? = when {
        candidate.endsAt <= candidate.startsAt -> "A duração precisa ser maior que zero."
        candidate.endsAt <= now -> "Esse horário já passou."
        existing.any {
            it.owner == candidate.owner && it.endsAt > now &&
                it.startsAt < candidate.endsAt && candidate.startsAt < it.endsAt
        } -> "Já existe um agendamento nesse horário."
        else -> null
    }
}
