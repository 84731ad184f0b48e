package com.belbenix.multiplayer.domain.model

/**
 * Account snapshot; expirationDate is a raw nullable string, not parsed.
 */
data class AccountInfo(
    val username: String,
    val status: AccountStatus,
    val expirationDate: String?,
    val isTrial: Boolean,
    val maxConnections: Int,
    val activeConnections: Int
) {
    /** A paid account in force: active and not a trial. */
    fun isPremium(): Boolean = status == AccountStatus.ACTIVE && !isTrial
}
