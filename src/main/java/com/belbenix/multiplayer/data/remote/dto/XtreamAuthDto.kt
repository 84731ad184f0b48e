package com.belbenix.multiplayer.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** `player_api.php` without an action: the account's user_info (server_info is not read). */
@Serializable
data class XtreamAuthDto(
    @SerialName("user_info") val userInfo: XtreamUserInfoDto? = null
)

/** Xtream sends numbers and flags as strings or numbers alike; the lenient reader takes both as text. */
@Serializable
data class XtreamUserInfoDto(
    val username: String? = null,
    val auth: String? = null,
    val status: String? = null,
    @SerialName("exp_date") val expDate: String? = null,
    @SerialName("is_trial") val isTrial: String? = null,
    @SerialName("max_connections") val maxConnections: String? = null,
    @SerialName("active_cons") val activeConnections: String? = null
)

/** The server accepted the credentials (auth 1). */
fun XtreamUserInfoDto.isAuthenticated(): Boolean = auth == "1" || auth.equals("true", ignoreCase = true)
