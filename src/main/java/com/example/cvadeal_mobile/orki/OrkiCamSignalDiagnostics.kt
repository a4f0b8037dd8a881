/*
 * Computes measurement-only statistics over a PCM buffer. It first takes the RMS and clipping of
 * the whole capture, then runs energy detection over complete frames of OrkiVad.FRAME_SAMPLES. The
 * first and last energetic frames bound a core span, which is rescanned for its own RMS and
 * clipping. Gaps between energetic frames give the largest silence and the burst count. Metrics
 * holds the results, and fields() flattens them into named pairs with a constant measurementOnly
 * flag.
 */
package com.example.cvadeal_mobile.orki

import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Métricas derivadas del PCM local a 16 kHz, en tramas de 320 muestras
 * (20 ms); solo de medición.
 */
internal object OrkiCamSignalDiagnostics {
    data class Metrics(
        val captureSamples: Int,
        val captureMs: Double,
        val captureRms: Double,
        val captureClippedRatio: Double,
        val energyFrames: Int,
        val energyMs: Int,
        val coreStartSample: Int,
        val coreEndSample: Int,
        val coreMs: Int,
        val coreRms: Double,
        val coreClippedRatio: Double,
        val coreEnergyRatio: Double,
        val largestGapMs: Int,
        val bursts: Int,
        val partialFrameSamples: Int
    ) {
        /**
         * Several keys differ from the property names, since core and gap values gain an energy
         * prefix, so consumers depend on these strings rather than the Kotlin names.
         */
        fun fields(): Array<Pair<String, Any>> = arrayOf(
            "captureSamples" to captureSamples,
            "captureMs" to captureMs,
            "captureRms" to captureRms,
            "captureClippedRatio" to captureClippedRatio,
            "energyFrames" to energyFrames,
            "energyMs" to energyMs,
            "energyCoreStartSample" to coreStartSample,
            "energyCoreEndSample" to coreEndSample,
            "energyCoreMs" to coreMs,
            "energyCoreRms" to coreRms,
            "energyCoreClippedRatio" to coreClippedRatio,
            "energyCoreRatio" to coreEnergyRatio,
            "largestEnergyGapMs" to largestGapMs,
            "energyBursts" to bursts,
            "partialFrameSamples" to partialFrameSamples,
            "measurementOnly" to true
        )
    }

    fun inspect(pcm: ShortArray): Metrics {
        var captureSquares = 0.0
        var captureClipped = 0
        pcm.forEach { sampleValue ->
            val sample = sampleValue.toInt()
            // Squares are summed as Double because an Int sum of squared 16-bit samples overflows
            // after two full-scale samples.
            captureSquares += sample * sample.toDouble()
            if (abs(sample) >= 32700) captureClipped++
        }

        // Trailing samples that don't fill a frame are skipped by energy detection but still count
        // in the capture RMS, and their number is reported as partialFrameSamples.
        val completeFrameCount = pcm.size / OrkiVad.FRAME_SAMPLES
        var firstEnergyFrame = -1
        var lastEnergyFrame = -1
        var largestGapFrames = 0
        var energyFrames = 0
        var previousEnergyFrame = -1
        var bursts = 0

        for (frameIndex in 0 until completeFrameCount) {
            var sumSquares = 0.0
            val start = frameIndex * OrkiVad.FRAME_SAMPLES
            val end = start + OrkiVad.FRAME_SAMPLES
            for (index in start until end) {
                val sample = pcm[index].toDouble()
                sumSquares += sample * sample
            }
            val meanSquare = sumSquares / OrkiVad.FRAME_SAMPLES
            // A mean square of 90000 is an RMS of 300, so a frame is energetic once its RMS
            // reaches 300.
            if (meanSquare >= 90000.0) {
                if (firstEnergyFrame < 0) {
                    firstEnergyFrame = frameIndex
                    bursts = 1
                }
                if (previousEnergyFrame >= 0) {
                    val gapFrames = frameIndex - previousEnergyFrame - 1
                    largestGapFrames = maxOf(largestGapFrames, gapFrames)
                    // Un silencio de más de 500 ms abre una nueva ráfaga.
                    val silenceMs = gapFrames * OrkiVad.FRAME_MS
                    // Example: if FRAME_MS is 20, energetic frames 0 and 30 leave a 29-frame gap
                    // of 580 ms, and bursts goes from 1 to 2; a 25-frame gap of exactly 500 ms
                    // does not.
                    if (silenceMs > 500) bursts++
                }
                previousEnergyFrame = frameIndex
                lastEnergyFrame = frameIndex
                energyFrames++
            }
        }

        // The first and last frames are set together, so coreStart and coreEnd are either both -1
        // (no energetic frame, including empty pcm) or run from the start of the first energetic
        // frame to the end of the last, quiet frames in between included.
        val coreStart = if (firstEnergyFrame < 0) {
            -1
        } else {
            firstEnergyFrame * OrkiVad.FRAME_SAMPLES
        }
        val coreEnd = if (lastEnergyFrame < 0) {
            -1
        } else {
            (lastEnergyFrame + 1) * OrkiVad.FRAME_SAMPLES
        }
        val coreSamples = if (coreStart < 0) 0 else coreEnd - coreStart
        var coreSquares = 0.0
        var coreClipped = 0
        if (coreSamples > 0) {
            for (index in coreStart until coreEnd) {
                val sample = pcm[index].toInt()
                coreSquares += sample * sample.toDouble()
                if (abs(sample) >= 32700) coreClipped++
            }
        }

        // Empty input or no core yields 0.0 for every RMS and ratio instead of dividing by zero;
        // coreMs uses integer division and truncates.
        return Metrics(
            captureSamples = pcm.size,
            captureMs = pcm.size / 16.0,
            captureRms = if (pcm.isEmpty()) 0.0 else sqrt(captureSquares / pcm.size),
            captureClippedRatio = if (pcm.isEmpty()) 0.0 else captureClipped.toDouble() / pcm.size,
            energyFrames = energyFrames,
            energyMs = energyFrames * OrkiVad.FRAME_MS,
            coreStartSample = coreStart,
            coreEndSample = coreEnd,
            coreMs = coreSamples / 16,
            coreRms = if (coreSamples == 0) 0.0 else sqrt(coreSquares / coreSamples),
            coreClippedRatio = if (coreSamples == 0) 0.0 else coreClipped.toDouble() / coreSamples,
            coreEnergyRatio = if (coreSamples == 0) 0.0 else {
                // This is the fraction of the core covered by energetic frames: energetic frames 2
                // and 5 give a four-frame core with two energetic frames, so the ratio is 0.5.
                energyFrames.toDouble() * OrkiVad.FRAME_SAMPLES / coreSamples
            },
            largestGapMs = largestGapFrames * OrkiVad.FRAME_MS,
            bursts = bursts,
            partialFrameSamples = pcm.size % OrkiVad.FRAME_SAMPLES
        )
    }
}
