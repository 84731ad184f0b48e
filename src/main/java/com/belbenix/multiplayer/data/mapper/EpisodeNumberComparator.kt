/*
 * Orders episodes by ascending episodeNumber using compareValues, for sorting episode lists.
 */
package com.belbenix.multiplayer.data.mapper

import com.belbenix.multiplayer.domain.model.Episode

internal class EpisodeNumberComparator : Comparator<Episode> {
    override fun compare(o1: Episode, o2: Episode): Int =
        compareValues(o1.episodeNumber, o2.episodeNumber)
}
