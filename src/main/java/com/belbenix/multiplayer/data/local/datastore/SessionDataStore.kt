/*
 * Keeps sign-in session data in a Preferences DataStore named "session" and exposes it as flows.
 * Every flow maps the same data stream, so any edit made through the suspend setters makes each
 * flow emit again, with defaults filled in for keys that are absent. saveAccountInfo writes the
 * account fields in one edit, and accountInfo reads them back together as one AccountInfo.
 * clearSession removes every key at once.
 */
package com.belbenix.multiplayer.data.local.datastore

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.belbenix.multiplayer.domain.model.AccountInfo
import com.belbenix.multiplayer.domain.model.AccountStatus
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The delegate is top-level, so every SessionDataStore instance reads and writes the same store
 * for this name.
 */
private val Context.sessionDataStore: DataStore<Preferences> by preferencesDataStore(name = "session")

class SessionDataStore(
    private val context: Context,
) {
    private val rememberMeKey = booleanPreferencesKey("remember_me")
    private val accountUsernameKey = stringPreferencesKey("account_username")
    private val accountStatusKey = stringPreferencesKey("account_status")
    private val accountExpirationKey = stringPreferencesKey("account_expiration")
    private val accountTrialKey = booleanPreferencesKey("account_trial")
    private val accountMaxConnectionsKey = longPreferencesKey("account_max_connections")
    private val accountActiveConnectionsKey = longPreferencesKey("account_active_connections")
    private val lastCatalogSyncKey = longPreferencesKey("last_catalog_sync")

    val rememberMe: Flow<Boolean> = context.sessionDataStore.data
        .map { preferences -> preferences[rememberMeKey] ?: false }

    val accountInfo: Flow<AccountInfo?> = context.sessionDataStore.data
        .map { preferences ->
            val username = preferences[accountUsernameKey] ?: return@map null
            // A stored status name that AccountStatus does not contain falls back to UNKNOWN
            // instead of throwing.
            val status = preferences[accountStatusKey]?.let {
                runCatching { AccountStatus.valueOf(it) }.getOrNull()
            } ?: AccountStatus.UNKNOWN
            // The connection counts are stored as Long and narrowed with toInt when read.
            AccountInfo(
                username = username,
                status = status,
                expirationDate = preferences[accountExpirationKey],
                isTrial = preferences[accountTrialKey] ?: false,
                maxConnections = (preferences[accountMaxConnectionsKey] ?: 0L).toInt(),
                activeConnections = (preferences[accountActiveConnectionsKey] ?: 0L).toInt(),
            )
        }

    // The active profile is the stored account; null while signed out.
    val sessionFlow: Flow<SessionState> = context.sessionDataStore.data
        .map { preferences -> SessionState(activeProfileId = preferences[accountUsernameKey]) }

    // A value of 0 means no sync has been recorded.
    val lastCatalogSync: Flow<Long> = context.sessionDataStore.data
        .map { preferences -> preferences[lastCatalogSyncKey] ?: 0L }

    suspend fun setRememberMe(enabled: Boolean) {
        context.sessionDataStore.edit { preferences ->
            preferences[rememberMeKey] = enabled
        }
    }

    suspend fun saveAccountInfo(info: AccountInfo) {
        context.sessionDataStore.edit { preferences ->
            preferences[accountUsernameKey] = info.username
            preferences[accountStatusKey] = info.status.name
            // A null expiration is stored as an empty string, so it reads back as "" rather than
            // null.
            preferences[accountExpirationKey] = info.expirationDate.orEmpty()
            preferences[accountTrialKey] = info.isTrial
            preferences[accountMaxConnectionsKey] = info.maxConnections.toLong()
            preferences[accountActiveConnectionsKey] = info.activeConnections.toLong()
        }
    }

    suspend fun updateLastCatalogSync(timestamp: Long) {
        context.sessionDataStore.edit { preferences ->
            preferences[lastCatalogSyncKey] = timestamp
        }
    }

    // Clearing also resets rememberMe to false and lastCatalogSync to 0.
    suspend fun clearSession() {
        context.sessionDataStore.edit { preferences ->
            preferences.clear()
        }
    }
}

/**
 * activeProfileId holds the stored account username.
 */
data class SessionState(val activeProfileId: String?)
