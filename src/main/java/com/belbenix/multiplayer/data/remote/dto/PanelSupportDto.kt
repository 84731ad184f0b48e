/*
 * Panel support contact; whatsapp is empty when absent.
 */
package com.belbenix.multiplayer.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class PanelSupportDto(
    val whatsapp: String = ""
)
