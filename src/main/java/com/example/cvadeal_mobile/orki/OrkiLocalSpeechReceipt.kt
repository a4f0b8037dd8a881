/*
 * Records text-to-speech callbacks for one generated utterance id. It ignores other ids, repeated
 * starts, and anything after a done, a failure or close. snapshot reports whether speech started
 * and completed.
 */
package com.example.cvadeal_mobile.orki

import java.util.UUID

class OrkiLocalSpeechReceipt {
    val utteranceId = "orki-${UUID.randomUUID()}"
    private var didStart = false
    private var didComplete = false
    private var terminal = false
    private var open = true

    @Synchronized fun onStart(id: String?): Boolean {
        if (!open || terminal || didStart || id != utteranceId) return false
        didStart = true
        return true
    }

    @Synchronized fun onDone(id: String?): Boolean {
        if (!open || terminal || id != utteranceId) return false
        terminal = true
        // A done counts as complete only if a start was seen first.
        didComplete = didStart
        return true
    }

    @Synchronized fun onFailure(id: String?): Boolean {
        if (!open || terminal || id != utteranceId) return false
        terminal = true
        return true
    }

    @Synchronized fun snapshot() = Snapshot(didStart, didComplete)
    @Synchronized fun close() { open = false }

    data class Snapshot(val started: Boolean, val complete: Boolean)
}
