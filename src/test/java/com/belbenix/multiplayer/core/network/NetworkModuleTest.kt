package com.belbenix.multiplayer.core.network

import android.app.Application
import com.belbenix.multiplayer.StandIns
import com.belbenix.multiplayer.data.remote.api.FootballApiService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NetworkModuleTest {
    @Test
    fun retrofitFollowsTheActiveDnsAndFeedsGoWhereTheirUrlPoints() = runBlocking {
        // Built once, as AppContainer builds them.
        val retrofit = NetworkModule.createRetrofit(NetworkModule.createOkHttpClient(false))
        val api = NetworkModule.createApiService(retrofit)
        ActiveServer.baseUrl = "http://127.0.0.1:1/"
        assertTrue(runCatching { api.authenticate("demo", "demo123") }.isFailure)
        // A DNS switch reaches the same service; restoreActiveDns sets it without its "/".
        ActiveServer.baseUrl = StandIns.xtreamUrl.trimEnd('/')
        assertEquals("demo", api.authenticate("demo", "demo123").userInfo?.username)
        val matches = retrofit.create(FootballApiService::class.java).getMatches(StandIns.gamesUrl)
        assertTrue(matches.isNotEmpty())
    }
}
