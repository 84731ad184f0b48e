package com.belbenix.multiplayer.core.network

import android.net.Uri
import com.belbenix.multiplayer.domain.model.ContentType

/** Playback URLs of the active Xtream server: {dns}live|movie|series/user/pass/id.ext. */
object XtreamUrlBuilder {
    /** A direct source the server gave is played as it is. */
    fun resolvePlaybackUrl(
        username: String,
        password: String,
        contentId: String,
        contentType: ContentType,
        extension: String?,
        directSource: String?
    ): String {
        directSource?.takeIf { it.isNotBlank() }?.let { return it }
        val path = when (contentType) {
            ContentType.LIVE -> "live"
            ContentType.MOVIE -> "movie"
            ContentType.SERIES, ContentType.EPISODE -> "series"
        }
        val suffix = extension?.takeIf { it.isNotBlank() }?.let { ".$it" }.orEmpty()
        return ActiveServer.baseUrl.trimEnd('/') + "/$path/${Uri.encode(username)}/${Uri.encode(password)}/${Uri.encode(contentId)}$suffix"
    }
}
