/*
 * Carries a realtime token, optional keyterms, a flag for filtering background audio and a
 * provider name.
 */
package com.example.cvadeal_mobile.orki

class OrkiRealtimeTicket(
    val token: String,
    val keyterms: List<String> = emptyList(),
    val filterBackgroundAudio: Boolean = false,
    val provider: String = "scribe",
)
