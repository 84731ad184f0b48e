/*
 * Talks to the panel over HTTP on the IO dispatcher. It sends JSON POST actions to the client
 * endpoint and fetches the public configuration. The base URL is read fresh from the lambda on
 * every call, so a changed setting applies at once. A reply is accepted only if it is 2xx and its
 * JSON has ok set to true. Any other reply throws PanelHttpException with the HTTP status, so
 * callers get either a parsed JsonObject or an exception.
 */
package com.belbenix.multiplayer.data.remote

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal class PanelClientTransport(
    private val baseUrl: () -> String,
) {
    /**
     * The call timeout caps the whole exchange at 80 seconds. Redirects are not followed, so a 3xx
     * reply fails the 2xx check below and throws instead of being chased.
     */
    private val http =
        OkHttpClient
            .Builder()
            .connectTimeout(12, TimeUnit.SECONDS)
            .readTimeout(70, TimeUnit.SECONDS)
            .callTimeout(80, TimeUnit.SECONDS)
            .retryOnConnectionFailure(false)
            .followRedirects(false)
            .build()

    suspend fun request(
        action: String,
        values: Map<String, String>,
        token: String?,
    ): JsonObject =
        withContext(Dispatchers.IO) {
            val base = baseUrl().trim().trimEnd('/')
            val payload =
                buildJsonObject {
                    put(PANEL_JSON_ACTION, action)
                    // Every value is sent as a JSON string. Entries are added after the action
                    // field, so a values key named action replaces it.
                    values.forEach { (key, value) -> put(key, value) }
                }
            val request =
                Request
                    .Builder()
                    .url("$base$PANEL_PATH")
                    .post(payload.toString().toRequestBody(JSON))
                    .header("Accept", "application/json")
                    .apply {
                        // A null or blank token sends no Authorization header at all.
                        if (!token.isNullOrBlank()) header("Authorization", "Bearer $token")
                    }
                    .build()
            http.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                // A body that is not valid JSON, or is not an object, becomes null here instead of
                // throwing. It then fails the check below.
                val json = runCatching { Json.parseToJsonElement(body).jsonObject }.getOrNull()
                // The server's own non-blank message is preferred. Otherwise a fixed message
                // carries the status, e.g. 503.
                if (!response.isSuccessful || (json?.get("ok") as? JsonPrimitive)?.booleanOrNull != true) {
                    throw PanelHttpException(
                        status = response.code,
                        message = (json?.get("message") as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }
                            ?: "Painel indisponível (${response.code}). Verifique a conexão.",
                    )
                }
                // The assertion cannot fail here, because passing the check required a parsed
                // object.
                json!!
            }
        }

    suspend fun publicConfig(): JsonObject =
        withContext(Dispatchers.IO) {
            val base = baseUrl().trim().trimEnd('/')
            val request =
                Request
                    .Builder()
                    .url("$base/api/config.php")
                    .header("Accept", "application/json")
                    .header("Cache-Control", "no-cache")
                    .get()
                    .build()
            http.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                val json = runCatching { Json.parseToJsonElement(body) as? JsonObject }.getOrNull()
                // Config replies must also carry a branding object and a dns array. The server's
                // message is ignored and fixed text is used.
                if (!response.isSuccessful || (json?.get("ok") as? JsonPrimitive)?.booleanOrNull != true ||
                    json?.get("branding") !is JsonObject || json?.get("dns") !is JsonArray
                ) {
                    throw PanelHttpException(
                        status = response.code,
                        message = "Não foi possível atualizar as configurações do painel (${response.code}).",
                    )
                }
                json!!
            }
        }

    private companion object {
        const val PANEL_PATH = "/api/client.php"
        const val PANEL_JSON_ACTION = "action"
        val JSON = "application/json".toMediaType()
    }
}
