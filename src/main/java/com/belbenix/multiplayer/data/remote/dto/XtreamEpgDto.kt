package com.belbenix.multiplayer.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** get_short_epg: the next listings of one channel. */
@Serializable
data class XtreamEpgDto(
    @SerialName("epg_listings") val listings: List<XtreamEpgListingDto> = emptyList()
)

/** Title and description come Base64-encoded; times are epoch seconds. */
@Serializable
data class XtreamEpgListingDto(
    val title: String? = null,
    val description: String? = null,
    @SerialName("start_timestamp") val startTimestamp: String? = null,
    @SerialName("stop_timestamp") val stopTimestamp: String? = null
)
