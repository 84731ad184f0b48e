/*
 * Loads the panel's public config through a transport whose URL comes from PanelUrl, decodes the
 * JSON into a DTO and maps it to a PanelConfig. The result is kept in memory and a subset of its
 * fields is mirrored into SharedPreferences, so getCachedOrEmpty can show a partial config before
 * any fetch. The repository also persists the chosen DNS and copies it into ActiveServer.baseUrl,
 * and records the last dismissed global message.
 */
package com.belbenix.multiplayer.data.repository

import android.content.Context
import android.content.SharedPreferences

import com.belbenix.multiplayer.core.network.ActiveServer
import com.belbenix.multiplayer.core.network.PanelUrl
import com.belbenix.multiplayer.data.remote.PanelClientTransport
import com.belbenix.multiplayer.data.remote.dto.PanelConfigDto
import com.belbenix.multiplayer.domain.model.PanelBranding
import com.belbenix.multiplayer.domain.model.PanelConfig
import com.belbenix.multiplayer.domain.model.PanelDns
import com.belbenix.multiplayer.domain.model.PanelSupport

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

import okhttp3.OkHttpClient

/**
 * Owns panel data: fetching the public config from the *fixed* panel URL,
 * keeping the active DNS selection, and holding a cached config for instant UI.
 */
class PanelRepository(
    context: Context,
    private val okHttpClient: OkHttpClient,
    private val json: Json
) {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("panel_runtime", Context.MODE_PRIVATE)

    private val transport = PanelClientTransport { PanelUrl.decode() }

    /**
     * Volatile so a value written on the IO dispatcher is seen by getCachedOrEmpty on other
     * threads; there is no lock, so two concurrent fetches can both hit the network and the last
     * one wins.
     */
    @Volatile private var cached: PanelConfig? = null

    /** Fetches fresh public config. Always hits the network when [forceRefresh]. */
    suspend fun fetchConfig(forceRefresh: Boolean = false): PanelConfig = withContext(Dispatchers.IO) {
        // Read once into a local so the null check and the returned value are the same even if
        // another thread writes cached meanwhile.
        val local = cached
        if (!forceRefresh && local != null) return@withContext local
        // Transport and decode errors propagate to the caller, leaving both cached and the
        // preferences unchanged.
        val body = transport.publicConfig().toString()
        val dto = json.decodeFromString(PanelConfigDto.serializer(), body)
        val cfg = dto.toDomain()
        cached = cfg
        // Only these six fields are saved, so panelUrl, appBlocked, appBlockMessage and dns fall
        // back to PanelConfig's defaults when rebuilt after a restart.
        prefs.edit()
            .putString(KEY_GAMES_API, cfg.gamesApiUrl)
            .putString(KEY_WALLPAPER, cfg.branding.wallpaperUrl)
            .putString(KEY_LOGO, cfg.branding.logoUrl)
            .putString(KEY_APP_NAME, cfg.branding.appName)
            .putString(KEY_WHATSAPP, cfg.support.whatsapp)
            .putString(KEY_GLOBAL_MESSAGE, cfg.globalMessage)
            .apply()
        cfg
    }

    /** Last-known config, or one rebuilt from the saved preferences if never fetched. */
    fun getCachedOrEmpty(): PanelConfig = cached ?: PanelConfig(gamesApiUrl = prefs.getString(KEY_GAMES_API, "").orEmpty(),
        branding = PanelBranding(
            logoUrl = prefs.getString(KEY_LOGO, "").orEmpty(),
            wallpaperUrl = prefs.getString(KEY_WALLPAPER, "").orEmpty(),
            appName = prefs.getString(KEY_APP_NAME, "").orEmpty()
        ),
        support = PanelSupport(whatsapp = prefs.getString(KEY_WHATSAPP, "").orEmpty()),
        globalMessage = prefs.getString(KEY_GLOBAL_MESSAGE, "").orEmpty()
    )

    /**
     * The stored copy loses trailing slashes but ActiveServer gets the URL as passed, so "host/"
     * is saved as "host" and restoreActiveDns later applies "host".
     */
    fun saveActiveDns(url: String) {
        prefs.edit().putString(KEY_ACTIVE_DNS, url.trimEnd('/')).apply()
        ActiveServer.baseUrl = url
    }

    fun restoreActiveDns() {
        prefs.getString(KEY_ACTIVE_DNS, null)?.let {
            // A missing or blank saved value leaves ActiveServer.baseUrl as it was.
            if (it.isNotBlank()) ActiveServer.baseUrl = it
        }
    }

    fun getActiveDns(): String = prefs.getString(KEY_ACTIVE_DNS, "").orEmpty()

    val activeDns: String
        /**
         * Exposes the property to Java as activeDns() so it does not clash with getActiveDns()
         * above.
         */
        @JvmName("activeDns") get() = getActiveDns()

    fun getDismissedGlobalMessage(): String = prefs.getString(KEY_DISMISSED_GLOBAL, "").orEmpty()

    fun dismissGlobalMessage(message: String) {
        prefs.edit().putString(KEY_DISMISSED_GLOBAL, message).apply()
    }

    /**
     * Every DNS URL ends with exactly one slash: "a//" and "a" both become "a/". The app name and
     * global message are trimmed.
     */
    private fun PanelConfigDto.toDomain(): PanelConfig =
        PanelConfig(
            panelUrl = panelUrl,
            appBlocked = appBlocked,
            appBlockMessage = appBlockMessage,
            dns = dns.map { PanelDns(it.id, it.name, it.url.trimEnd('/') + "/") },
            branding = PanelBranding(
                logoUrl = branding.logoUrl,
                wallpaperUrl = branding.wallpaperUrl,
                appName = branding.appName.trim()
            ),
            support = PanelSupport(whatsapp = support.whatsapp),
            gamesApiUrl = gamesApiUrl,
            globalMessage = globalMessage.trim()
        )

    companion object {
        // These keys index the "panel_runtime" file; renaming one orphans values already saved
        // under it.
        private const val KEY_ACTIVE_DNS = "active_dns"
        private const val KEY_GAMES_API = "games_api"
        private const val KEY_WALLPAPER = "wallpaper"
        private const val KEY_LOGO = "logo"
        private const val KEY_APP_NAME = "app_name"
        private const val KEY_WHATSAPP = "whatsapp"
        private const val KEY_GLOBAL_MESSAGE = "global_message"
        private const val KEY_DISMISSED_GLOBAL = "dismissed_global_message"
    }
}
