/*
 * Checks WatchAppointmentRules. error returns null for an acceptable appointment and non-null
 * otherwise, judged against the booked list and the current time in epoch milliseconds. day
 * formats a timestamp as dd/MM/yyyy in Brasília time.
 */
package com.belbenix.multiplayer.data.repository

import com.belbenix.multiplayer.domain.model.LiveChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

class WatchAppointmentRulesTest {
    private val hour = 3_600_000L
    private val now = 1_750_000_000_000L
    private val channel = LiveChannel("201", "Esporte Total HD", null, "2", null, null, null)

    private fun appointment(owner: String, startsAt: Long, endsAt: Long) =
        WatchAppointment(owner = owner, title = "Jogo", startsAt = startsAt, endsAt = endsAt, channel = channel)

    @Test
    fun appointmentsMustBeAheadAndNotOverlapTheOwnersOthers() {
        // Booked: demo from now+1h to now+3h. A slot starting exactly at 3h passes, so touching
        // ends do not overlap, and another owner may overlap; a slot in the past or of zero length
        // fails.
        val booked = listOf(appointment("demo", now + hour, now + 3 * hour))

        assertNull(WatchAppointmentRules.error(booked, appointment("demo", now + 3 * hour, now + 4 * hour), now))
        assertNull(WatchAppointmentRules.error(booked, appointment("familia", now + 2 * hour, now + 4 * hour), now))
        assertNotNull(WatchAppointmentRules.error(booked, appointment("demo", now + 2 * hour, now + 4 * hour), now))
        assertNotNull(WatchAppointmentRules.error(emptyList(), appointment("demo", now - 2 * hour, now - hour), now))
        assertNotNull(WatchAppointmentRules.error(emptyList(), appointment("demo", now + hour, now + hour), now))
    }

    @Test
    fun daysAreThoseOfBrasilia() {
        // 02:00 UTC on 16 June 2025 is still the 15th in Brasília (UTC-3).
        assertEquals("15/06/2025", WatchAppointmentRules.day(1_750_039_200_000L))
    }
}
