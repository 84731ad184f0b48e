package com.belbenix.multiplayer.data.remote

import java.io.IOException

import retrofit2.HttpException
import retrofit2.Response

import okhttp3.ResponseBody

internal object XtreamResponseReader {

    fun readBody(response: Response<ResponseBody>): String {
        val body =
            try {
                // A missing body reads as an empty string. A non-2xx response's body is its error body.
                (if (response.isSuccessful) response.body() else response.errorBody())?.string().orEmpty()
            } catch (io: Exception) {
                throw IOException("Falha ao ler resposta do servidor.", io)
            }
        if (response.isSuccessful) return body
        val trimmed = body.trimStart()
        // Non-2xx responses with a JSON-looking body are returned, not thrown, so callers must
        // check the content.
        if (trimmed.startsWith("[") || trimmed.startsWith("{")) return body
        throw HttpException(response)
    }
}
