/*
 * Shows a count badge for pending inbox messages in the panel state, and nothing when there are
 * none.
 */
package com.belbenix.multiplayer.ui.home

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.Badge
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.belbenix.multiplayer.data.repository.pendingInboxMessages
import kotlinx.serialization.json.JsonObject

@Composable
internal fun BoxScope.HomeQuickActionsBadge(state: JsonObject?) {
    val pending = state?.pendingInboxMessages()
    // A null state or a null pending list counts as zero, so no badge is drawn.
    val pendingCount = if (state != null && pending != null) pending.size else 0
    if (pendingCount > 0) {
        Badge {
            Text(pendingCount.toString())
        }
    }
}
