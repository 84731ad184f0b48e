/*
 * Groups live channels whose names differ only by quality or codec tags, such as "News HD" and
 * "News FHD", and orders them best quality first. baseName builds the grouping key, detectLabel
 * names each variant, and labelPriority ranks the labels.
 */
package com.belbenix.multiplayer.core.live

import com.belbenix.multiplayer.domain.model.LiveChannel
import kotlin.text.Regex
import kotlin.text.RegexOption

object LiveResolutionHelper {

    private val qualityRegex = Regex(
        "(?i)(\\b(?:uhd|fhd|full\\s*hd|hd|sd|4k|8k|1080p|720p|480p|360p)\\b" +
            "|[\\s_\\-]*\\(?\\s*(?<![a-z])(?:uhd|fhd|full\\s*hd|hd|sd|4k|8k|1080p|720p|480p|360p)(?![a-z])\\s*\\)?)",
        RegexOption.IGNORE_CASE
    )

    /**
     * Labels missing from this map, such as AUTO, rank 0 through orZero.
     */
    private val labelPriority = mapOf(
        "8K" to 80,
        "4K" to 70,
        "UHD" to 65,
        "FHD" to 50,
        "1080P" to 50,
        "HD" to 40,
        "720P" to 40,
        "SD" to 20,
        "480P" to 20,
        "360P" to 10
    )

    fun detectLabel(name: String): String {
        // For example, "News (Full HD)" matches " (Full HD)", which is stripped to FULLHD and
        // mapped to FHD. With no match, the label is AUTO.
        val found = qualityRegex.find(name)?.value
            ?.replace(Regex("[\\s_\\-()]+"), "")
            ?.uppercase()
            ?: return "AUTO"

        return when {
            found.contains("FULLHD") -> "FHD"
            found == "1080P" -> "FHD"
            found == "FHD" -> "FHD"
            found == "UHD" || found == "4K" -> if (found == "4K") "4K" else "UHD"
            found == "8K" -> "8K"
            found == "HD" || found == "720P" -> "HD"
            found == "SD" || found == "480P" || found == "360P" -> "SD"
            else -> found.take(6)
        }
    }

    fun baseName(name: String): String {
        return name
            .replace(qualityRegex, " ")
            .replace(Regex("(?i)\\b(?:h[. ]?26[45]|hevc|avc)\\b"), " ")
            .replace(Regex("\\s+"), " ")
            .trim()
            .lowercase()
    }

    fun variantsFor(current: LiveChannel, channels: List<LiveChannel>): List<LiveResolutionOption> {
        val base = baseName(current.name)
        // A name made only of tags gives a blank key, which would match every other tag-only
        // channel, so only the current channel is offered.
        if (base.isBlank()) return listOf(LiveResolutionOption(detectLabel(current.name), current))

        // distinctBy keeps the first channel for each id, and the stable sort keeps list order
        // among equal priorities. If nothing in channels matches, current is returned alone.
        return channels
            .filter { baseName(it.name) == base }
            .distinctBy { it.id }
            .map { LiveResolutionOption(detectLabel(it.name), it) }
            .sortedByDescending { labelPriority[it.label].orZero() }
            .ifEmpty { listOf(LiveResolutionOption(detectLabel(current.name), current)) }
    }
}

private fun Int?.orZero(): Int = this ?: 0
