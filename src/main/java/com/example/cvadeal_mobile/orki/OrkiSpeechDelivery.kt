/*
 * Tries playback sources in order and returns the first that started or completed; an empty result
 * means none did or alive turned false.
 */
package com.example.cvadeal_mobile.orki

internal fun deliverOrkiSpeech(alive: () -> Boolean, vararg sources: () -> OrkiSpeechPlayback): OrkiSpeechPlayback {
    for (source in sources) {
        if (!alive()) return OrkiSpeechPlayback()
        val result = source()
        if (result.started || result.complete) return result
    }
    return OrkiSpeechPlayback()
}

/**
 * Throws IllegalStateException unless played reaches a positive written count.
 */
internal fun requireOrkiPlaybackDrained(alive: Boolean, ended: Boolean, started: Boolean, written: Long, played: Long) { check(alive && ended && started && written > 0 && played >= written) { "Incomplete voice playback" } }
