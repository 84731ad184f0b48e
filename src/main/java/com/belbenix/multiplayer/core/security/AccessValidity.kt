package com.belbenix.multiplayer.core.security

import com.belbenix.multiplayer.domain.model.AccountInfo
import com.belbenix.multiplayer.domain.model.AccountStatus

/**
 * Whether an account may use the service. expirationDate is epoch seconds; a missing date, or one
 * of 0 or less, means no expiry.
 */
object AccessValidity {
    /** The account is expired by its status or by a date that has passed. */
    fun expired(info: AccountInfo?): Boolean {
        if (info == null) return false
        if (info.status == AccountStatus.EXPIRED) return true
        val expires = info.expirationDate?.trim()?.toLongOrNull() ?: return false
        return expires > 0L && expires <= System.currentTimeMillis() / 1000
    }

    /** No known account, or one that is expired or disabled. */
    fun denied(info: AccountInfo?): Boolean =
        info == null || info.status == AccountStatus.DISABLED || expired(info)
}
