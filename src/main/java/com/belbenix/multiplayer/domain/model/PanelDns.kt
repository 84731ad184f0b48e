/*
 * Immutable named entry whose three strings have no defaults and must all be supplied.
 */
package com.belbenix.multiplayer.domain.model

data class PanelDns(
    val id: String,
    val name: String,
    val url: String
)
