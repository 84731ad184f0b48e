/*
 * Serializable record of one scheduled viewing of a live channel between two epoch-millisecond
 * times, with an owner and a done flag.
 */
package com.belbenix.multiplayer.data.repository

import com.belbenix.multiplayer.domain.model.LiveChannel
import java.util.UUID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The id defaults to a fresh random UUID unless the caller supplies one, and handled starts false.
 */
@Serializable @SerialName("com.belbenix.multiplayer.cfg7ff57567.data.repository.WatchAppointment")
data class WatchAppointment(val id:String=UUID.randomUUID().toString(), val owner:String,
    val title:String, val startsAt:Long, val endsAt:Long, val channel:LiveChannel, val handled:Boolean=false)
