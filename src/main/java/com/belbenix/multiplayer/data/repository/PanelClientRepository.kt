/*
 * Manages this device's link to the panel server: a device identity and token in encrypted
 * preferences, plus the latest panel state as a JsonObject exposed through a StateFlow. Locked
 * calls typically register if needed, send an action through the transport with device metadata
 * merged in, then reload "state" and publish it through applyState. refresh merges the public
 * config at most once a minute before loading the authenticated state. A 401 or 410 reply wipes
 * the session and bumps a revision counter that observers can acknowledge. The top-level JSON
 * helpers read fields leniently and return defaults instead of throwing.
 */
package com.belbenix.multiplayer.data.repository

import android.content.Context
import android.os.Build
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.belbenix.multiplayer.R
import com.belbenix.multiplayer.core.network.PanelUrl
import com.belbenix.multiplayer.data.remote.PanelClientTransport
import com.belbenix.multiplayer.data.remote.PanelHttpException
import java.security.SecureRandom
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

/**
 * Returns the fallback when the key is missing, is not a primitive (for example an object), or is
 * JSON null.
 */
fun JsonObject.text(key: String, fallback: String = ""): String =
    (get(key) as? JsonPrimitive)?.contentOrNull ?: fallback

fun JsonObject.flag(key: String, fallback: Boolean = false): Boolean {
    val primitive = get(key) as? JsonPrimitive
    // Accepts real booleans and numeric flags: true gives true, 1 gives true, 0 gives false, and
    // "yes" or a missing key gives the fallback.
    return primitive?.booleanOrNull ?: primitive?.intOrNull?.let { it != 0 } ?: fallback
}

/**
 * show_subscription defaults to true, so payments show whenever enabled is set and
 * show_subscription is absent.
 */
fun JsonObject.paymentsVisible(): Boolean = obj("payments").flag("enabled") && obj("payments").flag("show_subscription", true)

/**
 * A missing or non-object value yields an empty object, so chained obj calls never produce null.
 */
fun JsonObject.obj(key: String): JsonObject = get(key) as? JsonObject ?: JsonObject(emptyMap())

/**
 * Non-object array entries are dropped silently, and a missing array gives an empty list.
 */
fun JsonObject.items(key: String): List<JsonObject> =
    (get(key) as? JsonArray)?.mapNotNull { it as? JsonObject }.orEmpty()

/**
 * These JvmName wrappers expose the extensions as plain functions with distinct JVM names so they
 * don't clash with the extension versions.
 */
@JvmName("textOf")
fun text(value: JsonObject, key: String, fallback: String = ""): String = value.text(key, fallback)

@JvmName("flagOf")
fun flag(value: JsonObject, key: String, fallback: Boolean = false): Boolean = value.flag(key, fallback)

@JvmName("paymentsVisibleOf")
fun paymentsVisible(value: JsonObject): Boolean = value.paymentsVisible()

@JvmName("objOf")
fun obj(value: JsonObject, key: String): JsonObject = value.obj(key)

@JvmName("itemsOf")
fun items(value: JsonObject, key: String): List<JsonObject> = value.items(key)

fun pendingInboxMessages(value: JsonObject): List<JsonObject> = value.pendingInboxMessages()

