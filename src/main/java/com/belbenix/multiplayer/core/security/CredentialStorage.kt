package com.belbenix.multiplayer.core.security

import android.content.Context
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.belbenix.multiplayer.domain.model.UserProfile
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Encrypted store of the sign-in credentials:
 * - the session credentials of the account in use;
 * - the persistent credentials, restored on the next start;
 * - the saved profiles (username, password, pinned server id), one of them active.
 */
class CredentialStorage(context: Context) {
    private val key = MasterKey.Builder(context)
        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
        .build()
    private val prefs = EncryptedSharedPreferences.create(
        context,
        "credentials",
        key,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )

    private class Profile(val id: String, val username: String, val password: String, val serverId: String?)

    fun getCredentials(): Pair<String, String>? = pair(KEY_SESSION_USER, KEY_SESSION_PASS)

    fun setSessionCredentials(username: String, password: String) {
        prefs.edit().putString(KEY_SESSION_USER, username).putString(KEY_SESSION_PASS, password).apply()
    }

    fun clearSessionCredentials() {
        prefs.edit().remove(KEY_SESSION_USER).remove(KEY_SESSION_PASS).apply()
    }

    fun getPersistentCredentials(): Pair<String, String>? = pair(KEY_PERSISTENT_USER, KEY_PERSISTENT_PASS)

    /**
     * Saves the credentials restored on the next start and records them as the active profile. A
     * profile of the same username (and server, when given) is updated rather than added.
     */
    fun savePersistentCredentials(username: String, password: String, serverId: String?) {
        val profiles = readProfiles().toMutableList()
        val index = profiles.indexOfFirst {
            it.username == username && (serverId == null || it.serverId.isNullOrBlank() || it.serverId == serverId)
        }
        val id = if (index >= 0) profiles[index].id else UUID.randomUUID().toString()
        val pinned = serverId ?: profiles.getOrNull(index)?.serverId
        val profile = Profile(id, username, password, pinned)
        if (index >= 0) profiles[index] = profile else profiles.add(profile)
        prefs.edit()
            .putString(KEY_PERSISTENT_USER, username)
            .putString(KEY_PERSISTENT_PASS, password)
            .putString(KEY_ACTIVE_PROFILE, id)
            .putString(KEY_PROFILES, encode(profiles))
            .apply()
    }

    fun listProfiles(): List<UserProfile> {
        val active = if (getCredentials() != null) prefs.getString(KEY_ACTIVE_PROFILE, null) else null
        return readProfiles().map { UserProfile(it.id, it.username, it.id == active) }
    }

    fun getProfileCredentials(profileId: String): Pair<String, String>? =
        readProfiles().firstOrNull { it.id == profileId }?.let { it.username to it.password }

    fun getProfileServerId(profileId: String): String? =
        readProfiles().firstOrNull { it.id == profileId }?.serverId

    /** Deleting the active profile also ends the session it backs. */
    fun deleteProfile(profileId: String): Boolean {
        val profiles = readProfiles()
        if (profiles.none { it.id == profileId }) return false
        val editor = prefs.edit().putString(KEY_PROFILES, encode(profiles.filterNot { it.id == profileId }))
        if (prefs.getString(KEY_ACTIVE_PROFILE, null) == profileId) {
            editor.remove(KEY_ACTIVE_PROFILE)
                .remove(KEY_SESSION_USER).remove(KEY_SESSION_PASS)
                .remove(KEY_PERSISTENT_USER).remove(KEY_PERSISTENT_PASS)
        }
        editor.apply()
        return true
    }

    /** Ends the current session so another profile can sign in; saved profiles stay. */
    fun clearActiveSessionKeepProfiles() {
        prefs.edit()
            .remove(KEY_ACTIVE_PROFILE)
            .remove(KEY_SESSION_USER).remove(KEY_SESSION_PASS)
            .remove(KEY_PERSISTENT_USER).remove(KEY_PERSISTENT_PASS)
            .apply()
    }

    fun clearAll() {
        prefs.edit().clear().apply()
    }

    private fun pair(userKey: String, passKey: String): Pair<String, String>? {
        val username = prefs.getString(userKey, null) ?: return null
        val password = prefs.getString(passKey, null) ?: return null
        return username to password
    }

    private fun readProfiles(): List<Profile> =
        runCatching {
            (Json.parseToJsonElement(prefs.getString(KEY_PROFILES, null) ?: return emptyList()) as JsonArray).map {
                val item = it as JsonObject
                Profile(
                    id = item.getValue("id").jsonPrimitive.content,
                    username = item.getValue("username").jsonPrimitive.content,
                    password = item.getValue("password").jsonPrimitive.content,
                    serverId = item["server_id"]?.jsonPrimitive?.content
                )
            }
        }.getOrDefault(emptyList())

    private fun encode(profiles: List<Profile>): String =
        JsonArray(
            profiles.map {
                buildJsonObject {
                    put("id", JsonPrimitive(it.id))
                    put("username", JsonPrimitive(it.username))
                    put("password", JsonPrimitive(it.password))
                    it.serverId?.let { serverId -> put("server_id", JsonPrimitive(serverId)) }
                }
            }
        ).toString()

    private companion object {
        const val KEY_SESSION_USER = "session_username"
        const val KEY_SESSION_PASS = "session_password"
        const val KEY_PERSISTENT_USER = "persistent_username"
        const val KEY_PERSISTENT_PASS = "persistent_password"
        const val KEY_ACTIVE_PROFILE = "active_profile"
        const val KEY_PROFILES = "profiles"
    }
}
