/*
 * Chooses one message to pop up automatically: a report notice (report_status analysis or closed)
 * with a priority or fullscreen type, pending or delivered status and a non-blank body wins first;
 * otherwise other such messages are offered only once 600,000 ms (ten minutes) have passed since
 * the last one shown.
 */
package com.belbenix.multiplayer.data.repository

import kotlinx.serialization.json.JsonObject

fun automaticNotice(messages: List<JsonObject>, now: Long, lastShown: Long): JsonObject? =
    messages.firstOrNull {
        it.text("report_status") in setOf("analysis", "closed") &&
            it.text("delivery_type") in setOf("priority", "fullscreen") &&
            it.text("status") in setOf("pending", "delivered") && it.text("body").isNotBlank()
    }
        ?: if (lastShown > 0 && now - lastShown < 600_000) {
            null
        } else {
            messages.firstOrNull {
                it.text("delivery_type") in setOf("priority", "fullscreen") &&
                    it.text("status") in setOf("pending", "delivered") && it.text("body").isNotBlank() &&
                    !it.flag("is_welcome")
            }
        }
