/*
 * Turns a spoken command into a NewRequest through a one-time handshake, starting from a first
 * capture whose speaker check failed. The command is adopted only after it is read back and a
 * fresh single-voice bare yes is accepted. offer validates the capture and stores the command in a
 * Pending record. readback, completeReadback, openReply, consumeReply and adopt must then run in
 * that order with the same Offer and an equal Scope, and each step records a timestamp or object
 * in the Pending. Any failed check clears the Pending and wipes its text. The used flag allows at
 * most one successful offer per instance, and every public method synchronizes on the instance.
 */
package com.example.cvadeal_mobile.orki

import java.security.MessageDigest
import java.text.Normalizer
import java.util.UUID

/**
 * nonceFactory's result must pass id (1 to 80 letters, digits or hyphens), or offer returns null;
 * a default UUID string of 36 characters passes.
 */
internal class OrkiRequestAdoption(private val nonceFactory: () -> String = { UUID.randomUUID().toString() }) {

    // Compared by data-class equality at every step, so changing any field, for example generation
    // going from 3 to 4, makes matches fail and clears the pending request.
    data class Scope(
        val credentialFingerprint: String,
        val account: String,
        val mainRevision: String,
        val camRevision: String,
        val generation: Int,
        val conversation: String,
    ) {
        /**
         * credentialFingerprint and account must each be exactly 64 lowercase hex characters. The
         * three labels must be non-blank, at most 160 characters and free of control or format
         * characters.
         */
        fun valid() = hex(credentialFingerprint) && hex(account) && generation >= 0 &&
            label(mainRevision) && label(camRevision) && label(conversation)
    }

    data class InitialCapture(
        val scope: Scope,
        val captureId: String,
        val transcript: String,
        val tokens: List<OrkiSpeakerPolicy.Token>,
        val pcmSamples: Int,
        val failure: OrkiSpeakerPolicy.Failure,
        val first: Boolean,
        val finalComplete: Boolean,
        val limitReached: Boolean,
        val decisionAtMs: Long,
    )

    // owner ties the offer to its issuing instance: matches rejects an Offer from any other
    // OrkiRequestAdoption. It is usable while now < expiresAtMs, so an offer made at 1_000 ms is
    // valid through 30_999 ms.
    class Offer internal constructor(
        internal val owner: OrkiRequestAdoption,
        val scope: Scope,
        val originalCaptureId: String,
        val requestDigest: String,
        val nonce: String,
        val offeredAtMs: Long,
        val expiresAtMs: Long,
    )

    class ReplyTicket internal constructor(
        internal val offer: Offer,
        val scope: Scope,
        val captureId: String,
        val openedAtMs: Long,
    ) {
        val purpose = PURPOSE
        val requestDigest: String get() = offer.requestDigest
        val nonce: String get() = offer.nonce
        /**
         * Set by consumeReply whether or not it succeeds, and by clearPending, so a ticket can
         * yield at most one permit.
         */
        internal var consumed = false
    }

    class ComparisonPermit internal constructor(
        internal val reply: ReplyTicket,
        val startedAtMs: Long,
    )

    // Only fromFreshComparison can build this. adopt accepts it only for the same permit, an equal
    // scope, the ticket's capture id and a comparison time between the permit start and now.
    class FreshCamAttestation private constructor(
        internal val permit: ComparisonPermit,
        internal val scope: Scope,
        internal val captureId: String,
        internal val comparedAtMs: Long,
        internal val cosine: Double,
        internal val modelSha: String,
        internal val acousticDurationMs: Int,
    ) {
        companion object {
            internal fun fromFreshComparison(
                permit: ComparisonPermit,
                currentScope: Scope,
                captureId: String,
                comparedAtMs: Long,
                cosine: Double,
                modelSha: String,
                acousticDurationMs: Int,
            ) = FreshCamAttestation(
                permit, currentScope, captureId, comparedAtMs, cosine, modelSha, acousticDurationMs
            )
        }
    }

