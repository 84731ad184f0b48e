/*
 * Keeps watch appointments as JSON in private shared preferences and mirrors the list in a state
 * flow for readers. Each change builds a new list, and save writes it and then publishes it.
 */
package com.belbenix.multiplayer.data.repository

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

class WatchAppointmentStore(context: Context) {
    private val prefs = context.getSharedPreferences("watch_appointments", Context.MODE_PRIVATE)
    /**
     * ignoreUnknownKeys lets stored entries that carry extra fields still decode.
     */
    private val json = Json { ignoreUnknownKeys = true }
    // Stored list, or empty when missing or unreadable
    val items = MutableStateFlow(runCatching { json.decodeFromString(ListSerializer(WatchAppointment.serializer()), prefs.getString("items","[]")!!) }.getOrDefault(emptyList()))

    @Synchronized fun add(value: WatchAppointment): String? {
        val error=WatchAppointmentRules.error(items.value,value,System.currentTimeMillis())
        // A non-null rules result is returned as is and nothing is stored; null means the
        // appointment was saved.
        if(error!=null)return error; save(items.value+value); return null
    }
    @Synchronized fun cancel(id: String) = save(items.value.filterNot{it.id==id})
    @Synchronized fun handled(id: String) = save(items.value.map{if(it.id==id)it.copy(handled=true)else it})
    /**
     * apply writes in the background, while the flow updates at once.
     */
    private fun save(next: List<WatchAppointment>) { prefs.edit().putString("items",json.encodeToString(ListSerializer(WatchAppointment.serializer()),next)).apply(); items.value=next }
}
