package com.belbenix.multiplayer.data.remote.api

import com.belbenix.multiplayer.data.remote.dto.FootballMatchDto
import retrofit2.http.GET
import retrofit2.http.Url

/** Today's matches from the games feed whose full URL the panel config gives. */
interface FootballApiService {
    @GET
    suspend fun getMatches(@Url url: String): List<FootballMatchDto>
}
