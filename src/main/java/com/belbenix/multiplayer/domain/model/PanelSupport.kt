/*
 * Holds one string, empty by default, so PanelSupport() needs no arguments.
 */
package com.belbenix.multiplayer.domain.model

data class PanelSupport(
    val whatsapp: String = ""
)
