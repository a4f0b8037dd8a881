/*
 * Checks a recording's speech spans against an enrolled voice embedding. Each span is cut into
 * windows of up to 64000 samples (4 s at 16 kHz), and each window is gated on quality metrics,
 * embedded and scored by cosine. The first short span, low-quality window or below-threshold
 * cosine ends the check with that failure; a plain Decision is returned only when every window
 * passes. observe sees each judged window, and each audio copy is zeroed after use or on error.
 */
package com.example.cvadeal_mobile.orki

internal object OrkiSpeakerVerifier {
    data class Window(val index: Int, val startSample: Int, val endSample: Int, val quality: OrkiSpeakerPolicy.QualityMetrics, val cosine: Double?, val analysisMs: Long)

    fun verify(embedding: FloatArray, pcm: ShortArray, spans: List<OrkiSpeakerPolicy.Span>, embed: (ShortArray) -> FloatArray, minimum: OrkiSpeakerPolicy.SpeechMinimum = OrkiSpeakerPolicy.ENROLLMENT_MINIMUM, observe: (Window) -> Unit = {}): OrkiSpeakerPolicy.Decision {
        if (spans.isEmpty()) return OrkiSpeakerPolicy.Decision(OrkiSpeakerPolicy.Failure.ATTRIBUTION)
        var windowIndex = 0
        spans.forEach { span ->
            val start = (span.startMs * 16).coerceAtLeast(0)
            val end = (span.endMs * 16).coerceAtMost(pcm.size)
            if (end - start < minimum.durationMs * 16) return OrkiSpeakerPolicy.Decision(OrkiSpeakerPolicy.Failure.SHORT)
            var offset = start
            while (offset < end) {
                val nominal = minOf(end, offset + 64000)
                val remaining = nominal - offset
                // A tail shorter than the minimum reuses earlier audio. For a 9000 ms span and a
                // minimum above 1000 ms, the third window starts at 144000 - 32000 = 112000
                // instead of 128000.
                var windowStart = if (remaining < minimum.durationMs * 16) maxOf(start, nominal - 32000) else offset
                var chunk = pcm.copyOfRange(windowStart, nominal)
                val quality = try {
                    val qualityMetrics = OrkiSpeakerPolicy.qualityMetrics(chunk, minimum)
                    // Widening applies only when the window fails just for lack of voiced audio,
                    // with enough level, under 2% clipping and some voiced time.
                    val lastShort = !qualityMetrics.accepted && qualityMetrics.rms != null && qualityMetrics.rms >= 100.0 && qualityMetrics.clippedRatio != null && qualityMetrics.clippedRatio < .02 && qualityMetrics.voicedMs != null && qualityMetrics.voicedMs in 1 until minimum.voicedMs
                    val extendedStart = maxOf(start, nominal - 64000)
                    // A short final window that only lacks voiced audio is widened back to a full window.
                    if (nominal == end && offset > start && extendedStart < windowStart && lastShort) {
                        chunk.fill(0)
                        windowStart = extendedStart
                        chunk = pcm.copyOfRange(windowStart, nominal)
                        OrkiSpeakerPolicy.qualityMetrics(chunk, minimum)
                    } else qualityMetrics
                } catch (error: Throwable) { chunk.fill(0); throw error }
                try {
                    // A rejected window is reported with no cosine and 0 ms before the check
                    // fails.
                    if (!quality.accepted) { observe(Window(windowIndex, windowStart, nominal, quality, null, 0)); return OrkiSpeakerPolicy.Decision(OrkiSpeakerPolicy.Failure.QUALITY) }
                    val started = System.nanoTime()
                    val query = embed(chunk)
                    val cosine = try {
                        OrkiSpeakerPolicy.cosine(embedding, query)
                    } finally {
                        query.fill(0f)
                    }
                    observe(Window(windowIndex, windowStart, nominal, quality, cosine, (System.nanoTime() - started) / 1_000_000))
                    if (cosine < OrkiSpeakerPolicy.ACCEPT_COSINE) return OrkiSpeakerPolicy.Decision(OrkiSpeakerPolicy.Failure.DIFFERENT_VOICE, cosine)
                } finally { chunk.fill(0) }
                windowIndex++
                offset = nominal
            }
        }
        return OrkiSpeakerPolicy.Decision()
    }
}
