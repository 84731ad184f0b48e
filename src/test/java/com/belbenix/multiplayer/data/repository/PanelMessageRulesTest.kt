/*
 * Checks two pure rules on panel message JSON. pendingInboxMessages filters a messages array, and
 * automaticNotice picks the notice to show unprompted from the current time and the time one was
 * last shown, both in milliseconds. The cases fix which delivery types, statuses and flags pass,
 * and how the ten-minute spacing applies.
 */
package com.belbenix.multiplayer.data.repository

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class PanelMessageRulesTest {
    private fun message(json: String): JsonObject = Json.parseToJsonElement(json).jsonObject

    @Test
    fun inboxKeepsOnlyPendingOrDeliveredMessagesWithABody() {
        val data = message(
            """{"messages":[
              {"id":1,"delivery_type":"bell","status":"pending","body":"Oi"},
              {"id":2,"delivery_type":"normal","status":"read","body":"Lida"},
              {"id":3,"delivery_type":"priority","status":"delivered","body":" "},
              {"id":4,"delivery_type":"popup","status":"pending","body":"Outro tipo"},
              {"id":5,"delivery_type":"fullscreen","status":"delivered","body":"Aviso"}]}"""
        )
        // Of five messages only 1 and 5 stay: 2 is read, 3 has a blank body, and 4 is a popup, a
        // delivery type the inbox leaves out.
        assertEquals(listOf("1", "5"), data.pendingInboxMessages().map { it.text("id") })
    }

    @Test
    fun reportAnswerIsShownEvenRightAfterAnotherNotice() {
        val answer = message("""{"id":7,"report_status":"closed","delivery_type":"priority","status":"pending","body":"Resolvido"}""")
        val notice = message("""{"id":8,"delivery_type":"fullscreen","status":"pending","body":"Manutenção"}""")
        // Only 1 s after the last notice, the closed report answer is still chosen, so report
        // answers are not held by the wait.
        assertEquals("7", automaticNotice(listOf(notice, answer), now = 1_000_000, lastShown = 999_000)?.text("id"))
    }

    @Test
    fun priorityNoticeWaitsTenMinutesAndSkipsWelcome() {
        val welcome = message("""{"id":1,"delivery_type":"priority","status":"pending","body":"Bem-vindo","is_welcome":1}""")
        val notice = message("""{"id":2,"delivery_type":"fullscreen","status":"delivered","body":"Manutenção"}""")
        val messages = listOf(welcome, notice)
        // 599 999 ms since the last notice is one short of ten minutes, so nothing shows; at 600
        // 000 the non-welcome notice 2 is chosen.
        assertNull(automaticNotice(messages, now = 1_000_000, lastShown = 1_000_000 - 599_999))
        assertEquals("2", automaticNotice(messages, now = 1_000_000, lastShown = 1_000_000 - 600_000)?.text("id"))
        assertEquals("2", automaticNotice(messages, now = 1_000_000, lastShown = 0)?.text("id"))
    }
}
