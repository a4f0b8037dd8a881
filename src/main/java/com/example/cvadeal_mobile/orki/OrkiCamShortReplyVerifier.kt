/*
 * Checks that a short spoken reply in a CAM capture comes from the enrolled voice by comparing an
 * embedding of the reply word with a stored profile embedding. The shared `captures` tracker
 * issues a ticket in `open`, and `verifyFresh` must later consume that same ticket. Along the way
 * it checks preprocessing, loads the profile, locates the word from the tokens, embeds it,
 * compares by cosine, and then checks revision, scope and freshness again. Only an accepted
 * comparison carries a `Compared` record. `releaseForHttp` turns that record into an `HttpScope`,
 * which `revalidateForHttp` checks again against the current profile revision and ticket
 * freshness.
 */
package com.example.cvadeal_mobile.orki

import android.content.Context
import android.os.SystemClock
import java.io.Closeable

/**
 * Closing clears the active capture and shuts the model cache, but it does not replace the
 * `captures` tracker.
 */
internal class OrkiCamShortReplyVerifier(context: Context) : Closeable {
    /**
     * `compared` is set only when the voice was accepted, and `releaseForHttp` returns null
     * whenever it is missing.
     */
    class Comparison internal constructor(
        val decision: OrkiSpeakerPolicy.Decision,
        internal val compared: OrkiCamDaemonPolicy.Compared? = null
    )

    private val store = OrkiCamShortReplyProfile(context)
    /**
     * Marked volatile because `finishConversation` swaps the reference, and later reads on other
     * threads must see the new tracker.
     */
    @Volatile
    private var captures = OrkiCamShortReplyPolicy.FreshCaptures()
    /**
     * The encoder is built lazily from the application context, so the cache does not keep an
     * activity context alive; `prewarm` can load it ahead of the first verification.
     */
    private val model = OrkiModelCache { OrkiCamShortReplyEncoder(context.applicationContext) }

    /**
     * Returns false without touching the model when the profile feature is disabled.
     */
    fun prewarm(): Boolean =
        OrkiCamShortReplyProfile.enabled && model.prewarm()

    fun open(
        scope: OrkiCamShortReplyPolicy.CaptureScope,
        id: String
    ): OrkiCamShortReplyPolicy.FreshCaptures.Ticket? {
        check(OrkiCamShortReplyProfile.enabled) { "La confirmación CAM breve sigue suspendida." }
        // Tickets are stamped with `elapsedRealtime`, a monotonic clock, so the freshness checks
        // in `consume` and `remainsFresh` are unaffected by wall-clock changes.
        return captures.open(scope, id, SystemClock.elapsedRealtime())
    }

    fun clearCapture() = captures.clearActive()

    fun finishConversation() {
        // The old tracker's active capture is cleared before a new empty tracker replaces it, so
        // no capture state carries into the next conversation.
        captures.clearActive()
        captures = OrkiCamShortReplyPolicy.FreshCaptures()
    }

    /**
     * The `Compared` record is dropped here, so a caller that needs `releaseForHttp` must call
     * `verifyFresh` instead.
     */
    fun verify(
        ticket: OrkiCamShortReplyPolicy.FreshCaptures.Ticket,
        current: OrkiCamShortReplyPolicy.CaptureScope,
        captureId: String,
        pcm: ShortArray,
        tokens: List<OrkiSpeakerPolicy.Token>,
        trace: OrkiTurnTrace? = null,
        captureProcessing: OrkiAudioPreprocessing.CamCapture?,
        audioBinding: OrkiSttAudioBinding.Proof?,
        currentScope: () -> OrkiCamShortReplyPolicy.CaptureScope
    ): OrkiSpeakerPolicy.Decision =
        verifyFresh(
            ticket,
            current,
            captureId,
            pcm,
            tokens,
            trace,
            captureProcessing,
            audioBinding,
            currentScope
        ).decision

