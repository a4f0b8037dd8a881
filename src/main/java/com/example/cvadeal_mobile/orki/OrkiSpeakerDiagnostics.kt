/*
 * Logs one "speaker.window" event for a verifier window when a trace is given. Absent quality
 * values are logged as -1 and an absent cosine as -2.0.
 */
package com.example.cvadeal_mobile.orki

internal fun OrkiSpeakerVerifier.Window.trace(trace: OrkiTurnTrace?) {
    trace?.event(
        "speaker.window",
        "index" to index,
        "startSample" to startSample,
        "endSample" to endSample,
        "durationMs" to quality.durationMs,
        "rms" to (quality.rms ?: -1.0),
        "clippedRatio" to (quality.clippedRatio ?: -1.0),
        "voicedMs" to (quality.voicedMs ?: -1),
        "qualityAccepted" to quality.accepted,
        "cosine" to (cosine ?: -2.0),
        "analysisMs" to analysisMs
    )
}
