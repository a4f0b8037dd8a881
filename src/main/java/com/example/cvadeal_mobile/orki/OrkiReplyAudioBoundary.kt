/*
 * Keeps at most one reply-audio drain timestamp and lets consume use it once. consume throws
 * unless the capture is eligible and starts within 1500 ms after the drain.
 */
package com.example.cvadeal_mobile.orki

/** Correlates reply-audio drain evidence with the next microphone activation. */
internal class OrkiReplyAudioBoundary {
    private var drainedAt: Long? = null
    fun completedDrain(now: Long) {
        // A second drain throws until consume or clear discards the first.
        check(now >= 0L && drainedAt == null)
        drainedAt = now
    }

    fun consume(now: Long, eligibleBoundCapture: Boolean): Boolean {
        val completed = drainedAt
        if (completed == null) return false
        // The timestamp is discarded before the check, so a failed check still clears it. With a
        // drain at 1000, consuming at 2400 passes and consuming at 2600 throws.
        drainedAt = null
        check(eligibleBoundCapture && now >= completed && now - completed <= 1_500L) {
            "La escucha de confirmación cambió. Revisá el pedido en pantalla."
        }
        return true
    }

    fun clear() {
        drainedAt = null
    }

    companion object {
        const val RETRY_MESSAGE = "No te escuché bien. ¿Me lo repetís?"
        fun emptyTranscriptMessage(first: Boolean) = if (first) {
            "No llegué a escuchar el pedido. No ejecuté ninguna acción."
        } else {
            "No llegué a escuchar tu respuesta. No confirmé el pedido; podés revisarlo en pantalla."
        }
    }
}