    class NewRequest private constructor(
        val body: String,
        val requestDigest: String,
        val scope: Scope,
        val originalCaptureId: String,
        val adoptionCaptureId: String,
        val nonce: String,
        val adoptedAtMs: Long,
    ) {
        companion object {
            internal fun adopted(
                body: String, offer: Offer, ticket: ReplyTicket, at: Long,
            ) = NewRequest(
                body, offer.requestDigest, offer.scope, offer.originalCaptureId,
                ticket.captureId, offer.nonce, at,
            )
        }
        val purpose = PURPOSE
        /**
         * Always false here; adopting a request records it without consenting to execute it.
         */
        val executionConsent = false
    }

    // The command is held as a CharArray so clearPending can overwrite it with NUL characters. The
    // nullable fields mark how far the handshake has progressed.
    private class Pending(val offer: Offer, val body: CharArray) {
        var readbackIssuedAtMs: Long? = null
        var readbackCompletedAtMs: Long? = null
        var ticket: ReplyTicket? = null
        var comparison: ComparisonPermit? = null
    }

    // Set only after every offer check passes and never reset, not even by cancel, so any later
    // offer call returns null.
    private var used = false
    private var pending: Pending? = null

    @Synchronized
    fun offer(initial: InitialCapture, current: Scope, nowMs: Long): Offer? {
        // Any earlier pending request is dropped first, even if this offer is then rejected.
        clearPending()
        // Timing example: with decisionAtMs 10_000, nowMs 14_000 gives a 4_000 ms delay and
        // passes, while 15_001 exceeds 5_000 and fails. The Long.MAX_VALUE - TTL_MS bound keeps
        // nowMs + TTL_MS from overflowing.
        if (used || initial.scope != current || !current.valid() || !id(initial.captureId) ||
            !initial.first || !initial.finalComplete || initial.limitReached ||
            initial.failure !in setOf(
                OrkiSpeakerPolicy.Failure.SHORT, OrkiSpeakerPolicy.Failure.QUALITY,
                OrkiSpeakerPolicy.Failure.DIFFERENT_VOICE
            ) || initial.decisionAtMs < 0 || nowMs < initial.decisionAtMs ||
            nowMs - initial.decisionAtMs > OFFER_MAX_DELAY_MS ||
            nowMs > Long.MAX_VALUE - TTL_MS ||
            !strictSingleVoice(initial.tokens, initial.pcmSamples)
        ) return null
        val spoken = initial.transcript.trim()
        // The token texts, joined and with whitespace runs collapsed, must equal the trimmed
        // transcript, so the words checked for a single voice are the words adopted.
        if (spoken.isEmpty() || initial.transcript.length > MAX_TEXT ||
            initial.transcript.any { it.isISOControl() || Character.getType(it) == Character.FORMAT.toInt() } ||
            normalizedText(initial.tokens.joinToString("") { it.text }) != normalizedText(spoken)
        ) return null
        // Strip a leading wake phrase before checking the command itself.
        val command = spoken.replaceFirst(WAKE, "").trim()
        if (!eligibleCommand(command)) return null
        val nonce = nonceFactory()
        // The nonce is checked before used is set, so a bad nonce rejects this offer without using
        // up the instance.
        if (!id(nonce)) return null
        used = true
        // The digest covers the command after the wake phrase is removed, the same text stored in
        // the Pending.
        return Offer(this, current, initial.captureId, digest(command), nonce, nowMs, nowMs + TTL_MS)
            .also { pending = Pending(it, command.toCharArray()) }
    }

    @Synchronized
    fun readback(offer: Offer, current: Scope, nowMs: Long): String? {
        val p = pending ?: return null
        // Readback may be issued only once; a second call clears the pending request.
        if (!matches(p, offer, current, nowMs) || p.readbackIssuedAtMs != null) { clearPending(); return null }
        p.readbackIssuedAtMs = nowMs
        return OrkiReplyPrompt.adoption(String(p.body))
    }

