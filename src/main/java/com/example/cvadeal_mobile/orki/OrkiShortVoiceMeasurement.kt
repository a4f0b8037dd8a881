/*
 * Finds the voiced span of a short recording, checks its level and clipping, and scores an
 * embedding of that span against a stored profile. selection() marks voiced frames and trims to
 * the first and last of them. It then derives the metrics and throws through require when any
 * limit fails. measureWithReference() runs selection, embeds a copy of the span and computes the
 * cosine through OrkiSpeakerPolicy. It zeroes the copy and the embedding in finally blocks.
 * measure() is the same path without an observer.
 */
package com.example.cvadeal_mobile.orki

import kotlin.math.sqrt

// 16 kHz mono PCM, split into 320-sample (20 ms) frames; a frame counts as voiced
// when its mean energy reaches 90 000.
object OrkiShortVoiceMeasurement {
  const val MIN_MEASUREMENT_MS = 120
  const val CAPTURE_MS = 4_000

  data class Metrics(
    val durationMs: Int,
    val voicedMs: Int,
    val rms: Double,
    val clippedRatio: Double,
    val bursts: Int,
    val largestGapMs: Int,
  )

  data class Selection(val start: Int, val end: Int, val metrics: Metrics)

  data class Result(val metrics: Metrics, val cosine: Double, val analysisMs: Long)

  fun selection(pcm: ShortArray, maxCaptureMs: Int = CAPTURE_MS): Selection {
    require(maxCaptureMs in CAPTURE_MS..20_000)
    val samplesPerFrame = 320
    /**
     * At 16 samples per ms, the accepted length runs from 1 920 samples up to maxCaptureMs × 16,
     * which is 64 000 for the default 4 000 ms.
     */
    require(pcm.size in (MIN_MEASUREMENT_MS * 16)..(maxCaptureMs * 16)) {
      "Muestra fuera del límite de medición."
    }
    /**
     * Integer division drops a trailing partial frame, so its samples can never count as voiced.
     */
    val frames = pcm.size / samplesPerFrame
    val activeFrames = (0 until frames).filter { frame ->
      var sum = 0.0
      for (i in 0 until samplesPerFrame) {
        val v = pcm[frame * samplesPerFrame + i].toDouble(); sum += v * v
      }
      sum / samplesPerFrame >= 90_000.0
    }
    /**
     * At least six voiced frames are needed (6 × 20 = 120 ms), and they do not have to be
     * contiguous.
     */
    require(activeFrames.size * 20 >= MIN_MEASUREMENT_MS) {
      "No hubo voz con volumen suficiente para medir."
    }
    val start = activeFrames.first() * samplesPerFrame
    /**
     * The span includes any quiet frames lying between voiced ones, so RMS and clipping are
     * measured over that whole stretch.
     */
    val end = minOf(pcm.size, (activeFrames.last() + 1) * samplesPerFrame)
    var energy = 0.0; var clipped = 0
    for (i in start until end) { val v = pcm[i].toInt(); energy += v.toDouble() * v; if (kotlin.math.abs(v) >= 32_700) clipped += 1 }
    val count = end - start
    val rms = sqrt(energy / count)
    val clippedRatio = clipped.toDouble() / count
    require(rms >= 100.0 && clippedRatio < 0.02) { "Audio bajo o saturado; no se puede medir." }
    /**
     * Each gap is the silence between consecutive voiced frames: adjacent frames give 0, and
     * frames 3 and 30 give 520 ms, which counts as a new burst below.
     */
    val gaps = activeFrames.zipWithNext { left, right -> (right - left - 1) * 20 }
    return Selection(
      start,
      end,
      Metrics(
        durationMs = count / 16,
        voicedMs = activeFrames.size * 20,
        rms = rms,
        clippedRatio = clippedRatio,
        bursts = 1 + gaps.count { it > 500 },
        largestGapMs = gaps.maxOrNull() ?: 0,
      ),
    )
  }

  fun measure(profile: FloatArray, pcm: ShortArray, embed: (ShortArray) -> FloatArray): Result =
    measureWithReference(profile, pcm, embed) { }

  fun measureWithReference(
    profile: FloatArray,
    pcm: ShortArray,
    embed: (ShortArray) -> FloatArray,
    observe: (FloatArray) -> Unit,
  ): Result {
    val selected = selection(pcm)
    val input = pcm.copyOfRange(selected.start, selected.end)
    val started = System.nanoTime()
    try {
      val embedding = embed(input)
      try {
        val cosine = OrkiSpeakerPolicy.cosine(profile, embedding)
        require(cosine.isFinite())
        // observe runs only after the cosine proves finite, and the embedding is zeroed once it
        // returns, so an observer must copy anything it keeps.
        observe(embedding)
        return Result(selected.metrics, cosine, (System.nanoTime() - started) / 1_000_000)
      } finally {
        embedding.fill(0f)
      }
    } finally {
      input.fill(0)
    }
  }
}
