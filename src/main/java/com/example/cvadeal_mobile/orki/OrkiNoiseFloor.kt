/*
 * Estimates background noise as about the 20th percentile of the last 64 RMS values, returning 100
 * before any sample arrives.
 */
package com.example.cvadeal_mobile.orki

class OrkiNoiseFloor {
    private val samples = DoubleArray(64)
    private var count = 0
    private var position = 0

    fun add(rms: Double) {
        samples[position] = rms.coerceAtLeast(0.0)
        position = (position + 1) % samples.size
        count = minOf(count + 1, samples.size)
    }

    fun value(): Double {
        if (count == 0) return 100.0
        return samples.copyOf(count).sorted()[count / 5]
    }
}
