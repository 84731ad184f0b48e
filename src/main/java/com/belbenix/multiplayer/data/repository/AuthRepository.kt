/*
 * Manages the signed-in account against the Xtream API service, combining panel configuration,
 * panel client state and stored credentials. login tries each configured DNS in turn,
 * authenticates, stores credentials and account info, and then bumps sessionRevision.
 * refreshAccess re-validates under a mutex by trying panel-listed profiles and the stored session.
 * restoreSession runs first on startup and hands off to refreshAccess. Every flow captures
 * sessionRevision before suspending and abandons its result if a login or logout changed it
 * meanwhile, while accessProblem carries the user-facing message that marks access as unconfirmed.
 */
package com.belbenix.multiplayer.data.repository

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.belbenix.multiplayer.core.security.AccessValidity
import com.belbenix.multiplayer.core.security.AdultContentGuard
import com.belbenix.multiplayer.core.security.CredentialStorage
import com.belbenix.multiplayer.core.util.AppError
import com.belbenix.multiplayer.data.local.datastore.SessionDataStore
import com.belbenix.multiplayer.data.local.room.CatalogCacheDao
import com.belbenix.multiplayer.data.mapper.XtreamMapper
import com.belbenix.multiplayer.data.remote.api.XtreamApiService
import com.belbenix.multiplayer.data.remote.dto.isAuthenticated
import com.belbenix.multiplayer.domain.model.AccountInfo
import com.belbenix.multiplayer.domain.model.AccountStatus
import com.belbenix.multiplayer.domain.model.UserProfile
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.security.MessageDigest
import kotlin.coroutines.cancellation.CancellationException

/**
 * The last three dependencies are optional. When one is null, the steps that use it are skipped
 * through safe calls, except that login fails outright without panelRepository.
 */
