package com.belbenix.multiplayer.domain.model

/** A saved sign-in; [isActive] marks the one the current session uses. */
data class UserProfile(
    val id: String,
    val username: String,
    val isActive: Boolean
)
