package com.example.cvadeal_mobile.orki

import kotlin.math.sqrt

/**
 * Tells whether the last 20 ms frame (16 kHz) is voiced speech: the normalised autocorrelation
 * over the last two frames peaks in the pitch range (70–400 Hz).
 */
internal class OrkiVoicing {
    private val window = ShortArray(2 * OrkiVad.FRAME_SAMPLES)

    fun push(frame: ShortArray) {
        val keep = window.size - frame.size.coerceAtMost(window.size)
        System.arraycopy(window, window.size - keep, window, 0, keep)
        System.arraycopy(frame, frame.size - (window.size - keep), window, keep, window.size - keep)
    }

    fun voiced(): Boolean {
        var best = 0.0
        for (lag in 16_000 / 400..16_000 / 70) {
            var cross = 0.0; var head = 0.0; var tail = 0.0
            for (i in 0 until window.size - lag) {
                val a = window[i].toDouble(); val b = window[i + lag].toDouble()
                cross += a * b; head += a * a; tail += b * b
            }
            if (head > 0 && tail > 0) best = maxOf(best, cross / sqrt(head * tail))
        }
        return best >= VOICED_PEAK
    }

    private companion object {
        const val VOICED_PEAK = 0.5
    }
}
