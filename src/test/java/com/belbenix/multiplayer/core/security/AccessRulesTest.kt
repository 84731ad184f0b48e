/*
 * Covers AccessValidity, which judges from an AccountInfo whether access has expired or is denied,
 * and AdultContentGuard, a shared object holding registered categories, content and an unlock flag
 * across calls. Because the guard's state is global, the second test begins with reset() and its
 * steps depend on each other. Registering categories marks which ids are adult, each
 * onPlaybackSelected can end an unlocked session, and requiresPin reads the outcome.
 */
package com.belbenix.multiplayer.core.security

import com.belbenix.multiplayer.domain.model.AccountInfo
import com.belbenix.multiplayer.domain.model.AccountStatus
import com.belbenix.multiplayer.domain.model.Category
import com.belbenix.multiplayer.domain.model.ContentType
import com.belbenix.multiplayer.domain.model.PlaybackRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AccessRulesTest {
    /**
     * The expiry is epoch seconds in a string, offset from the current clock, so a positive value
     * lies ahead and a negative one has passed; null gives no date.
     */
    private fun account(status: AccountStatus, expiresInSeconds: Long?) =
        AccountInfo("ana", status, expiresInSeconds?.let { (System.currentTimeMillis() / 1000 + it).toString() }, false, 1, 0)

    @Test
    fun expiryAndDenial() {
        val active = account(AccountStatus.ACTIVE, 3600)
        assertFalse(AccessValidity.expired(active) || AccessValidity.denied(active))
        // A date that has passed expires an account the server still calls active.
        assertTrue(AccessValidity.expired(account(AccountStatus.ACTIVE, -60)))
        assertTrue(AccessValidity.denied(account(AccountStatus.ACTIVE, -60)))
        assertTrue(AccessValidity.expired(account(AccountStatus.EXPIRED, null)))
        // No date, or 0, is no expiry; a disabled account is denied without being expired.
        assertFalse(AccessValidity.expired(account(AccountStatus.ACTIVE, null)))
        // UNKNOWN status with expiry "0" is not denied, so an unknown status alone does not block
        // playback.
        assertFalse(AccessValidity.denied(AccountInfo("ana", AccountStatus.UNKNOWN, "0", false, 1, 0)))
        assertFalse(AccessValidity.expired(account(AccountStatus.DISABLED, 3600)))
        assertTrue(AccessValidity.denied(account(AccountStatus.DISABLED, 3600)))
        // No account known: nothing plays.
        assertTrue(AccessValidity.denied(null))
        assertFalse(AccessValidity.expired(null))
    }

    @Test
    fun adultContentAsksForThePinUntilUnlockedAndLocksAgain() {
        AdultContentGuard.reset()
        // Registration is per ContentType, so category 7 is adult only under LIVE, as the MOVIE
        // check below shows.
        AdultContentGuard.registerCategories(ContentType.LIVE, listOf(Category("7", "Adultos", null), Category("1", "Esportes", null)))
        AdultContentGuard.registerContent(ContentType.LIVE, "70", "7")
        AdultContentGuard.registerContent(ContentType.LIVE, "10", "1")
        val adult = PlaybackRequest("70", ContentType.LIVE, "Canal 70", null, null)
        // This movie is never registered; it is restricted by its "[18+]" title alone, which still
        // holds after reset() at the end.
        val byTitle = PlaybackRequest("900", ContentType.MOVIE, "[18+] Filme", null, null)
        val sports = PlaybackRequest("10", ContentType.LIVE, "Esporte HD", null, null)
        assertTrue(AdultContentGuard.isAdultCategory(ContentType.LIVE, "7"))
        assertFalse(AdultContentGuard.isAdultCategory(ContentType.LIVE, "1"))
        assertFalse(AdultContentGuard.isAdultCategory(ContentType.MOVIE, "7"))

        // As PlayerManager.play asks: selected, then the PIN rule.
        fun pinFor(request: PlaybackRequest): Boolean {
            AdultContentGuard.onPlaybackSelected(request)
            return AdultContentGuard.requiresPin(request)
        }
        assertTrue(pinFor(adult))
        assertTrue(pinFor(byTitle))
        assertFalse(pinFor(sports))
        AdultContentGuard.unlock()
        // Once unlocked, both adult requests play without a PIN, and selecting adult content keeps
        // the session unlocked.
        assertEquals(listOf(false, false), listOf(pinFor(adult), pinFor(byTitle)))
        // Content that is not adult ends the unlocked session.
        assertFalse(pinFor(sports))
        assertTrue(pinFor(adult))
        AdultContentGuard.unlock()
        AdultContentGuard.lock()
        assertTrue(AdultContentGuard.requiresPin(adult))
        // Another account: its catalog registers anew.
        AdultContentGuard.reset()
        // reset() drops registrations, so channel 70 is no longer known to be adult.
        assertFalse(AdultContentGuard.isRestricted(adult))
        assertTrue(AdultContentGuard.isRestricted(byTitle))
    }
}
