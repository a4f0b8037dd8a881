/*
 * Decides whether a freshly captured short spoken reply may adopt a pending request by comparing a
 * voice embedding of the reply word against a stored reference profile. verifyFreshAdoption runs a
 * chain of gates: feature flags, scope, ticket reservation, capture processing, profile revisions,
 * word timing and cosine score. Every rejection goes through one helper that cancels the adoption
 * policy. Profile and scope state is checked again after the embedding step, so a change during
 * analysis still rejects the reply. Each buffer of audio or embeddings is zeroed once it has been
 * used.
 */
package com.example.cvadeal_mobile.orki

import android.content.Context
import android.os.SystemClock
import java.io.Closeable

/** Checks a fresh short cam reply against the stored reference before a request is adopted; owns the lazily created encoder. */
internal class OrkiRequestAdoptionVerifier(context: Context, private val experimentalEnabled: () -> Boolean = { false }) : Closeable {
    private val applicationContext = context.applicationContext
    private val mainStore = OrkiVoiceProfile(applicationContext)
    private val camStore = OrkiCamShortReplyProfile(applicationContext)
    // Built on first use inside verifyFreshAdoption and reused until close releases it.
    private var encoder: OrkiCamShortReplyEncoder? = null
    private var closed = false

    // newRequest is set only on the success path; every failure carries just the failing Decision.
    class Comparison(val decision: OrkiSpeakerPolicy.Decision, val newRequest: OrkiRequestAdoption.NewRequest? = null)

