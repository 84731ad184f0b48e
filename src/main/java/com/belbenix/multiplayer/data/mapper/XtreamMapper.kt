package com.belbenix.multiplayer.data.mapper

import android.util.Base64
import com.belbenix.multiplayer.data.local.room.WatchHistoryEntity
import com.belbenix.multiplayer.data.remote.dto.XtreamCategoryDto
import com.belbenix.multiplayer.data.remote.dto.XtreamEpgListingDto
import com.belbenix.multiplayer.data.remote.dto.XtreamLiveStreamDto
import com.belbenix.multiplayer.data.remote.dto.XtreamSeriesDto
import com.belbenix.multiplayer.data.remote.dto.XtreamSeriesInfoDto
import com.belbenix.multiplayer.data.remote.dto.XtreamUserInfoDto
import com.belbenix.multiplayer.data.remote.dto.XtreamVodInfoDto
import com.belbenix.multiplayer.data.remote.dto.XtreamVodStreamDto
import com.belbenix.multiplayer.domain.model.AccountInfo
import com.belbenix.multiplayer.domain.model.AccountStatus
import com.belbenix.multiplayer.domain.model.Category
import com.belbenix.multiplayer.domain.model.EpgProgram
import com.belbenix.multiplayer.domain.model.Episode
import com.belbenix.multiplayer.domain.model.LiveChannel
import com.belbenix.multiplayer.domain.model.Movie
import com.belbenix.multiplayer.domain.model.Season
import com.belbenix.multiplayer.domain.model.SeriesItem
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** Xtream DTOs to domain models. Blank texts become null; watch fields come from the local history. */
object XtreamMapper {

    fun mapAccount(username: String, info: XtreamUserInfoDto): AccountInfo =
        AccountInfo(
            username = username,
            status = when (info.status?.trim()?.lowercase()) {
                "active" -> AccountStatus.ACTIVE
                "expired" -> AccountStatus.EXPIRED
                "disabled", "banned" -> AccountStatus.DISABLED
                else -> AccountStatus.UNKNOWN
            },
            expirationDate = info.expDate.orNull(),
            isTrial = info.isTrial == "1",
            maxConnections = info.maxConnections?.toIntOrNull() ?: 0,
            activeConnections = info.activeConnections?.toIntOrNull() ?: 0
        )

    fun mapCategory(dto: XtreamCategoryDto): Category =
        Category(dto.categoryId.orEmpty(), dto.categoryName.orEmpty(), dto.parentId.orNull()?.takeUnless { it == "0" })

    fun mapLiveChannel(dto: XtreamLiveStreamDto, isFavorite: Boolean): LiveChannel =
        LiveChannel(
            id = dto.streamId.orEmpty(),
            name = dto.name.orEmpty(),
            logoUrl = dto.streamIcon.orNull(),
            categoryId = dto.categoryId.orNull(),
            epgChannelId = dto.epgChannelId.orNull(),
            streamExtension = dto.containerExtension.orNull(),
            directSource = dto.directSource.orNull(),
            isFavorite = isFavorite
        )

    /** Title and description arrive Base64-encoded; times are epoch seconds, labelled HH:mm. */
    fun mapEpg(dto: XtreamEpgListingDto, nowMs: Long): EpgProgram {
        val start = (dto.startTimestamp?.toLongOrNull() ?: 0L) * 1000
        val end = (dto.stopTimestamp?.toLongOrNull() ?: 0L) * 1000
        val format = SimpleDateFormat("HH:mm", Locale("pt", "BR"))
        return EpgProgram(
            title = decode(dto.title).orEmpty(),
            description = decode(dto.description).orNull(),
            startTimeLabel = format.format(Date(start)),
            endTimeLabel = format.format(Date(end)),
            isNow = nowMs in start until end,
            startTimeMs = start,
            endTimeMs = end
        )
    }

