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
            val config = runCatching {
                panelRepository.fetchConfig()
            }.getOrElse {
                panelRepository.getCachedOrEmpty()
            }
            
            val url = config.gamesApiUrl.ifBlank { DEFAULT_GAMES_URL }
            
            api.getMatches(url).map { dto ->
                val s = dto.status.trim().uppercase()
                val hasScore = dto.placarTime1.isNotBlank() || dto.placarTime2.isNotBlank()
                
                val playStatus = when {
                    s.contains("") || s.contains("ENCERR") || s == "" || s == "FINAL" -> MatchPlayStatus.FINISHED
                    s == "INT" || s.contains("AO VIVO") || s == "LIVE" || s.contains("INTERVALO") -> MatchPlayStatus.LIVE
                    s.contains("'") || s.matches(Regex("")) -> MatchPlayStatus.LIVE
                    hasScore && !s.contains("") -> MatchPlayStatus.LIVE
                    else -> MatchPlayStatus.UPCOMING
                }

                FootballMatch(
                    competicao = dto.competicao,
                    imgCompeticaoUrl = dto.imgCompeticaoUrl,
                    dataJogo = dto.dataJogo,
                    horario = dto.horario,
                    time1 = dto.time1,
                    time2 = dto.time2,
                    imgTime1Url = dto.imgTime1Url,
                    imgTime2Url = dto.imgTime2Url,
                    placarTime1 = dto.placarTime1.ifBlank { "-" },
                    placarTime2 = dto.placarTime2.ifBlank { "-" },
                    status = dto.status,
                    playStatus = playStatus,
                    canais = dto.canais.map { FootballChannel(it.nome, it.imgUrl) }
                )
            }
        }

    companion object {
        private const val DEFAULT_GAMES_URL = "https://sports.example/retornojogosmx.json"
    }
}
