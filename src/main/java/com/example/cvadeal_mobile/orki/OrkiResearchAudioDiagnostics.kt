/*
 * Measures a 16-bit PCM capture, treated as 16 samples per millisecond, and explains why it would
 * be rejected. inspect splits up to 64,000 samples into 20 ms frames, marks loud frames as active,
 * and measures loudness, clipping, duration, bursts and gaps over the span from the first to the
 * last active frame. Each check sets its own flag, and a fixed priority order picks the single
 * Reason that is stored with the measurements.
 */
package com.example.cvadeal_mobile.orki

import kotlin.math.absoluteValue
import kotlin.math.sqrt

/**
 * Local-only capture diagnostics for Experimento Orki.
 *
 * These values help a developer explain why a capture was rejected; the
 * snapshot holds only measured values and flags, never audio samples.
 */
object OrkiResearchAudioDiagnostics {
    /**
     * At 16 samples per millisecond a 320-sample frame lasts 20 ms, which is why frame counts are
     * multiplied by 20 below.
     */
    private const val FRAME_SAMPLES = 320
    private const val MAX_SAMPLES = 64_000

    enum class Reason(val code: Int) {
        NO_QUALITY_FAILURE(0),
        CAPTURE_LENGTH(1),
        INSUFFICIENT_ACTIVE_AUDIO(2),
        LOW_RMS(3),
        CLIPPING(4),
        SHORT_DURATION(5),
        MULTIPLE_BURSTS(6),
        LONG_GAP(7),
        LOW_VOICED_RATIO(8),
        UNCLASSIFIED_POLICY_FAILURE(9),
    }

    data class Snapshot(
        val reason: Reason,
        val fields: Map<String, Any?>,
    ) {
        /**
         * Adding a pair to a map replaces the existing qualityReasonCode, so a capture that passed
         * every check still reports code 9 here, never 0.
         */
        fun retryFields(): Map<String, Any?> {
            val retryReason = if (reason == Reason.NO_QUALITY_FAILURE) {
                Reason.UNCLASSIFIED_POLICY_FAILURE
            } else {
                reason
            }
            return fields + ("qualityReasonCode" to retryReason.code)
        }
    }

    fun inspect(pcm: ShortArray, enrollment: Boolean = false): Snapshot {
        // Only whole frames inside the inspected limit count, and a trailing partial frame is
        // skipped, so 1,000 samples give 3 frames.
        val fullFrames = minOf(pcm.size, MAX_SAMPLES) / FRAME_SAMPLES
        val activeFrames = (0 until fullFrames).mapNotNull { frame ->
            val start = frame * FRAME_SAMPLES
            val mean = (start until start + FRAME_SAMPLES)
                .sumOf { index -> pcm[index].toDouble() * pcm[index] } / FRAME_SAMPLES
            // A mean square of 90,000 corresponds to a frame RMS of 300.
            frame.takeIf { mean >= 90_000.0 }
        }
        // With no active frame, first and end are both 0, so selected is 0 and the guarded values
        // below stay at 0.
        val first = activeFrames.firstOrNull()?.times(FRAME_SAMPLES) ?: 0
        val end = activeFrames.lastOrNull()?.let { minOf(pcm.size, (it + 1) * FRAME_SAMPLES) } ?: 0
        val selected = end - first
        val selectedDurationMs = selected / 16
        val voicedMs = activeFrames.size * 20
        // RMS and the clipped share cover every sample from the first to the last active frame,
        // including the quiet frames between them.
        val rms = if (selected == 0) 0.0 else {
            sqrt((first until end).sumOf { pcm[it].toDouble() * pcm[it] } / selected)
        }
        val clipped = if (selected == 0) 0.0 else {
            (first until end).count { pcm[it].toInt().absoluteValue >= 32_700 }.toDouble() / selected
        }
        // More than 25 inactive frames (over 500 ms) between two active frames start a new burst,
        // so active frames 2, 5 and 40 give two bursts.
        val bursts = if (activeFrames.isEmpty()) 0 else 1 + activeFrames.zipWithNext()
            .count { (left, right) -> right - left - 1 > 25 }
        val largestGap = activeFrames.zipWithNext().maxOfOrNull { (left, right) ->
            (right - left - 1) * 20
        } ?: 0
        // For example, 10 active frames spanning 12 frames give 200 / 240 ≈ 0.83, which passes
        // both the 0.7 floor and the stricter 0.8 enrollment floor.
        val voicedRatio = if (selectedDurationMs == 0) 0.0 else {
            voicedMs.toDouble() / selectedDurationMs
        }

        // Every check is reported on its own; the first failing one sets the reason.
        val failedCaptureLength = pcm.size !in 1_920..MAX_SAMPLES
        val failedVoiceFloor = voicedMs < OrkiShortVoiceMeasurement.MIN_MEASUREMENT_MS
        val failedRms = rms < 100.0
        val failedClipping = clipped >= 0.02
        val failedShortDuration = selectedDurationMs !in 120..1_000
        val failedBursts = bursts != 1
        val failedGap = largestGap > 60
        val failedVoicedRatio = voicedRatio <
            if (enrollment) 0.8
            else 0.7

        val reason = when {
            failedCaptureLength -> Reason.CAPTURE_LENGTH
            failedVoiceFloor -> Reason.INSUFFICIENT_ACTIVE_AUDIO
            failedRms -> Reason.LOW_RMS
            failedClipping -> Reason.CLIPPING
            failedShortDuration -> Reason.SHORT_DURATION
            failedBursts -> Reason.MULTIPLE_BURSTS
            failedGap -> Reason.LONG_GAP
            failedVoicedRatio -> Reason.LOW_VOICED_RATIO
            else -> Reason.NO_QUALITY_FAILURE
        }

        return Snapshot(
            reason = reason,
            fields = mapOf(
                "qualityDiagnosticsVersion" to 1,
                "qualityReasonCode" to reason.code,
                "captureSamples" to pcm.size,
                "captureDurationMs" to pcm.size / 16,
                "inspectedSamples" to minOf(pcm.size, MAX_SAMPLES),
                "selectedDurationMs" to selectedDurationMs,
                "activeFrames" to activeFrames.size,
                "voicedMs" to voicedMs,
                "rms" to rms,
                "clippedRatio" to clipped,
                "bursts" to bursts,
                "largestGapMs" to largestGap,
                "voicedRatio" to voicedRatio,
                "failedCaptureLength" to failedCaptureLength,
                "failedVoiceFloor" to failedVoiceFloor,
                "failedRms" to failedRms,
                "failedClipping" to failedClipping,
                "failedShortDuration" to failedShortDuration,
                "failedBursts" to failedBursts,
                "failedGap" to failedGap,
                "failedVoicedRatio" to failedVoicedRatio,
            ),
        )
    }
}
