package com.belbenix.multiplayer.data.repository

import kotlinx.serialization.json.JsonObject

// Orders entries descending by whether they match the saved username and DNS, so matching entries come first.
class CredentialMatchComparator<T>(private val creds: Pair<String, String>, private val originalDns: String) :
    Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        val a = (o1 as JsonObject).text("username") == creds.first && 
               o1.text("dns").trimEnd(*charArrayOf()) == originalDns.trimEnd(*charArrayOf())
        val b = (o2 as JsonObject).text("username") == creds.first && 
               o2.text("dns").trimEnd(*charArrayOf()) == originalDns.trimEnd(*charArrayOf())
        return compareValues(b, a) 
    }
}
