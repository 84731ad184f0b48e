/*
 * Orders seasons by ascending seasonNumber using compareValues, for sorting season lists.
 */
package com.belbenix.multiplayer.data.mapper

import com.belbenix.multiplayer.domain.model.Season

internal class SeasonNumberComparator : Comparator<Season> {
    override fun compare(o1: Season, o2: Season): Int =
        compareValues(o1.seasonNumber, o2.seasonNumber)
}
