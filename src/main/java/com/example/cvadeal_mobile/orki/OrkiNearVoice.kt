/*
 * Keeps the 25 loudest RMS values in descending order. Once fifteen frames have been seen, their
 * median serves as the reference level for nearby speech.
 */
package com.example.cvadeal_mobile.orki

class OrkiNearVoice {
    private val top = DoubleArray(TOP)
    private var kept = 0
    private var seen = 0

    fun add(rms: Double) {
        seen += 1
        if (kept == TOP && rms <= top[TOP - 1]) return
        var index = if (kept < TOP) { kept += 1; kept - 1 } else TOP - 1
        while (index > 0 && top[index - 1] < rms) { top[index] = top[index - 1]; index -= 1 }
        top[index] = rms
    }

    fun reference(): Double? = if (seen >= MIN_FRAMES) top[(kept - 1) / 2] else null
    fun floor(noise: Double): Double? {
        val reference = reference() ?: return null
        // For example, a reference of 800 against noise of 100 passes the 4x test and gives a
        // floor of 100.
        return if (reference >= noise * MIN_ABOVE_NOISE) reference * NEAR_RATIO else null
    }

    companion object {
        const val TOP = 25
        const val MIN_FRAMES = 15
        const val NEAR_RATIO = 0.125
        const val MIN_ABOVE_NOISE = 4.0
    }
}
