/*
 * A panel DNS entry; each field is empty when absent.
 */
package com.belbenix.multiplayer.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class PanelDnsDto(
    val id: String = "",
    val name: String = "",
    val url: String = ""
)