class AuthRepository(
    private val context: Context,
    private val api: XtreamApiService,
    private val sessionDataStore: SessionDataStore,
    private val credentialStorage: CredentialStorage,
    private val catalogCacheDao: CatalogCacheDao? = null,
    private val panelRepository: PanelRepository? = null,
    private val panelClient: PanelClientRepository? = null
) {
    /**
     * Kept in memory only. It is set by a successful login or refresh, cleared by logout, and
     * returned by refreshAccess when access cannot be confirmed.
     */
    private var activeAccount: AccountInfo? = null
    /**
     * Only a successful login and logout increment it, so a captured value that no longer matches
     * means the session was replaced while work was suspended.
     */
    private var sessionRevision = 0
    /**
     * A null value means no known problem. Any message makes accessDenied return true.
     */
    val accessProblem = MutableStateFlow<String?>(null)
    /**
     * Serializes refreshAccess calls only. login and logout do not take it, which is why the
     * revision checks are still needed.
     */
    private val refreshLock = Mutex()

    fun accessDenied() = accessProblem.value != null || panelClient?.state?.value?.flag("blocked") == true || AccessValidity.denied(activeAccount)

    /**
     * Returns null when there are no credentials, when access was revoked or the session was
     * superseded, and returns activeAccount when blocked or when no candidate is accepted. It
     * returns the new account only on success.
     */
    suspend fun refreshAccess(): AccountInfo? {
        return refreshLock.withLock {
            val session = credentialStorage.getCredentials() ?: return null
            val revision = sessionRevision
            // A failed panel refresh is ignored, and the last known panel state is used instead.
            runCatching { panelClient?.refresh() }
            val state = panelClient?.state?.value
            val accessState = state?.text("access_state")
            // A revoked state, or an authoritative panel listing no profiles, signs the user out.
            // A blocked state is left out of the second case so that it reaches the block message
            // below instead.
            if (
                accessState == "revoked" ||
                (state != null &&
                    state.flag("profiles_authoritative") &&
                    state.items("profiles").isEmpty() &&
                    !state.flag("blocked"))
            ) {
                logout()
                return null
            }
            // The panel refresh suspended, so a login or logout may have replaced the session in
            // the meantime.
            if (revision != sessionRevision) return null
            // A blocked account keeps its session and only gets a message, falling back to the
            // fixed text when the panel's message is blank.
            if (state?.flag("blocked") == true || accessState in listOf("blocked", "frozen", "archived")) {
                accessProblem.value = state?.text("message")?.takeIf(String::isNotBlank)
                    ?: "Acesso bloqueado pelo administrador. Fale com o suporte."
                return activeAccount
            }
            // Captured before the loop so that the finally block can restore it.
            val dns = panelRepository?.activeDns.orEmpty()
            // Each candidate is [username, password, dns, server_id]
            val profileCandidates = state?.items("profiles")
                .orEmpty()
                .filter { it.flag("enabled", true) && it.text("password").isNotBlank() }
                .sortedByDescending { it.text("username") == session.first && it.text("dns") == dns }
                .map { listOf(it.text("username"), it.text("password"), it.text("dns"), it.text("server_id")) }
                .toMutableList()
            // When the panel is not authoritative, the stored session is tried first with the
            // current DNS and no server id, unless a profile already has the same username and
            // password.
            if (state?.flag("profiles_authoritative") != true) {
                if (profileCandidates.none { it[0] == session.first && it[1] == session.second }) {
                    profileCandidates.add(0, listOf(session.first, session.second, dns, ""))
                }
            }
            // First account that authenticated but was denied; kept when no candidate is accepted
            var lastReject: AccountInfo? = null
            var switched = false
            try {
                for (entry in profileCandidates) {
                    try {
                        // A blank DNS leaves the currently active one in place.
                        if (entry[2].isNotBlank()) panelRepository?.saveActiveDns(entry[2])
                        val dto = api.authenticate(entry[0], entry[1])
                        // A missing userInfo skips the candidate without recording it as a
                        // rejection.
                        val info = dto.userInfo ?: continue
                        // Re-checked after the network call, because login or logout may have run
                        // while it was suspended.
                        if (revision != sessionRevision) return null
                        if (panelClient?.state?.value?.text("access_state") == "revoked") return null
                        val mapped = XtreamMapper.mapAccount(entry[0], info)
                        if (!info.isAuthenticated() || AccessValidity.denied(mapped)) {
                            if (lastReject == null) lastReject = mapped
                            continue
                        }
                        if (!(entry[0] == session.first && entry[1] == session.second && dns.trimEnd('/') == entry[2].trimEnd('/'))) {
                            catalogCacheDao?.clearAll()
                            AdultContentGuard.reset()
                        }
                        credentialStorage.setSessionCredentials(entry[0], entry[1])
                        // Persistent credentials are rewritten only if some already exist, so a
                        // session-only login stays non-persistent. A blank server id is stored as
                        // null.
                        if (credentialStorage.getPersistentCredentials() != null) {
                            credentialStorage.savePersistentCredentials(entry[0], entry[1], entry[3].takeIf(String::isNotBlank))
                        }
                        activeAccount = mapped
                        sessionDataStore.saveAccountInfo(mapped)
                        switched = true
                        accessProblem.value = null
                        return mapped
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        // Try the next candidate
                    }
                }
                if (revision != sessionRevision) return null
                lastReject?.let {
                    activeAccount = it
                    sessionDataStore.saveAccountInfo(it)
                }
                // Prefers the rejected account's expiry over the previously active account when
                // choosing between the two messages.
                accessProblem.value = if (AccessValidity.expired(lastReject ?: activeAccount)) {
                    "Acesso vencido. Fale com o suporte para renovar."
                } else {
                    "Não foi possível verificar seu acesso. Tente novamente."
                }
                return activeAccount
            } finally {
                // Put back the previously active DNS unless a candidate was accepted
                if (!switched && dns.isNotBlank()) panelRepository?.saveActiveDns(dns)
            }
        }
    }

    /**
     * Every failure is an IllegalStateException whose message is meant for the user. Connectivity,
     * panel config, app block and DNS availability are checked before any DNS is tried.
     */
    suspend fun login(username: String, password: String, remember: Boolean, serverId: String? = null): AccountInfo {
        if (!isOnline()) error(AppError.NoInternet.userMessage)
        val config = panelRepository?.fetchConfig(true) ?: error("Painel de configuração indisponível.")
        if (config.appBlocked) error(config.appBlockMessage.ifBlank { "Aplicativo bloqueado." })
        if (config.dns.isEmpty()) error("Nenhuma DNS ativa no painel.")

        val previousSession = credentialStorage.getCredentials()
        val preferredDns = panelRepository?.activeDns.orEmpty()
        // A given serverId narrows the list to that DNS, and otherwise the currently active DNS
        // URL is tried first.
        val loginDns = config.dns
            .filter { serverId == null || it.id == serverId }
            .sortedByDescending { it.url == preferredDns }
        val revision = sessionRevision
        var lastError: Throwable? = null
        for (dns in loginDns) {
            if (revision != sessionRevision) error("Acesso encerrado. Entre novamente.")
            try {
                panelClient?.login(dns.id, username.trim(), password)
                // Uses the DNS of the panel profile carrying this server id when one exists,
                // otherwise the configured URL.
                val profileDns = panelClient?.state?.value?.items("profiles")?.firstOrNull { it.text("server_id") == dns.id }?.text("dns")?.takeIf(String::isNotBlank)
                    ?: dns.url
                panelRepository?.saveActiveDns(profileDns)
                val response = api.authenticate(username.trim(), password)
                if (revision != sessionRevision) error("Acesso encerrado. Entre novamente.")
                if (panelClient?.state?.value?.text("access_state") == "revoked") error("Acesso encerrado. Entre novamente.")
                val authInfo = response.userInfo ?: error(AppError.InvalidResponse.userMessage)
                if (!authInfo.isAuthenticated()) error(AppError.InvalidCredentials.userMessage)
                val info = XtreamMapper.mapAccount(username.trim(), authInfo)
                // Expiry is checked by dates through AccessValidity and again through the mapped
                // status.
                if (AccessValidity.expired(info)) error(AppError.AccountExpired.userMessage)
                when (info.status) {
                    AccountStatus.EXPIRED -> error(AppError.AccountExpired.userMessage)
                    AccountStatus.DISABLED -> error(AppError.AccountDisabled.userMessage)
                    AccountStatus.ACTIVE, AccountStatus.UNKNOWN -> Unit
                }
                // Cached catalog and adult-content unlock belong to the previous account or DNS
                if (previousSession != (username.trim() to password) || preferredDns.trimEnd('/') != profileDns.trimEnd('/')) {
                    catalogCacheDao?.clearAll()
                    AdultContentGuard.reset()
                }
                sessionDataStore.setRememberMe(remember)
                sessionDataStore.saveAccountInfo(info)
                credentialStorage.setSessionCredentials(username.trim(), password)
                credentialStorage.savePersistentCredentials(username.trim(), password, dns.id)
                // A refresh still checking the previous session must not sign it in again.
                sessionRevision += 1
                activeAccount = info
                accessProblem.value = null
                return info
            } catch (e: Exception) {
                // If the session changed during this attempt, the error is rethrown rather than
                // trying the next DNS.
                if (e is CancellationException || revision != sessionRevision) throw e
                lastError = e
            }
        }
        // All attempts failed, so the DNS that was active before login is restored.
        if (preferredDns.isNotBlank()) panelRepository?.saveActiveDns(preferredDns)
        // If the serverId matched no DNS, the loop never ran and this generic error is thrown.
        throw lastError ?: IllegalStateException("Não foi possível conectar em nenhuma DNS do painel.")
    }

    suspend fun restoreSession(): AccountInfo? {
        panelRepository?.restoreActiveDns()
        // Persistent credentials take precedence over session-only ones.
        val session = credentialStorage.getPersistentCredentials() ?: credentialStorage.getCredentials() ?: return null
        // A failed config fetch is ignored and restoration continues with the stored data. The
        // returns inside exit restoreSession itself, because runCatching and let are inline.
        runCatching {
            panelRepository?.fetchConfig(true)?.let { panelConfig ->
                if (panelConfig.appBlocked) {
                    logout()
                    return null
                }
                val activeDns = panelRepository?.activeDns.orEmpty()
                // Matches ignoring case and trailing slashes. A DNS removed from the panel ends
                // the session.
                val stillExists = panelConfig.dns.any { stored -> stored.url.trimEnd('/').equals(activeDns.trimEnd('/'), ignoreCase = true) }
                if (!stillExists) {
                    credentialStorage.clearSessionCredentials()
                    sessionDataStore.clearSession()
                    return null
                }
            }
        }
        credentialStorage.setSessionCredentials(session.first, session.second)
        return try {
            // A blocked or expired result leaves accessProblem set, so null is returned even
            // though activeAccount is filled in.
            refreshAccess().takeIf { accessProblem.value == null }
        } catch (e: Exception) {
            // Fall back to the stored account when the access check fails
            activeAccount = sessionDataStore.accountInfo.first()
            accessProblem.value = if (AccessValidity.expired(activeAccount)) {
                "Acesso vencido. Fale com o suporte para renovar."
            } else {
                "Não foi possível verificar seu acesso. Tente novamente."
            }
            null
        }
    }

    suspend fun hasActiveSession(): Boolean = sessionDataStore.accountInfo.first() != null && credentialStorage.getCredentials() != null
    // Per-account key: SHA-256 hex of "username:dns"
    private suspend fun lastChannelKey(): String {
        // Without credentials the username part is empty, giving ":dns".
        val raw = (credentialStorage.getCredentials()?.first.orEmpty() + ":" + panelRepository?.activeDns.orEmpty())
        val digest = MessageDigest.getInstance("SHA-256").digest(raw.toByteArray(Charsets.UTF_8))
        // Each byte becomes two lowercase hex digits, so the key is always 64 characters long.
        return digest.joinToString("") { "%02x".format(it) }
    }
    suspend fun getLastLiveChannel(): String? = context.getSharedPreferences("last_channel", Context.MODE_PRIVATE).getString(lastChannelKey(), null)
    suspend fun saveLastLiveCategory(id: String) {
        // The "category:" prefix keeps category entries apart from channel entries in the same
        // preferences file.
        context.getSharedPreferences("last_channel", Context.MODE_PRIVATE).edit().putString("category:" + lastChannelKey(), id).apply()
    }
    suspend fun getLastLiveCategory(): String? = context.getSharedPreferences("last_channel", Context.MODE_PRIVATE).getString("category:" + lastChannelKey(), null)
    suspend fun saveLastLiveChannel(id: String) { context.getSharedPreferences("last_channel", Context.MODE_PRIVATE).edit().putString(lastChannelKey(), id).apply() }
    /**
     * Credentials are withheld while access is denied for any reason accessDenied checks.
     */
    suspend fun getStoredCredentials(): Pair<String, String>? = if (accessDenied()) null else credentialStorage.getCredentials()

    /**
     * When the panel is authoritative, a stored profile is kept only if an enabled panel profile
     * with a password has the same username. If the stored profile has a pinned server id, that
     * panel profile must also carry the same id.
     */
    fun listProfiles(): List<UserProfile> {
        val state = panelClient?.state?.value ?: return credentialStorage.listProfiles()
        if (!state.flag("profiles_authoritative")) return credentialStorage.listProfiles()
        val allowed = state.items("profiles").filter { it.flag("enabled", true) && it.text("password").isNotBlank() }
        return credentialStorage.listProfiles().filter { profile ->
            val pinned = credentialStorage.getProfileServerId(profile.id)
            allowed.any { it.text("username") == profile.username && (pinned.isNullOrBlank() || it.text("server_id") == pinned) }
        }
    }

    suspend fun switchProfile(profileId: String): AccountInfo {
        val (username, password) = credentialStorage.getProfileCredentials(profileId) ?: error("Perfil não encontrado.")
        val serverId = credentialStorage.getProfileServerId(profileId)
        // Logs in with remember on and the profile's pinned server, then clears the catalog cache
        // once login succeeds.
        return login(username, password, true, serverId).also { catalogCacheDao?.clearAll() }
    }

    suspend fun deleteProfile(profileId: String): Boolean {
        val deleted = credentialStorage.deleteProfile(profileId)
        // Session data is cleared only if the deletion left no current credentials.
        if (deleted && credentialStorage.getCredentials() == null) {
            sessionDataStore.clearSession()
            catalogCacheDao?.clearAll()
        }
        return deleted
    }

    /**
     * Clears the active session and cache but keeps saved profiles, so another account can be
     * added.
     */
    suspend fun startNewProfileLogin() { credentialStorage.clearActiveSessionKeepProfiles(); sessionDataStore.clearSession(); catalogCacheDao?.clearAll() }

    /**
     * Bumping the revision first makes any suspended refresh or login discard its result.
     */
    suspend fun logout() { sessionRevision += 1; activeAccount = null; accessProblem.value = null; credentialStorage.clearAll(); sessionDataStore.clearSession(); catalogCacheDao?.clearAll() }

    fun observeAccountInfo(): Flow<AccountInfo?> = sessionDataStore.accountInfo

    /**
     * Checks only that the active network reports internet capability, not that it has been
     * validated.
     */
    private fun isOnline(): Boolean {
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivity.activeNetwork ?: return false
        val capabilities = connectivity.getNetworkCapabilities(network) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }
}
