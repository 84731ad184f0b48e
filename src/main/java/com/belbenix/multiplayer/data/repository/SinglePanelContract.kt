package com.belbenix.multiplayer.data.repository

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Normalizes the single-panel contract independent of the IO layer.
 * Trial availability defaults to fail-closed unless the authenticated state
 * explicitly confirms the signed-in account may use that trial.
 */
object SinglePanelContract {

    fun normalize(state: JsonObject, authenticated: Boolean = true): JsonObject {
        // A present empty array means the authenticated panel confirmed there
        // are no trials for this account.  Missing authorization data must
        // never disclose or enable a trial.
        val authConfirmed = authenticated && state["available_trials"] is JsonArray
        val available = if (authConfirmed) {
            state.items("available_trials").map { it.text("") }.toSet()
        } else emptySet()
        val blocked = state.flag("blocked") ||
            state.text("access_state") in setOf("blocked", "frozen", "archived", "revoked")

        val trials = state.items("trials").map { trial ->
            val id = trial.text("")
            val status = when {
                !authConfirmed -> "checking"
                !blocked && id.isNotBlank() && id in available -> "available"
                else -> "unavailable"
            }
            JsonObject(trial.toMutableMap().apply {
                put("status", JsonPrimitive(status))
            })
        }

        return JsonObject(state.toMutableMap().apply {
            put("trial_availability_confirmed", JsonPrimitive(authConfirmed))
            put("trials", JsonArray(trials))
            if (!authenticated) remove("available_trials")
            if (authenticated && state["profiles"] is JsonArray) {
                put("profiles_authoritative", JsonPrimitive(true))
            }
        })
    }

    fun available(state: JsonObject?, serverId: String): Boolean =
        state?.let { normalize(it) }
            ?.items("trials")
            ?.any { it.text("") == serverId && it.text("status") == "available" } == true

    fun profile(state: JsonObject?, serverId: String): JsonObject? =
        state?.items("profiles")?.firstOrNull {
            it.text("server_id") == serverId
        }
}
