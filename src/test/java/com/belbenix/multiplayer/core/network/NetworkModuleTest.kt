/*
 * Exercises the networking that NetworkModule builds, reaching the server through
 * ActiveServer.baseUrl. The first test builds the OkHttp client, Retrofit and the API service once
 * and only then changes ActiveServer.baseUrl, which shows that later calls follow the value
 * current at call time. A feed fetched with a full URL goes to that URL instead. The second test
 * checks how XtreamResponseReader.readBody treats error responses.
 */
package com.belbenix.multiplayer.core.network

import android.app.Application
import com.belbenix.multiplayer.StandIns
import com.belbenix.multiplayer.data.remote.XtreamResponseReader
import com.belbenix.multiplayer.data.remote.api.FootballApiService
import kotlinx.coroutines.runBlocking
import okhttp3.ResponseBody
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import retrofit2.HttpException
import retrofit2.Response

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NetworkModuleTest {
    @Test
    fun retrofitFollowsTheActiveDnsAndFeedsGoWhereTheirUrlPoints() = runBlocking {
        // Built once, as AppContainer builds them.
        val retrofit = NetworkModule.createRetrofit(NetworkModule.createOkHttpClient(false))
        val api = NetworkModule.createApiService(retrofit)
        // Nothing is expected to answer on local port 1, so the call fails; the test asserts only
        // that it fails, not how.
        ActiveServer.baseUrl = "http://127.0.0.1:1/"
        assertTrue(runCatching { api.authenticate("demo", "demo123") }.isFailure)
        // A DNS switch reaches the same service; restoreActiveDns sets it without its "/".
        ActiveServer.baseUrl = StandIns.xtreamUrl.trimEnd('/')
        assertEquals("demo", api.authenticate("demo", "demo123").userInfo?.username)
        val matches = retrofit.create(FootballApiService::class.java).getMatches(StandIns.gamesUrl)
        assertTrue(matches.isNotEmpty())
    }

    @Test
    fun aRefusalWithAJsonBodyIsHandedToItsCallerAndAnyOtherFailsAsHttp() {
        val refusal = """{"user_info":{"auth":0,"status":"Expired"}}"""
        // The 403 with a JSON body comes back as its raw text, while the 404 with plain text
        // raises HttpException.
        assertEquals(refusal, XtreamResponseReader.readBody(Response.error(403, refusal.toResponseBody())))
        assertThrows(HttpException::class.java) {
            XtreamResponseReader.readBody(Response.error<ResponseBody>(404, "Not found".toResponseBody()))
        }
    }
}