    fun mapMovie(dto: XtreamVodStreamDto, history: WatchHistoryEntity?, isFavorite: Boolean): Movie =
        Movie(
            id = dto.streamId.orEmpty(),
            name = dto.name.orEmpty(),
            posterUrl = dto.streamIcon.orNull(),
            rating = dto.rating.orNull(),
            containerExtension = dto.containerExtension.orNull(),
            directSource = dto.directSource.orNull(),
            watchProgressMs = history?.progressMs ?: 0L,
            watchDurationMs = history?.durationMs ?: 0L,
            isFavorite = isFavorite
        )

    /** get_vod_info over the list entry (base): the details win where the server gives them. */
    fun mapMovieDetails(dto: XtreamVodInfoDto, base: Movie): Movie {
        val info = dto.info
        return base.copy(
            name = info?.name.orNull() ?: dto.movieData?.name.orNull() ?: base.name,
            posterUrl = info?.movieImage.orNull() ?: base.posterUrl,
            backdropUrl = firstUrl(info?.backdropPath),
            year = info?.year.orNull() ?: info?.releaseDate.orNull()?.take(4),
            duration = info?.duration.orNull(),
            genre = info?.genre.orNull(),
            rating = info?.rating.orNull() ?: base.rating,
            director = info?.director.orNull(),
            cast = info?.cast.orNull(),
            plot = info?.plot.orNull(),
            containerExtension = dto.movieData?.containerExtension.orNull() ?: base.containerExtension,
            directSource = dto.movieData?.directSource.orNull() ?: base.directSource
        )
    }

    fun mapSeries(id: String, dto: XtreamSeriesDto, isFavorite: Boolean): SeriesItem =
        SeriesItem(
            id = id,
            name = dto.name.orEmpty(),
            posterUrl = dto.cover.orNull(),
            backdropUrl = firstUrl(dto.backdropPath),
            year = dto.year.orNull() ?: dto.releaseDate.orNull()?.take(4),
            genre = dto.genre.orNull(),
            rating = dto.rating.orNull(),
            cast = dto.cast.orNull(),
            plot = dto.plot.orNull(),
            isFavorite = isFavorite
        )

    /**
     * Every season listed or holding episodes, by season number, each with its episodes by
     * episode number and their progress from the history (keyed by episode id).
     */
    fun mapSeasons(seriesId: String, dto: XtreamSeriesInfoDto, history: Map<String, WatchHistoryEntity>): List<Season> {
        val names = dto.seasons.associate { it.seasonNumber to it.name.orNull() }
        val numbers = names.keys + dto.episodes.keys.mapNotNull { it.toIntOrNull() }
        return numbers.map { number ->
            val episodes = dto.episodes[number.toString()].orEmpty().map { episode ->
                val id = episode.id.orEmpty()
                Episode(
                    id = id,
                    seriesId = seriesId,
                    seasonNumber = episode.season ?: number,
                    episodeNumber = episode.episodeNum,
                    title = episode.title.orEmpty(),
                    plot = episode.info?.plot.orNull(),
                    imageUrl = episode.info?.movieImage.orNull(),
                    duration = episode.info?.duration.orNull(),
                    containerExtension = episode.containerExtension.orNull(),
                    directSource = episode.directSource.orNull(),
                    watchProgressMs = history[id]?.progressMs ?: 0L,
                    watchDurationMs = history[id]?.durationMs ?: 0L
                )
            }.sortedWith(EpisodeNumberComparator())
            Season(number, names[number], episodes)
        }.sortedWith(SeasonNumberComparator())
    }

    private fun firstUrl(element: JsonElement?): String? = when (element) {
        is JsonArray -> (element.firstOrNull() as? JsonPrimitive)?.contentOrNull.orNull()
        is JsonPrimitive -> element.contentOrNull.orNull()
        else -> null
    }

    private fun decode(value: String?): String? =
        value?.let { runCatching { String(Base64.decode(it, Base64.DEFAULT), Charsets.UTF_8) }.getOrDefault(it) }

    private fun String?.orNull(): String? = this?.takeIf { it.isNotBlank() }
}