    fun verifyFresh(
        ticket: OrkiCamShortReplyPolicy.FreshCaptures.Ticket,
        current: OrkiCamShortReplyPolicy.CaptureScope,
        captureId: String,
        pcm: ShortArray,
        tokens: List<OrkiSpeakerPolicy.Token>,
        trace: OrkiTurnTrace? = null,
        captureProcessing: OrkiAudioPreprocessing.CamCapture?,
        audioBinding: OrkiSttAudioBinding.Proof?,
        currentScope: () -> OrkiCamShortReplyPolicy.CaptureScope
    ): Comparison {
        // The resulting `Comparison` has no `Compared`, so no failure path can later be released
        // for HTTP.
        fun failed(reason: OrkiSpeakerPolicy.Failure) =
            Comparison(OrkiSpeakerPolicy.Decision(reason))

        // The active capture is cleared so the pending ticket cannot be used after the feature is
        // switched off.
        if (!OrkiCamShortReplyProfile.enabled) {
            captures.clearActive()
            return failed(OrkiSpeakerPolicy.Failure.MODEL)
        }
        // `consume` runs first and spends the ticket; `currentScope` is only queried when
        // consumption succeeded.
        if (!captures.consume(ticket, current, captureId, SystemClock.elapsedRealtime()) ||
            currentScope() != current
        ) return failed(OrkiSpeakerPolicy.Failure.SESSION)
        if (captureProcessing == null || !captureProcessing.consume(captureId, pcm)) {
            return failed(OrkiSpeakerPolicy.Failure.QUALITY)
        }
        // The profile is loaded only after the cheap checks pass, so the early returns above have
        // nothing to close.
        val profile = store.load(current.profile)
            ?: return failed(OrkiSpeakerPolicy.Failure.PROFILE)
        return try {
            // Diagnostics are wrapped in `runCatching` so that a tracing failure can never change
            // the decision.
            runCatching {
                trace?.event(
                    "speaker.cam_signal_capture",
                    *OrkiCamSignalDiagnostics.inspect(pcm).fields(),
                    "wholeCaptureSamples" to pcm.size,
                    "finalTokens" to tokens.size,
                    "exactYes" to OrkiCamShortReplyPolicy.isReplyYes(tokens)
                )
            }
            runCatching {
                trace?.event(
                    "speaker.cam_token_attribution",
                    *OrkiCamShortReplyPolicy.replyTimingFacts(tokens, pcm.size)
                )
            }
            // The span is in milliseconds and the copy below converts it to sample indices. For
            // example, a span of 200 to 500 ms copies samples 3200 up to 8000, which is 4800
            // samples. A span that runs past the buffer throws, and the outer catch reports that
            // as MODEL.
            val span = OrkiCamShortReplyPolicy.replyWindow(
                tokens,
                pcm,
                audioBinding,
                captureId
            ) ?: return failed(OrkiSpeakerPolicy.Failure.ATTRIBUTION)
            // 16 samples per millisecond of audio
            val word = pcm.copyOfRange(
                span.startMs * 16,
                span.endMs * 16
            )
            // Audio buffers are zeroed once they are no longer needed
            try {
                runCatching {
                    trace?.event(
                        "speaker.cam_signal_word",
                        *OrkiCamSignalDiagnostics.inspect(word).fields(),
                        "acousticWordStartMs" to span.startMs,
                        "acousticWordEndMs" to span.endMs,
                        "wholeCaptureSamples" to pcm.size
                    )
                }
                // An `IllegalArgumentException` from selection means the word audio is unusable
                // and is reported as QUALITY; the return still runs the `finally` blocks that zero
                // `word` and close the profile.
                val selected = try {
                    OrkiCamShortReplyPolicy.selected(word)
                } catch (_: IllegalArgumentException) {
                    return failed(OrkiSpeakerPolicy.Failure.QUALITY)
                }
                try {
                    val started = SystemClock.elapsedRealtime()
                    // `cold` is read before `withModel`, so the trace shows whether this call paid
                    // the model load, and `loadMs` measures the time until the block starts.
                    val cold = !model.ready
                    val embedding = model.withModel { encoder ->
                        trace?.event(
                            "speaker.cam_model",
                            "cold" to cold,
                            "loadMs" to SystemClock.elapsedRealtime() - started
                        )
                        encoder.embedSelected(selected)
                    }
                    // The embedding is zeroed as soon as the cosine is computed, even if the
                    // comparison throws.
                    val cosine = try {
                        OrkiCamShortReplyPolicy.cosine(profile.embedding, embedding)
                    } finally {
                        embedding.fill(0f)
                    }
                    // The profile is read again because embedding can be slow. A re-enrolment in
                    // that time changes the revision and voids the result, and a missing profile
                    // counts as changed.
                    val freshProfile = store.load(current.profile)
                    val unchanged = try {
                        // All three checks are repeated after inference; any mismatch yields
                        // SESSION even when the cosine would have passed.
                        freshProfile?.revision == profile.revision &&
                            currentScope() == current &&
                            captures.remainsFresh(
                                ticket,
                                current,
                                captureId,
                                SystemClock.elapsedRealtime()
                            )
                    } finally {
                        freshProfile?.close()
                    }
                    if (!unchanged) return failed(OrkiSpeakerPolicy.Failure.SESSION)
                    // The same `ACCEPT_COSINE` criterion is recorded in the trace next to the
                    // cosine, so logged runs can be compared with the threshold.
                    val accepted = OrkiCamShortReplyPolicy.accepts(cosine)
                    trace?.event(
                        "speaker.cam_short_reply",
                        "cosine" to cosine,
                        "criterion" to OrkiCamShortReplyPolicy.ACCEPT_COSINE,
                        "durationMs" to span.endMs - span.startMs,
                        "analysisMs" to SystemClock.elapsedRealtime() - started,
                        "selectedDurationMs" to selected.size / 16.0,
                        "outsideActiveFramesDiagnostic" to
                            OrkiCamShortReplyPolicy.outsideActiveFrames(pcm, span),
                        "qaExperimental" to true,
                        "accepted" to accepted
                    )
                    Comparison(
                        OrkiSpeakerPolicy.Decision(
                            if (accepted) null else OrkiSpeakerPolicy.Failure.DIFFERENT_VOICE
                        ),
                        compared = if (accepted) {
                            // The record binds the ticket, scope, capture id and the profile
                            // revision used for the embedding that was actually compared.
                            OrkiCamDaemonPolicy.Compared(
                                ticket,
                                current,
                                captureId,
                                profile.revision
                            )
                        } else {
                            null
                        }
                    )
                } finally {
                    // `selected` is zeroed before `word` because the `finally` blocks unwind from
                    // the inside out.
                    selected.fill(0)
                }
            } finally {
                word.fill(0)
            }
        } catch (_: Exception) {
            // Reasons returned from inside the try keep their own failure; only exceptions thrown
            // out of it, such as encoder or range errors, become MODEL.
            failed(OrkiSpeakerPolicy.Failure.MODEL)
        } finally {
            // Runs on every path after the profile was loaded, including the returns from inside
            // the try.
            profile.close()
        }
    }

