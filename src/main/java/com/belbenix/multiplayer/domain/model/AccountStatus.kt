/*
 * Enum of account states; declaration order fixes each constant's ordinal.
 */
package com.belbenix.multiplayer.domain.model

enum class AccountStatus {
    ACTIVE,
    EXPIRED,
    DISABLED,
    UNKNOWN
}
