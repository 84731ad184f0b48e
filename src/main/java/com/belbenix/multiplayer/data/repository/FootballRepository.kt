/*
 * Loads today's football matches on the IO dispatcher and maps the wire DTOs into domain
 * FootballMatch objects. The games URL comes from the panel config. If fetching the config fails,
 * the cached config is used, and if its URL field is blank, a built-in URL is used. Each DTO's
 * status text is then classified as finished, live or upcoming.
 */
package com.belbenix.multiplayer.data.repository

import com.belbenix.multiplayer.data.remote.api.FootballApiService
import com.belbenix.multiplayer.domain.model.FootballChannel
import com.belbenix.multiplayer.domain.model.FootballMatch
import com.belbenix.multiplayer.domain.model.MatchPlayStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class FootballRepository(
    private val api: FootballApiService,
    private val panelRepository: PanelRepository
) {
    suspend fun getTodayMatches(): List<FootballMatch> =
        withContext(Dispatchers.IO) {
            // A failed config fetch is not fatal, because the cached config still supplies a URL.
            // Errors from getMatches itself are not caught and reach the caller.
            val config = runCatching {
                panelRepository.fetchConfig()
            }.getOrElse {
                panelRepository.getCachedOrEmpty()
            }
            
            val url = config.gamesApiUrl.ifBlank { DEFAULT_GAMES_URL }
            
            api.getMatches(url).map { dto ->
                val s = dto.status.trim().uppercase()
                val hasScore = dto.placarTime1.isNotBlank() || dto.placarTime2.isNotBlank()
                
                // Branches are tested top to bottom and the first true one wins, so the finished
                // checks take precedence over every live check.
                val playStatus = when {
                    s.contains("") || s.contains("ENCERR") || s == "" || s == "FINAL" -> MatchPlayStatus.FINISHED
                    s == "INT" || s.contains("AO VIVO") || s == "LIVE" || s.contains("INTERVALO") -> MatchPlayStatus.LIVE
                    s.contains("'") || s.matches(Regex("")) -> MatchPlayStatus.LIVE
                    hasScore && !s.contains("") -> MatchPlayStatus.LIVE
                    else -> MatchPlayStatus.UPCOMING
                }

                // statusRaw keeps the untouched status text alongside the derived playStatus. A
                // blank score is shown as "-".
                FootballMatch(
                    competition = dto.competicao,
                    competitionLogoUrl = dto.imgCompeticaoUrl,
                    dateLabel = dto.dataJogo,
                    time = dto.horario,
                    team1 = dto.time1,
                    team2 = dto.time2,
                    team1LogoUrl = dto.imgTime1Url,
                    team2LogoUrl = dto.imgTime2Url,
                    score1 = dto.placarTime1.ifBlank { "-" },
                    score2 = dto.placarTime2.ifBlank { "-" },
                    statusRaw = dto.status,
                    playStatus = playStatus,
                    channels = dto.canais.map { FootballChannel(it.nome, it.imgUrl) }
                )
            }
        }

    companion object {
        private const val DEFAULT_GAMES_URL = "https://sports.example/retornojogosmx.json"
    }
}
