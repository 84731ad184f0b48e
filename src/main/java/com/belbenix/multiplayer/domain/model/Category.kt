/*
 * Serializable category with an optional parent id, serialized under an explicitly fixed name
 * rather than its package.
 */
package com.belbenix.multiplayer.domain.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.belbenix.multiplayer.cfg7ff57567.domain.model.Category")
data class Category(
    val id: String,
    val name: String,
    val parentId: String?
)
