/*
 * Four serializable content kinds, serialized under an explicitly fixed name rather than the
 * package path.
 */
package com.belbenix.multiplayer.domain.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.belbenix.multiplayer.cfg7ff57567.domain.model.ContentType")
enum class ContentType {
    LIVE,
    MOVIE,
    SERIES,
    EPISODE
}
