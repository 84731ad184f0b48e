/*
 * Wraps the Xtream player API behind one Retrofit GET endpoint. Each public method builds a query
 * from the account's username and password plus an action and an optional id, and passes it to
 * call(). call() sends the request and gets the body text from XtreamResponseReader. It then
 * decodes that text into the method's return type with a lenient Json. When decoding fails, a
 * non-2xx response is rethrown as HttpException and a 2xx response rethrows the
 * SerializationException.
 */
package com.belbenix.multiplayer.data.remote.api

import com.belbenix.multiplayer.data.remote.XtreamResponseReader
import com.belbenix.multiplayer.data.remote.dto.XtreamAuthDto
import com.belbenix.multiplayer.data.remote.dto.XtreamCategoryDto
import com.belbenix.multiplayer.data.remote.dto.XtreamEpgDto
import com.belbenix.multiplayer.data.remote.dto.XtreamLiveStreamDto
import com.belbenix.multiplayer.data.remote.dto.XtreamSeriesDto
import com.belbenix.multiplayer.data.remote.dto.XtreamSeriesInfoDto
import com.belbenix.multiplayer.data.remote.dto.XtreamVodInfoDto
import com.belbenix.multiplayer.data.remote.dto.XtreamVodStreamDto
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import okhttp3.ResponseBody
import retrofit2.HttpException
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.http.GET
import retrofit2.http.QueryMap

/**
 * Xtream Codes player API of the active DNS. Every call is `player_api.php` with the account's
 * credentials; bodies are read through XtreamResponseReader and decoded here.
 */
class XtreamApiService(retrofit: Retrofit) {

    /**
     * Returns the raw Response instead of a decoded type, so call() can see the status code and
     * body itself.
     */
    internal interface Endpoints {
        /**
         * A relative path, resolved against the Retrofit instance's base URL.
         */
        @GET("player_api.php")
        suspend fun playerApi(@QueryMap query: Map<String, String>): Response<ResponseBody>
    }

    /**
     * The proxy is created once for each service instance and reused by every call.
     */
    private val endpoints = retrofit.create(Endpoints::class.java)

    /**
     * Shared by every decode in call(), so all responses follow the same relaxed rules.
     */
    private val json = Json {
        // The DTOs declare only the fields the app reads, so extra keys are skipped.
        ignoreUnknownKeys = true
        // Lets string fields accept unquoted values such as numbers, which Xtream sends
        // interchangeably.
        isLenient = true
        // An explicit null for a non-null field with a default takes the default, for example
        // episode_num becoming 0.
        coerceInputValues = true
    }

    /**
     * Reified so decodeFromString finds T's serializer, which is inferred from each caller's
     * return type. The insertion-ordered map sends username and password first, then params in the
     * order given. For example, getShortEpg sends username, password, action=get_short_epg and
     * stream_id.
     */
    private suspend inline fun <reified T> call(username: String, password: String, vararg params: Pair<String, String?>): T {
        val query = linkedMapOf("username" to username, "password" to password)
        // Null values are dropped instead of sent as empty, and a repeated key keeps the last
        // value.
        params.forEach { (key, value) -> if (value != null) query[key] = value }
        val response = endpoints.playerApi(query)
        // The body is read before any status check, so a refusal's body can still decode into T.
        val body = XtreamResponseReader.readBody(response)
        // A refusal (403 with user_info, 404...) that doesn't fit the expected shape fails as HTTP.
        return try {
            json.decodeFromString(body)
        } catch (e: SerializationException) {
            // On a 2xx response the decoding error itself propagates, which keeps a malformed
            // payload apart from a server refusal.
            if (response.isSuccessful) throw e else throw HttpException(response)
        }
    }

    /**
     * Sends no action; the bare call returns the account's user_info.
     */
    suspend fun authenticate(username: String, password: String): XtreamAuthDto = call(username, password)

    suspend fun getLiveCategories(username: String, password: String): List<XtreamCategoryDto> =
        call(username, password, "action" to "get_live_categories")

    suspend fun getLiveStreams(username: String, password: String): List<XtreamLiveStreamDto> =
        call(username, password, "action" to "get_live_streams")

    /**
     * The only call that takes a live stream id; the other per-item calls use vod_id or series_id.
     */
    suspend fun getShortEpg(username: String, password: String, streamId: String): XtreamEpgDto =
        call(username, password, "action" to "get_short_epg", "stream_id" to streamId)

    suspend fun getVodCategories(username: String, password: String): List<XtreamCategoryDto> =
        call(username, password, "action" to "get_vod_categories")

    suspend fun getVodStreams(username: String, password: String): List<XtreamVodStreamDto> =
        call(username, password, "action" to "get_vod_streams")

    suspend fun getVodInfo(username: String, password: String, vodId: String): XtreamVodInfoDto =
        call(username, password, "action" to "get_vod_info", "vod_id" to vodId)

    suspend fun getSeriesCategories(username: String, password: String): List<XtreamCategoryDto> =
        call(username, password, "action" to "get_series_categories")

    suspend fun getSeries(username: String, password: String): List<XtreamSeriesDto> =
        call(username, password, "action" to "get_series")

    suspend fun getSeriesInfo(username: String, password: String, seriesId: String): XtreamSeriesInfoDto =
        call(username, password, "action" to "get_series_info", "series_id" to seriesId)
}
