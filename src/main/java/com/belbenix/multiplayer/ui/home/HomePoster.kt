package com.belbenix.multiplayer.ui.home

import com.belbenix.multiplayer.domain.model.LiveChannel
import com.belbenix.multiplayer.domain.model.Movie
import com.belbenix.multiplayer.domain.model.SeriesItem

/**
 * One item of the cinema home: [kind] is "movie", "series" or "live"; any other kind opens as a
 * channel.
 */
data class HomePoster(
    val id: String,
    val kind: String,
    val title: String,
    val image: String?,
    val backdrop: String?,
)

/** A highlight the hero can show: it has a title and a picture to fill the screen with. */
fun HomePoster.isCompleteHighlight(): Boolean =
    id.isNotBlank() && title.isNotBlank() && !(backdrop ?: image).isNullOrBlank()

fun Movie.toHomePoster(): HomePoster = HomePoster(id, "movie", name, posterUrl, backdropUrl)

fun SeriesItem.toHomePoster(): HomePoster = HomePoster(id, "series", name, posterUrl, backdropUrl)

fun LiveChannel.toHomePoster(): HomePoster = HomePoster(id, "live", name, logoUrl, null)