class PanelClientRepository(
    context: Context,
    private val activeDns: () -> String = { "" }
) {
    private val key = MasterKey.Builder(context)
        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
        .build()
    private val prefs = EncryptedSharedPreferences.create(
        context,
        "panel_installation",
        key,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )
    // Serializes refresh, link, login, trial, sync and the acknowledge calls so state reloads
    // don't interleave; inbox, report and the parental calls don't take it.
    private val lock = Mutex()
    private val transport = PanelClientTransport(PanelUrl::decode)
    // The cached appearance key includes the configured panel URL, so a build pointing at another
    // panel won't reuse this one's theme.
    private val appearanceKey = "home_appearance_v1:${context.getString(R.string.panel_url).trim().trimEnd(*charArrayOf())}"
    // Seeded from the cached appearance so the home theme is available before any network call;
    // this works only because prefs and appearanceKey are declared above it.
    private val mutableState = MutableStateFlow(readHomeAppearance())
    val state = mutableState.asStateFlow()
    val error = MutableStateFlow("")
    val publicError = MutableStateFlow("")
    val publicLoaded = MutableStateFlow(false)
    // An increasing revision of session invalidations, where 0 means none is pending.
    val sessionInvalidations = MutableStateFlow(0)
    // Generated once from random bytes and committed synchronously, so the same value is reused on
    // every later start.
    val deviceId: String = prefs.getString("", null) ?: randomHex(6).uppercase(Locale.ROOT).also {
        prefs.edit().putString("", it).commit()
    }
    // Sent only with the register action, together with deviceId.
    private val secret: String = prefs.getString("secret", null) ?: randomHex(32).also {
        prefs.edit().putString("secret", it).commit()
    }

    // Only "classic" or "cinema" count, after trimming and lowercasing; a null state gives false.
    private fun hasHomeAppearance(value: JsonObject?): Boolean =
        value?.obj("customization")?.obj("home_layout")?.text("theme")?.trim()?.lowercase(Locale.ROOT) in setOf("classic", "cinema")

    // Unparsable or non-object JSON yields null instead of throwing, as does a stored layout
    // without a recognized theme.
    private fun readHomeAppearance(): JsonObject? =
        runCatching { prefs.getString(appearanceKey, null)?.let { Json.parseToJsonElement(it) as? JsonObject } }
            .getOrNull()
            ?.takeIf(::hasHomeAppearance)

    // Persists only branding, home_layout and accent, skipping the write when the stored string is
    // unchanged, then publishes the state as normalized by SinglePanelContract.normalize.
    private fun applyState(value: JsonObject, authenticated: Boolean = true) {
        if (hasHomeAppearance(value)) {
            val appearance = buildJsonObject {
                value["branding"]?.let { put("branding", it) }
                put(
                    "customization",
                    buildJsonObject {
                        put("home_layout", value.obj("customization")!!.obj("home_layout")!!)
                        value.obj("customization")!!["accent"]?.let { put("accent", it) }
                    }
                )
            }.toString()
            if (prefs.getString(appearanceKey, null) != appearance) {
                prefs.edit().putString(appearanceKey, appearance).apply()
            }
        }
        mutableState.value = SinglePanelContract.normalize(value, authenticated)
    }
    var activeUsername = ""
    var signedIn = false
    // Time of the last successful public config fetch; 0 forces a refetch on the next refresh.
    private var publicCheckedAt = 0L

    @JvmName("updateSignedIn")
    fun setSignedIn(value: Boolean) { signedIn = value }

    @JvmName("updateActiveUsername")
    fun setActiveUsername(value: String) { activeUsername = value }

    private fun randomHex(bytes: Int): String = ByteArray(bytes).also(SecureRandom()::nextBytes)
        .joinToString("") { "".format(it) }

    // Resets only when the caller saw the current revision. If an observer handled 2 but the value
    // is now 3, the call with 2 leaves 3 pending.
    fun acknowledgeSessionInvalidation(revision: Int) {
        if (sessionInvalidations.value == revision) sessionInvalidations.value = 0
    }

    // Returns empty when the username or current DNS is blank, or when no profile or more than one
    // profile matches.
    fun activeAccessId(username: String = activeUsername): String {
        val serverId = activeDns().trim().trimEnd(*charArrayOf())
        if (username.isBlank() || serverId.isBlank()) return ""
        return mutableState.value?.items("profiles").orEmpty().singleOrNull {
            it.text("username") == username && it.text("dns")?.trim()?.trimEnd(*charArrayOf()) == serverId
        }?.text("").orEmpty()
    }

    // Rebuilt on every call, so each request reports the current sign-in state, user and DNS.
    private fun metadata() = mapOf(
        "device_id" to deviceId, "signed_in" to if (signedIn) "1" else "0",
        "active_username" to activeUsername, "active_access_id" to activeAccessId(),
        "active_dns" to activeDns(),
        "model" to "${Build.MANUFACTURER} ${Build.MODEL}", "app_version" to "1.45"
    )

    // In metadata() + values, keys in values win on duplicates. The stored token is attached only
    // for authenticated calls.
    private suspend fun request(
        action: String,
        values: Map<String, String> = emptyMap(),
        authenticated: Boolean = true
    ) = transport.request(
        action,
        metadata() + values,
        if (authenticated) prefs.getString("token", null) else null
    )

    // Commits synchronously so the wiped token and the awaiting flag survive a crash. It then
    // replaces the state with an unauthenticated, revoked view that has no profiles, no messages
    // and no trials.
    private fun clearInvalidSession() {
        // Drop the token and wait for a new access before registering again.
        prefs.edit()
            .remove("token")
            .putBoolean("awaiting_new_access", true)
            .commit()
        val wasRevoked = mutableState.value?.text("access_state") == "revoked"
        signedIn = false
        activeUsername = ""
        publicCheckedAt = 0
        applyState(
            (mutableState.value ?: JsonObject(emptyMap())).toMutableMap().apply {
                put("profiles", JsonArray(emptyList()))
                put("messages", JsonArray(emptyList()))
                put("blocked", JsonPrimitive(false))
                put("access_state", JsonPrimitive("revoked"))
                put("profiles_authoritative", JsonPrimitive(true))
                remove("available_trials")
            }.let(::JsonObject),
            false
        )
        error.value = ""
        // Only the transition into revoked raises the revision, so repeated invalidations don't
        // notify observers again.
        if (!wasRevoked) {
            // Bump the revision so observers notice the invalidation.
            sessionInvalidations.value += 1
        }
    }

    // Unless forced, it returns immediately when a token is already stored. A token that fails the
    // check throws before anything is written.
    private suspend fun ensureRegistered(force: Boolean = false) {
        if (!force && prefs.getString("token", "").isNullOrEmpty().not()) return
        val response = request(
            "register",
            metadata() + mapOf("device_id" to deviceId, "device_secret" to secret),
            authenticated = false
        )
        val token = response.text("token")
        if (token?.matches(Regex("")) != true) {
            throw IllegalStateException("O painel não confirmou o cadastro do aparelho. Atualize a conexão.")
        }
        prefs.edit()
            .putString("token", token)
            .putBoolean("awaiting_new_access", false)
            .commit()
    }

    // Runs in three stages: an optional public config merge, the awaiting-new-access path, and the
    // normal authenticated state load.
    suspend fun refresh(): Unit = lock.withLock {
        val now = System.currentTimeMillis()
        // Refetches when not yet loaded or after 60,000 ms. Checked at 100,000 and now 150,000
        // skips; now 160,000 fetches. A failure leaves publicCheckedAt unchanged, so the next call
        // retries.
        if (!publicLoaded.value || now - publicCheckedAt >= 60_000) try {
            val public = transport.publicConfig()
            val current = mutableState.value
            applyState(
                (current ?: JsonObject(emptyMap())).toMutableMap().apply {
                    listOf("branding", "support", "customization", "maintenance", "trials").forEach { key ->
                        if (key != "maintenance" || current == null || !current.containsKey("maintenance")) {
                            public[key]?.let { put(key, it) }
                        }
                    }
                    // A saved home_layout wins over the public one while the other customization
                    // keys still update.
                    if (hasHomeAppearance(current)) {
                        put(
                            "customization",
                            (this["customization"] as? JsonObject).orEmpty().toMutableMap().apply {
                                put("home_layout", current!!.obj("customization")!!.obj("home_layout")!!)
                            }.let(::JsonObject)
                        )
                    }
                }.let(::JsonObject),
                false
            )
            publicLoaded.value = true
            publicError.value = ""
            publicCheckedAt = System.currentTimeMillis()
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: Exception) {
            publicError.value = failure.message ?: "Falha ao carregar as configurações."
        }
        // While waiting for new access, errors are only recorded, never thrown, and the normal
        // path is skipped.
        if (prefs.getBoolean("awaiting_new_access", false)) {
            if (mutableState.value?.text("access_state") != "revoked") clearInvalidSession()
            try {
                ensureRegistered()
                applyState(request("state", metadata()))
                error.value = ""
            } catch (failure: CancellationException) {
                throw failure
            } catch (failure: Exception) {
                error.value = failure.message ?: "Atualize para consultar os acessos disponiveis."
            }
            return@withLock
        }
        try {
            ensureRegistered()
            applyState(request("state", metadata()))
            publicLoaded.value = true
            error.value = ""
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: Exception) {
            // A 401 or 410 clears the session without throwing; any other failure is recorded and
            // rethrown.
            if (failure is PanelHttpException && failure.status in setOf(401, 410)) clearInvalidSession()
            else {
                error.value = failure.message ?: "Não foi possível consultar o painel."
                throw failure
            }
        }
    }

    // Pairing is unauthenticated. The trimmed, uppercased code is exchanged for a token, which is
    // committed before the state load, so a failed load still leaves the device linked.
    suspend fun link(code: String): Unit = lock.withLock {
        require(code.trim().matches(Regex(""))) { "Use o código de acesso com 12 caracteres." }
        val response = request(
            "pair",
            mapOf("device_id" to deviceId, "access_code" to code.trim().uppercase(Locale.ROOT)),
            authenticated = false
        )
        val token = response.text("token")
        if (token?.matches(Regex("")) != true) throw IllegalStateException("O painel não confirmou o vínculo do aparelho.")
        prefs.edit()
            .putString("token", token)
            .putBoolean("awaiting_new_access", false)
            .commit()
        applyState(request("state", metadata()))
        error.value = ""
    }

    suspend fun login(serverId: String, user: String, password: String): Unit = lock.withLock {
        ensureRegistered()
        // The login reply is ignored; success is read from the state reloaded afterwards.
        request("login", mapOf("server_id" to serverId, "username" to user, "password" to password))
        applyState(request("state", metadata()))
    }

    fun trialProfile(serverId: String): JsonObject? =
        SinglePanelContract.profile(mutableState.value, serverId)

    // Reloads the state first and returns early if this server already has a trial profile, so no
    // second trial is requested.
    suspend fun trial(serverId: String): Unit = lock.withLock {
        ensureRegistered()
        applyState(request("state", metadata()))
        if (trialProfile(serverId) != null) return@withLock
        if (!SinglePanelContract.available(mutableState.value, serverId)) {
            throw IllegalStateException(
                "O painel não liberou um novo teste neste servidor. Atualize a disponibilidade ou consulte o atendimento."
            )
        }
        // On failure the state is reloaded on a best-effort basis, and a reload error is swallowed
        // so the original trial error is the one thrown.
        try {
            request("trial", mapOf("server_id" to serverId))
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: Exception) {
            // Reload the state before reporting the failed trial request.
            try {
                applyState(request("state", metadata()))
            } catch (refreshFailure: CancellationException) {
                throw refreshFailure
            } catch (ignored: Exception) {
            }
            throw failure
        }
        applyState(request("state", metadata()))
    }

    // Does nothing when signed out. It collects pending messages that have no access_id or belong
    // to the active access, and sends them as one comma-joined batch; with none, it makes no
    // request.
    suspend fun acknowledgeDelivered(): Unit = lock.withLock {
        if (!signedIn) return@withLock
        val pending = mutableState.value?.items("messages").orEmpty().filter {
            it.text("status") == "pending" &&
                (it.text("access_id").isNullOrBlank() || it.text("access_id") == activeAccessId())
        }.map { it.text("") }
        if (pending.isNotEmpty()) {
            request("delivered_batch", mapOf("message_ids" to pending.joinToString(",")))
            applyState(request("state", metadata()))
        }
    }

    // Read messages are removed locally without a reload, and this path skips applyState, so no
    // appearance is persisted.
    suspend fun acknowledge(id: String, success: Boolean): Unit = lock.withLock {
        // Read messages are dropped locally; delivered ones reload the state.
        request(if (success) "read" else "delivered", mapOf("message_id" to id))
        if (success) mutableState.value = mutableState.value?.let { value ->
            value.toMutableMap().apply {
                put("messages", JsonArray(value.items("messages").filter { it.text("") != id }))
            }.let(::JsonObject)
        }
        else applyState(request("state", metadata()))
    }

    suspend fun markRead(id: String) = acknowledge(id, true)

    // Unlike the other lookups here, this one reads the id from the "id" field.
    suspend fun priorityAction(priority: JsonObject) = acknowledge(priority.text("id"), true)

    suspend fun denialAction() = refresh()

    // Zeroing the timestamp makes the next refresh fetch the public config regardless of the
    // one-minute window.
    suspend fun refreshPublic() {
        publicCheckedAt = 0
        refresh()
    }

    // These calls neither take the lock nor register first; they use whatever token is currently
    // stored.
    suspend fun inbox() = request("inbox").items("messages")
    suspend fun report(values: Map<String, String>) = request("report", values).text("report_id")
    suspend fun changeParentalPin(pin: String, newPin: String) { request("parental_change", mapOf("pin" to pin, "new_pin" to newPin)) }
    suspend fun unlockParental(pin: String) { request("parental_unlock", mapOf("pin" to pin)) }
    suspend fun sync(): Unit = lock.withLock {
        ensureRegistered(); request("sync"); applyState(request("state", metadata()))
    }

    // Features default to on: a missing state, section or key gives true, and only an explicit
    // false or 0 disables one.
    fun feature(name: String): Boolean = state.value
        ?.obj("customization")
        ?.obj("features")
        ?.flag(name, true)
        ?: true
}