    @Synchronized
    fun completeReadback(offer: Offer, current: Scope, nowMs: Long, audioComplete: Boolean): Boolean {
        val p = pending ?: return false
        val started = p.readbackIssuedAtMs
        // Completion needs an issued readback, a time no earlier than its issue and audioComplete
        // true; failing any of these clears the request.
        if (!matches(p, offer, current, nowMs) || started == null || nowMs < started ||
            p.readbackCompletedAtMs != null || !audioComplete) { clearPending(); return false }
        p.readbackCompletedAtMs = nowMs
        return true
    }

    @Synchronized
    fun openReply(
        offer: Offer, current: Scope, captureId: String, nowMs: Long,
    ): ReplyTicket? {
        val p = pending ?: return null
        val completed = p.readbackCompletedAtMs
        // The reply must be a different capture from the original, and only one ticket is opened
        // per pending request.
        if (!matches(p, offer, current, nowMs) || completed == null || nowMs < completed ||
            p.ticket != null || !id(captureId) || captureId == offer.originalCaptureId
        ) { clearPending(); return null }
        return ReplyTicket(offer, current, captureId, nowMs).also { p.ticket = it }
    }

    @Synchronized
    fun consumeReply(
        ticket: ReplyTicket, current: Scope, nowMs: Long,
    ): ComparisonPermit? {
        val p = pending
        val ok = p != null && matches(p, ticket.offer, current, nowMs) &&
            p.ticket === ticket && ticket.scope == current && !ticket.consumed &&
            p.comparison == null && nowMs >= ticket.openedAtMs
        // The ticket is marked consumed before the result is used, so even a rejected call uses it
        // up.
        ticket.consumed = true
        if (!ok) { clearPending(); return null }
        return ComparisonPermit(ticket, nowMs).also { p!!.comparison = it }
    }

    @Synchronized
    fun remainsFresh(permit: ComparisonPermit, current: Scope, nowMs: Long): Boolean {
        val p = pending ?: return false
        // The identity checks chain permit to ticket to pending, so a permit from an earlier or
        // cleared handshake fails.
        val fresh = p.comparison === permit && p.ticket === permit.reply && permit.reply.consumed &&
            matches(p, permit.reply.offer, current, nowMs) &&
            permit.reply.scope == current && nowMs >= permit.startedAtMs
        if (!fresh) clearPending()
        return fresh
    }

    @Synchronized
    fun canCompareFreshReply(
        permit: ComparisonPermit, current: Scope, tokens: List<OrkiSpeakerPolicy.Token>,
        pcmSamples: Int, nowMs: Long,
    ): Boolean {
        val fresh = remainsFresh(permit, current, nowMs)
        // 320_000 samples, at the 16-samples-per-millisecond ratio strictSingleVoice enforces,
        // allows tokens ending up to 20_000 ms.
        val accepted = fresh && strictSingleVoice(tokens, pcmSamples) &&
            isBareYes(tokens) && pcmSamples in 1..320_000
        if (!accepted) clearPending()
        return accepted
    }

    @Synchronized
    fun adopt(
        permit: ComparisonPermit, current: Scope, tokens: List<OrkiSpeakerPolicy.Token>,
        pcmSamples: Int, attestation: FreshCamAttestation?, nowMs: Long,
    ): NewRequest? {
        val p = pending ?: return null
        val ticket = permit.reply
        // The finally block clears the pending request on every path, so adopt succeeds at most
        // once and ends the handshake either way.
        try {
            if (!matches(p, ticket.offer, current, nowMs) || p.ticket !== ticket ||
                p.comparison !== permit || !ticket.consumed || ticket.scope != current ||
                nowMs < permit.startedAtMs || !strictSingleVoice(tokens, pcmSamples) ||
                !isBareYes(tokens) || attestation == null ||
                pcmSamples !in 1..320_000 || attestation.acousticDurationMs !in 120..1_000 ||
                attestation.permit !== permit || attestation.scope != current ||
                attestation.captureId != ticket.captureId ||
                attestation.comparedAtMs !in permit.startedAtMs..nowMs ||
                attestation.modelSha != OrkiCamShortReplyPolicy.MODEL_SHA ||
                !OrkiCamShortReplyPolicy.accepts(attestation.cosine)
            ) return null
            val body = String(p.body)
            // The stored text is hashed again and must still equal the digest issued with the
            // offer.
            if (digest(body) != ticket.requestDigest) return null
            return NewRequest.adopted(body, p.offer, ticket, nowMs)
        } finally { clearPending() }
    }

