/*
 * Allows at most three microphone retries within any sliding sixty-second window.
 */
package com.example.cvadeal_mobile.orki

import java.util.ArrayDeque

class OrkiMicrophoneRecovery {
    private val failures = ArrayDeque<Long>()

    val attempts: Int
        get() = failures.size

    fun retry(now: Long): Boolean {
        while (failures.isNotEmpty() && now - failures.first() >= WINDOW_MILLIS) {
            failures.removeFirst()
        }
        failures.addLast(now)
        // Failures at 0, 10 and 20 s are allowed, but a fourth at 30 s is refused and still
        // recorded.
        return failures.size <= MAX_ATTEMPTS
    }

    private companion object {
        const val MAX_ATTEMPTS = 3
        const val WINDOW_MILLIS = 60_000L
    }
}
