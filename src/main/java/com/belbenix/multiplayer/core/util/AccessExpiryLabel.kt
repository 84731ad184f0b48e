package com.belbenix.multiplayer.core.util

/**
 * Label of the time left on the access. Both values are epoch seconds; no expiration, or one of 0
 * or less, means the access does not expire.
 */
fun accessExpiryLabel(expirationEpochSeconds: Long?, nowSeconds: Long): String {
    if (expirationEpochSeconds == null || expirationEpochSeconds <= 0L) return "Acesso sem vencimento"
    val remaining = expirationEpochSeconds - nowSeconds
    return when {
        remaining <= 0L -> "Acesso vencido"
        remaining < 3_600L -> "Vence em ${maxOf(1L, remaining / 60)} min"
        remaining < 86_400L -> "Vence em ${remaining / 3_600} h"
        remaining < 2 * 86_400L -> "Vence em 1 dia"
        else -> "Vence em ${remaining / 86_400} dias"
    }
}