    fun releaseForHttp(
        comparison: Comparison,
        ticket: OrkiCamShortReplyPolicy.FreshCaptures.Ticket,
        current: OrkiCamShortReplyPolicy.CaptureScope,
        captureId: String,
        currentScope: () -> OrkiCamShortReplyPolicy.CaptureScope
    ): OrkiCamDaemonPolicy.HttpScope? {
        // A rejected or failed comparison never has a `Compared` and yields null.
        val compared = comparison.compared ?: return null
        // An exception from `currentScope` is treated as a scope mismatch rather than being
        // propagated.
        val scopeMatches = OrkiCamShortReplyProfile.enabled &&
            comparison.decision.failure == null &&
            runCatching { currentScope() }.getOrNull() == current
        // When the scope does not match, no profile is loaded, and `release` receives an empty
        // revision together with a false freshness flag.
        val profile = if (scopeMatches) store.load(current.profile) else null
        return try {
            compared.release(
                ticket,
                current,
                captureId,
                profile?.revision.orEmpty(),
                scopeMatches && profile != null &&
                    captures.remainsFresh(
                        ticket,
                        current,
                        captureId,
                        SystemClock.elapsedRealtime()
                    )
            )
        } finally {
            profile?.close()
        }
    }

    fun revalidateForHttp(
        scope: OrkiCamDaemonPolicy.HttpScope,
        current: OrkiCamShortReplyPolicy.CaptureScope,
        captureId: String
    ): Boolean {
        // Returns false without loading anything while the feature is disabled or no profile is
        // stored.
        if (!OrkiCamShortReplyProfile.enabled) return false
        val profile = store.load(current.profile) ?: return false
        return try {
            // The HTTP scope is matched against the current revision and fresh ticket state, so a
            // re-enrolment or an expired ticket after release makes it fail.
            scope.matches(
                current,
                captureId,
                profile.revision,
                captures.remainsFresh(
                    scope.ticket,
                    current,
                    captureId,
                    SystemClock.elapsedRealtime()
                )
            )
        } finally {
            profile.close()
        }
    }

    override fun close() {
        captures.clearActive()
        model.close()
    }
}