    // Cancelling does not reset used, so no new offer can follow.
    @Synchronized fun cancel() = clearPending()
    @Synchronized fun hasPending() = pending != null

    // The scope is checked against the offer's own scope as well as for validity.
    private fun matches(p: Pending, offer: Offer, current: Scope, now: Long) =
        offer.owner === this && p.offer === offer && current.valid() &&
            current == offer.scope && now >= offer.offeredAtMs && now < offer.expiresAtMs

    // Invalidates any open ticket and wipes the pending request text.
    private fun clearPending() {
        pending?.ticket?.consumed = true
        pending?.body?.fill('\u0000')
        pending = null
    }

    companion object {
        const val PURPOSE = "MAIN_REQUEST_ADOPTION_V1"
        const val TTL_MS = 30_000L
        const val OFFER_MAX_DELAY_MS = 5_000L
        const val MAX_TEXT = 320
        /**
         * Anchored at the start and case-insensitive. It removes an optional interjection, the
         * wake word and any trailing punctuation; offer replaces only the first match.
         */
        private val WAKE = Regex(
            "^\\W*(?:(?:ok[a-z]*|hola|oye|oy|che|ey|hey|bueno|dale)[\\s,]+)?" +
                "h?or?\\s?[kqg]u?[i\u00edye\u00e9]e?s?\\b[\\s,.:;!\u00a1?\u00bf-]*",
            RegexOption.IGNORE_CASE,
        )
        /**
         * Matched against folded text, so accents are gone. For example, "sí" folds to "si" and
         * any whole-word match disqualifies the command.
         */
        private val EXCLUDED = Regex(
            "\\b(?:si|no|confirm\\w*|hacelo|cancel\\w*|borr\\w*|elimin\\w*|deshac\\w*|" +
                "revert\\w*|regla\\w*|flujo\\w*|automat\\w*|masiv\\w*|lote\\w*|" +
                "todos?|todas?|once|doce|trece|catorce|quince|complet\\w*)\\b"
        )
        /**
         * The whole folded command must match: optional repeated lead-ins, one listed verb as a
         * whole word, then whitespace and at least one more character. "mandale un mensaje"
         * matches, but "mandale" alone fails.
         */
        private val COMMAND = Regex(
            "^(?:(?:quiero|necesito|podes|podrias)\\s+(?:que\\s+)?(?:me\\s+)?(?:le\\s+)?)*" +
                "(?:mand\\w*|envi\\w*|escrib\\w*|mostr\\w*|lee|leer|leeme|list\\w*|busc\\w*|consult\\w*|" +
                "cre\\w*|agreg\\w*|anot\\w*|guard\\w*|edit\\w*|cambi\\w*|move|mover|" +
                "agend\\w*|program\\w*|que|quien|cuantos?)\\b\\s+.+$",
        )
        /**
         * Together with GROUP this rejects write verbs aimed at several items. For example,
         * "mandar mensajes" matches both patterns and is refused.
         */
        private val WRITE = Regex(
            "\\b(?:mand\\w*|envi\\w*|escrib\\w*|cre\\w*|agreg\\w*|anot\\w*|guard\\w*|" +
                "edit\\w*|cambi\\w*|move|mover|agend\\w*|program\\w*)\\b"
        )
        private val GROUP = Regex(
            "\\b(?:y|varios?|varias?|algunos?|algunas?|ambos?|ambas?|cada|grupo\\w*|" +
                "lista\\w*|seleccion\\w*|cartera|contactos|mensajes|tareas|productos|" +
                "citas|entrevistas|seguimientos)\\b"
        )

        /**
         * Uppercase hex digits do not match.
         */
        private fun hex(value: String) = Regex("[a-f0-9]{64}").matches(value)
        private fun id(value: String) = Regex("[A-Za-z0-9-]{1,80}").matches(value)
        private fun label(value: String) = value.isNotBlank() && value.length <= 160 &&
            !value.any { it.isISOControl() || Character.getType(it) == Character.FORMAT.toInt() }
        private fun normalizedText(value: String) = value.replace(Regex("\\s+"), " ").trim()
        /**
         * Lowercases, decomposes to NFD and strips combining marks, so "Envía" becomes "envia".
         */
        private fun fold(value: String) = Normalizer.normalize(
            value.lowercase(),
            Normalizer.Form.NFD,
        ).replace(Regex("\\p{M}+"), "")
        private fun digest(value: String): String {
            // Kotlin's toByteArray encodes as UTF-8. The result is 64 lowercase hex characters.
            val bytes = MessageDigest.getInstance("SHA-256").digest(value.toByteArray())
            return bytes.joinToString("") { "%02x".format(it) }
        }
        private fun eligibleCommand(body: String): Boolean {
            val normalized = fold(body)
            return body.isNotBlank() && body.length <= MAX_TEXT &&
                body.none { it.isISOControl() || Character.getType(it) == Character.FORMAT.toInt() } &&
                !EXCLUDED.containsMatchIn(normalized) && COMMAND.matches(normalized) &&
                !Regex("\\b\\d{2,}\\s+(?:tareas|contactos|mensajes)\\b")
                    .containsMatchIn(normalized) &&
                !(WRITE.containsMatchIn(normalized) && GROUP.containsMatchIn(normalized))
        }
        private fun strictSingleVoice(tokens: List<OrkiSpeakerPolicy.Token>, samples: Int): Boolean {
            // The endMs * 16 bound below ties token times to the sample count. For example, 16_000
            // samples allow tokens ending by 1_000 ms.
            if (samples !in 1..1_008_000 || tokens.isEmpty() || tokens.size > 8000 ||
                tokens.any { it.text.any { c -> c.isISOControl() || Character.getType(c) == Character.FORMAT.toInt() } }
            ) return false
            var previousEnd = 0
            var first: String? = null
            var wordTokens = 0
            for (token in tokens) {
                val isWord = token.text.any { it.isLetterOrDigit() }
                if (isWord) wordTokens += 1
                // Punctuation-only tokens without a speaker are skipped.
                if (!isWord && token.speaker == null) continue
                // Tokens with a speaker must be in order without overlap, and word tokens need a
                // positive duration.
                if (token.speaker.isNullOrBlank() ||
                    !label(token.speaker) ||
                    token.startMs < previousEnd || token.startMs < 0 ||
                    token.endMs < token.startMs || (isWord && token.endMs == token.startMs) ||
                    token.endMs.toLong() * 16L > samples.toLong()
                ) return false
                if (first == null) first = token.speaker
                // Every speaker-bearing token, punctuation included, must name the same speaker as
                // the first.
                if (token.speaker != first) return false
                previousEnd = token.endMs
            }
            // A capture with only punctuation is rejected.
            return wordTokens > 0 && first != null
        }
        private fun isBareYes(tokens: List<OrkiSpeakerPolicy.Token>): Boolean {
            // A question is never taken as a confirmation.
            if (tokens.any {
                    '?' in it.text || '\u00bf' in it.text ||
                        it.text.any { c -> c.isISOControl() || Character.getType(c) == Character.FORMAT.toInt() }
                }
            ) return false
            // Any token containing a control or format character is also refused before the yes
            // check.
            return OrkiCamShortReplyPolicy.isReplyYes(tokens)
        }
    }
}
