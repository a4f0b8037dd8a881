/*
 * Keeps a capped history of per-frame RMS levels and decides when the main speaker has finished.
 * Levels must be fed before end runs, since word loudness is read from that history; end keeps the
 * loudest speaker's words plus loud enough others, and waits for trailing silence.
 */
package com.example.cvadeal_mobile.orki

import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

class OrkiOwnerEndpoint(private val silenceMs: Int) {
    data class Mark(val speaker: String?, val startMs: Int, val endMs: Int)

    class Heard(val marks: List<Mark>, val processedMs: Int)

    data class End(val lastWordMs: Int, val ignoredWords: Int)

    private var levels = FloatArray(512)
    private var frames = 0

    fun level(rms: Double) {
        // Levels past 3,200 frames are dropped; capacity grows 512, 1024, 2048, 3,200.
        if (frames == MAX_FRAMES) return
        if (frames == levels.size) levels = levels.copyOf(min(levels.size * 2, MAX_FRAMES))
        levels[frames++] = rms.toFloat()
    }

    fun levels(pcm: ShortArray) {
        var offset = 0
        // Un nivel RMS por cada bloque de 320 muestras.
        while (offset < pcm.size) {
            val end = min(offset + OrkiVad.FRAME_SAMPLES, pcm.size)
            var sum = 0.0
            for (i in offset until end) sum += pcm[i].toDouble() * pcm[i]
            level(sqrt(sum / (end - offset)))
            offset = end
        }
    }

    fun wordLevel(startMs: Int): Double {
        // Cada nivel cubre 20 ms; se toma el pico de los primeros ~220 ms de la palabra.
        val first = max(startMs / OrkiVad.FRAME_MS, 0)
        // Exclusive bound; a word starting past the history yields an empty range and a peak of
        // 0.0.
        val last = min(frames, (startMs + 219) / OrkiVad.FRAME_MS)
        var peak = 0.0
        for (i in first until last) peak = max(peak, levels[i].toDouble())
        return peak
    }

    fun end(heard: Heard, nearFloor: Double?): End? {
        if (heard.marks.isEmpty() || heard.processedMs < 0) return null
        // Speaker with the highest upper-median word peak; null when no mark is labeled.
        val dominant = heard.marks
            .filter { it.speaker != null }
            .groupBy { it.speaker }
            .maxByOrNull { (_, marks) -> marks.map { wordLevel(it.startMs) }.sorted()[marks.size / 2] }
            ?.key
        var last = -1
        var ignored = 0
        for (mark in heard.marks) {
            // Other speakers' words count only when no floor is given or their peak reaches it.
            if (mark.speaker == null || mark.speaker == dominant || nearFloor == null || wordLevel(mark.startMs) >= nearFloor) {
                last = max(last, max(mark.startMs, mark.endMs))
            } else {
                ignored++
            }
        }
        // Example: with silenceMs 700 and the last word at 3,000 ms, processedMs must be at least
        // 4,550.
        return if (last < 0 || heard.processedMs - last < silenceMs + 850) null else End(last, ignored)
    }

    companion object {
        const val WORD_TAIL_MS = 250
        const val REACTION_MS = 600
        private const val MAX_FRAMES = 3_200
    }
}