    @Synchronized
    fun verifyFreshAdoption(
        policy: OrkiRequestAdoption,
        ticket: OrkiRequestAdoption.ReplyTicket,
        scope: OrkiRequestAdoption.Scope,
        pcm: ShortArray,
        tokens: List<OrkiSpeakerPolicy.Token>,
        trace: OrkiTurnTrace? = null,
        captureProcessing: OrkiAudioPreprocessing.CamCapture?,
        audioBinding: OrkiSttAudioBinding.Proof?,
        currentScope: () -> OrkiRequestAdoption.Scope,
    ): Comparison {
        try {
            // Cancels the policy before reporting, so no rejected path leaves a reserved ticket
            // outstanding.
            fun failed(failure: OrkiSpeakerPolicy.Failure): Comparison { policy.cancel(); return Comparison(OrkiSpeakerPolicy.Decision(failure)) }
            if (closed || !experimentalEnabled() || !OrkiVoiceProfile.enabled || !OrkiCamShortReplyProfile.enabled) return failed(OrkiSpeakerPolicy.Failure.MODEL)
            if (!scope.valid() || currentScope() != scope) return failed(OrkiSpeakerPolicy.Failure.SESSION)
            // Reserves the ticket against this scope; a null result means it is already used or
            // stale.
            val reserved = policy.consumeReply(ticket, scope, SystemClock.elapsedRealtime()) ?: return failed(OrkiSpeakerPolicy.Failure.SESSION)
            val gate = policy.canCompareFreshReply(reserved, scope, tokens, pcm.size, SystemClock.elapsedRealtime())
            trace?.event("speaker.request_adoption_reply", "admitted" to gate, "exactYes" to OrkiCamShortReplyPolicy.isReplyYes(tokens), "finalTokens" to tokens.size, "wholeCaptureSamples" to pcm.size)
            if (!gate) return failed(OrkiSpeakerPolicy.Failure.ATTRIBUTION)
            // Capture processing must accept this exact capture id and buffer, otherwise the audio
            // is treated as unusable.
            if (captureProcessing == null || !captureProcessing.consume(ticket.captureId, pcm)) return failed(OrkiSpeakerPolicy.Failure.QUALITY)
            val main = mainStore.load(scope.account) ?: return failed(OrkiSpeakerPolicy.Failure.PROFILE)
            // The main profile is only checked for account and revision, and its embedding is
            // wiped even if the comparison throws.
            val mainMatches = try { main.account == scope.account && main.revision == scope.mainRevision } finally { main.embedding.fill(0f) }
            if (!mainMatches) return failed(OrkiSpeakerPolicy.Failure.SESSION)
            val camScope = OrkiCamShortReplyPolicy.Scope(scope.account, scope.mainRevision)
            val reference = camStore.load(camScope) ?: return failed(OrkiSpeakerPolicy.Failure.PROFILE)
            try {
                if (reference.scope != camScope || reference.revision != scope.camRevision) return failed(OrkiSpeakerPolicy.Failure.SESSION)
                // Diagnostics are wrapped so a tracing failure cannot abort or change the
                // decision.
                runCatching { trace?.event("speaker.adoption_signal_capture", *OrkiCamSignalDiagnostics.inspect(pcm).fields()) }
                runCatching { trace?.event("speaker.cam_token_attribution", *OrkiCamShortReplyPolicy.replyTimingFacts(tokens, pcm.size)) }
                val timing = OrkiCamShortReplyPolicy.replyWindow(tokens, pcm, audioBinding, ticket.captureId)
                timing ?: return failed(OrkiSpeakerPolicy.Failure.ATTRIBUTION)
                // Millisecond bounds to sample offsets, 16 samples per ms.
                val word = pcm.copyOfRange(timing.startMs * 16, timing.endMs * 16)
                try {
                    runCatching { trace?.event("speaker.adoption_signal_word", *OrkiCamSignalDiagnostics.inspect(word).fields(), "acousticWordStartMs" to timing.startMs, "acousticWordEndMs" to timing.endMs) }
                    // An IllegalArgumentException from selection means the word audio cannot be
                    // used, so it counts as a quality failure and not as a model error.
                    val selected = try { OrkiCamShortReplyPolicy.selected(word) } catch (_: IllegalArgumentException) { return failed(OrkiSpeakerPolicy.Failure.QUALITY) }
                    try {
                        // Rechecked right before the costly encoder call so stale work is skipped.
                        if (currentScope() != scope || !policy.remainsFresh(reserved, scope, SystemClock.elapsedRealtime())) return failed(OrkiSpeakerPolicy.Failure.SESSION)
                        val t0 = SystemClock.elapsedRealtime()
                        val embedder = encoder ?: OrkiCamShortReplyEncoder(applicationContext).also { encoder = it }
                        val embedding = embedder.embedSelected(selected)
                        val score = try { OrkiCamShortReplyPolicy.cosine(reference.embedding, embedding) } finally { embedding.fill(0f) }
                        // Both profiles are reloaded after embedding to detect a re-enrollment or
                        // revision change during analysis; the reloaded data is wiped or closed
                        // straight away.
                        val recheckMain = mainStore.load(scope.account); val sameMain = try { recheckMain?.account == scope.account && recheckMain?.revision == scope.mainRevision } finally { recheckMain?.embedding?.fill(0f) }
                        val recheckCam = camStore.load(camScope); val sameCam = try { recheckCam?.scope == camScope && recheckCam?.revision == scope.camRevision } finally { recheckCam?.close() }
                        val t1 = SystemClock.elapsedRealtime()
                        // Every earlier precondition is evaluated again at t1, the same time that
                        // is stamped into the attestation.
                        val fresh = sameMain && sameCam && currentScope() == scope && experimentalEnabled() && OrkiVoiceProfile.enabled && OrkiCamShortReplyProfile.enabled && policy.remainsFresh(reserved, scope, t1)
                        if (!fresh) return failed(OrkiSpeakerPolicy.Failure.SESSION)
                        val accepted = OrkiCamShortReplyPolicy.accepts(score)
                        runCatching { trace?.event("speaker.request_adoption_cam", "cosine" to score, "criterion" to OrkiCamShortReplyPolicy.ACCEPT_COSINE, "durationMs" to timing.endMs - timing.startMs, "analysisMs" to t1 - t0, "qaExperimental" to true, "accepted" to accepted) }
                        if (!accepted) return failed(OrkiSpeakerPolicy.Failure.DIFFERENT_VOICE)
                        // The attestation records the reservation, capture id, score, model hash
                        // and word length in ms.
                        val attestation = OrkiRequestAdoption.FreshCamAttestation.fromFreshComparison(
                            reserved, scope, ticket.captureId, t1, score, OrkiCamShortReplyPolicy.MODEL_SHA, timing.endMs - timing.startMs,
                        )
                        // adopt can still refuse at this point, and a refusal is reported as a
                        // session failure.
                        val request = policy.adopt(reserved, scope, tokens, pcm.size, attestation, SystemClock.elapsedRealtime()) ?: return failed(OrkiSpeakerPolicy.Failure.SESSION)
                        // A Decision with no failure argument, paired with the adopted request.
                        return Comparison(OrkiSpeakerPolicy.Decision(), request)
                    } finally {
                        // The finally blocks clear the selected samples, then the word copy, then
                        // close the reference, in the reverse order of creation.
                        selected.fill(0)
                    }
                } finally {
                    word.fill(0)
                }
            } finally {
                reference.close()
            }
        } catch (_: Exception) { policy.cancel(); return Comparison(OrkiSpeakerPolicy.Decision(OrkiSpeakerPolicy.Failure.MODEL)) }
        finally { pcm.fill(0) }
    }

    // Synchronized with verification, so the encoder is never closed mid-embedding; afterwards the
    // closed flag makes each call fail with MODEL.
    @Synchronized override fun close() { closed = true; encoder?.close(); encoder = null }
}
