package com.example.cvadeal_mobile.orki

/** What counts as one short reply ("Sí"): a single short burst of steady voice. */
internal object OrkiShortReplyPolicy {
    /** Throws IllegalArgumentException when the capture is not a short reply. */
    fun quality(pcm: ShortArray, enrollment: Boolean = false): OrkiShortVoiceMeasurement.Selection {
        val selection = OrkiShortVoiceMeasurement.selection(pcm)
        val metrics = selection.metrics
        require(
            metrics.durationMs in 120..1_000 && metrics.bursts == 1 && metrics.largestGapMs <= 60 &&
                metrics.voicedMs.toDouble() / metrics.durationMs >= if (enrollment) 0.80 else 0.70,
        ) { "Decí solamente un Sí breve." }
        return selection
    }

    /** A fresh copy of the selected reply. */
    fun sample(pcm: ShortArray, enrollment: Boolean = false): ShortArray {
        val selection = quality(pcm, enrollment)
        return pcm.copyOfRange(selection.start, selection.end)
    }

    /** The span of the reply's word tokens, or null when they don't make the fixed word or leave the audio. */
    fun window(tokens: List<OrkiSpeakerPolicy.Token>, sampleCount: Int, fixedWord: Boolean): OrkiSpeakerPolicy.Span? {
        if (fixedWord && !OrkiCamShortReplyPolicy.isReplyYes(tokens)) return null
        val words = tokens.filter { token -> token.text.any(Char::isLetterOrDigit) }
        if (words.isEmpty()) return null
        val span = OrkiSpeakerPolicy.Span(words.minOf { it.startMs }, words.maxOf { it.endMs })
        return span.takeIf { it.startMs >= 0 && it.endMs > it.startMs && it.endMs.toLong() * 16 <= sampleCount }
    }
}
