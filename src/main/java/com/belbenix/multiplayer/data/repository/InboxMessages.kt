/*
 * Picks the messages whose delivery type is normal, bell, priority or fullscreen, whose status is
 * pending or delivered, and whose body is not blank.
 */
package com.belbenix.multiplayer.data.repository

import kotlinx.serialization.json.JsonObject

fun JsonObject.pendingInboxMessages(): List<JsonObject> =
    items("messages").filter {
        it.text("delivery_type") in setOf("normal", "bell", "priority", "fullscreen") &&
            it.text("status") in setOf("pending", "delivered") && it.text("body").isNotBlank()
    }
