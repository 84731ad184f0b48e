/*
 * Keeps player preferences in a Preferences DataStore and maps its keys to a PlayerSettings value.
 * Reads go through the settings flow, which fills missing keys with defaults; current takes one
 * snapshot of it. Writes go through update, which transforms the latest snapshot under a mutex and
 * then rewrites every key.
 */
package com.belbenix.multiplayer.data.local.datastore

import android.content.Context

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

import com.belbenix.multiplayer.domain.model.AspectMode

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The delegate gives one DataStore for this file name, reached here only through the application
 * context.
 */
private val Context.playerSettingsStore by preferencesDataStore(name = "player_settings")

class PlayerSettingsStore(context: Context) {
    private val appContext = context.applicationContext

    private val autoResumeKey = booleanPreferencesKey("auto_resume")
    private val autoplayKey = booleanPreferencesKey("autoplay_next")
    private val aspectKey = stringPreferencesKey("default_aspect")
    private val hardwareKey = booleanPreferencesKey("hardware_accel")
    private val markersKey = booleanPreferencesKey("show_watched_markers")
    private val timeoutKey = intPreferencesKey("controls_timeout_sec")

    // Each emission rebuilds the whole value from the stored keys, using the same defaults as the
    // data class for absent ones.
    val settings: Flow<PlayerSettings> = appContext.playerSettingsStore.data.map { prefs ->
        PlayerSettings(
            autoResume = prefs[autoResumeKey] ?: false,
            autoplayNextEpisode = prefs[autoplayKey] ?: true,
            // Unknown or missing aspect names fall back to FIT
            defaultAspect = prefs[aspectKey]?.let { value -> runCatching { AspectMode.valueOf(value) }.getOrNull() }
                ?: AspectMode.FIT,
            hardwareAcceleration = prefs[hardwareKey] ?: true,
            showWatchedMarkers = prefs[markersKey] ?: true,
            controlsTimeoutSec = prefs[timeoutKey] ?: 10
        )
    }

    // Suspends until the flow's first emission and returns it, without further collecting.
    suspend fun current(): PlayerSettings = settings.first()

    // One update at a time, so each reads the snapshot the one before it wrote.
    private val updateLock = Mutex()

    suspend fun update(transform: (PlayerSettings) -> PlayerSettings): Unit = updateLock.withLock {
        val next = transform(current())
        // All six keys are written even if one changed, so afterwards every key is present in the
        // file.
        appContext.playerSettingsStore.edit { prefs ->
            prefs[autoResumeKey] = next.autoResume
            prefs[autoplayKey] = next.autoplayNextEpisode
            // Stored by enum name; a name that no longer matches a constant reads back as FIT.
            prefs[aspectKey] = next.defaultAspect.name
            prefs[hardwareKey] = next.hardwareAcceleration
            prefs[markersKey] = next.showWatchedMarkers
            prefs[timeoutKey] = next.controlsTimeoutSec
        }
    }
}
