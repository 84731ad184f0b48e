/*
 * Checks accessExpiryLabel(expiry, now), both in epoch seconds. Null or 0 means no expiry, and an
 * expiry at or before now is expired. Any other value shows the time left in the largest unit that
 * fits.
 */
package com.belbenix.multiplayer.core.util

import org.junit.Assert.assertEquals
import org.junit.Test

class AccessExpiryLabelTest {
    @Test
    fun labelCountsDownToTheExpiry() {
        val now = 1_700_000_000L
        assertEquals(
            listOf("Acesso sem vencimento", "Acesso sem vencimento", "Acesso vencido", "Acesso vencido"),
            listOf(accessExpiryLabel(null, now), accessExpiryLabel(0, now), accessExpiryLabel(now, now), accessExpiryLabel(now - 1, now))
        )
        // Under a minute still shows 1 min, while 3 599 s shows 59 min, so longer spans drop their
        // remainder, as with 5 h 10 s and 30 days 5 s.
        assertEquals("Vence em 1 min", accessExpiryLabel(now + 30, now))
        assertEquals("Vence em 59 min", accessExpiryLabel(now + 3_599, now))
        assertEquals("Vence em 5 h", accessExpiryLabel(now + 5 * 3_600 + 10, now))
        assertEquals("Vence em 1 dia", accessExpiryLabel(now + 86_400, now))
        assertEquals("Vence em 30 dias", accessExpiryLabel(now + 30 * 86_400 + 5, now))
    }
}
