/*
 * Holds a live channel's id, name and optional logo, category, guide, stream and source details;
 * it is not a favorite unless set.
 */
package com.belbenix.multiplayer.domain.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName replaces the default class-name identifier written when this type is serialized.
 */
@Serializable
@SerialName("com.belbenix.multiplayer.cfg7ff57567.domain.model.LiveChannel")
data class LiveChannel(
    val id: String,
    val name: String,
    val logoUrl: String?,
    val categoryId: String?,
    val epgChannelId: String?,
    val streamExtension: String?,
    val directSource: String?,
    val isFavorite: Boolean = false,
)
