/*
 * Decides whether a short spoken "sí" reply is a usable voice sample, and builds or compares a
 * voice profile from embedding vectors by cosine similarity. replyWindowChecked validates the
 * transcript tokens and PCM and then picks a time span for the word. It takes that span from
 * OrkiShortVoiceMeasurement's selection, or, only when a proof binds the whole recording, from an
 * energy-burst search in wordBurst. FreshCaptures issues single-use capture tickets that must be
 * consumed and compared within FRESH_REPLY_TTL_MS. Registration gathers three unit embeddings
 * under a time-limited grant through prepare and accept, then finish averages them into a Material
 * that can be taken once. Temporary vectors and PCM copies are zero-filled once they are used.
 */
package com.example.cvadeal_mobile.orki

import java.text.Normalizer
import java.util.UUID

/** Perfil de voz para la respuesta corta “Sí”. */
internal object OrkiCamShortReplyPolicy {
    const val TYPE = "campplus-povey-short-si-dsp-off-v2"
    const val MODEL_SHA = "4b7562fdef2f621344ce8c25f66d7738f193046a0bc9eb5fa20ac6e5bb9f8e8f"
    const val WORD = "si"
    const val DIMENSIONS = 192
    /**
     * accepts passes scores from 0.50 up to 1.0 inclusive.
     */
    const val ACCEPT_COSINE = 0.50
    /**
     * afterAndroidCredential rejects grants whose window is longer than five minutes.
     */
    const val GRANT_TTL_MS = 5 * 60_000L
    /**
     * This bounds the PCM length (20_000 ms at 16 samples per ms), the length of one enrollment
     * capture, and the delay allowed before accept.
     */
    const val CAPTURE_MAX_MS = 20_000L
    const val FRESH_REPLY_TTL_MS = 30_000L
    /**
     * Record.valid needs expiresAt - createdAt to equal this exactly, not merely be at most this.
     */
    const val PROFILE_TTL_MS = 24 * 60 * 60_000L
    /**
     * The silent gap between active frames is (frame - last - 1) * 20 ms. Frames 10 and 26 give
     * 300 ms and stay in one run; frames 10 and 27 give 320 ms and split.
     */
    private const val BURST_SPLIT_MS = 300
    private const val WORD_MARGIN_MS = 250

    data class Scope(
        val account: String,
        val parentRevision: String,
        val modelSha: String = MODEL_SHA,
    ) {
        /**
         * account must be exactly 64 lowercase hex characters, parentRevision 1 to 160 characters
         * and not blank, and modelSha the built-in constant.
         */
        fun valid(): Boolean =
            account.matches(Regex("[a-f0-9]{64}")) && parentRevision.isNotBlank() && parentRevision.length <= 160 && modelSha == MODEL_SHA
    }

    data class CaptureScope(
        val profile: Scope, val generation: Long, val conversation: String,
        val proposalToken: String, val proposalDigest: String,
    ) {
        /**
         * The literal text "null" is rejected as a proposal token, and the digest must be 64
         * lowercase hex characters.
         */
        fun valid(): Boolean = profile.valid() && generation >= 0 && conversation.isNotBlank() && proposalToken.isNotBlank() && proposalToken != "null" && proposalDigest.matches(Regex("[a-f0-9]{64}"))
    }

    /**
     * Holds at most one open ticket and one ticket under comparison, and never reuses an id within
     * one instance.
     */
    class FreshCaptures {
        class Ticket internal constructor(
            internal val owner: FreshCaptures, internal val scope: CaptureScope,
            internal val id: String, internal val openedAt: Long,
        ) { internal var consumed = false }

        private val seen = mutableSetOf<String>()
        private var active: Ticket? = null
        private var comparing: Ticket? = null

        @Synchronized
        fun open(scope: CaptureScope, id: String, now: Long): Ticket {
            // Runs before validation, so every open call, even a failing one, cancels the previous
            // open or comparing ticket.
            clearActive()
            require(scope.valid() && id.matches(Regex("[A-Za-z0-9-]{1,80}")) && now >= 0)
            // The size check runs before add, so after 64 distinct ids every later open fails, and
            // a repeated id fails as well.
            check(seen.size < 64 && seen.add(id)) { "La captura ya se usó o terminó esta sesión." }
            return Ticket(this, scope, id, now).also { active = it }
        }
        @Synchronized
        fun consume(ticket: Ticket, scope: CaptureScope, id: String, now: Long): Boolean {
            val ok = active === ticket && ticket.owner === this && !ticket.consumed && ticket.scope == scope && scope.valid() && ticket.id == id && now >= ticket.openedAt && now - ticket.openedAt <= FRESH_REPLY_TTL_MS
            // The ticket is marked consumed whether or not the checks passed, so a rejected
            // consume cannot be retried.
            ticket.consumed = true
            clearActive()
            // clearActive has just reset comparing, so only a successful consume leaves a ticket
            // ready for comparison.
            if (ok) comparing = ticket
            return ok
        }
        @Synchronized
        fun remainsFresh(ticket: Ticket, scope: CaptureScope, id: String, now: Long): Boolean = comparing === ticket && ticket.owner === this && ticket.consumed && ticket.scope == scope && scope.valid() && ticket.id == id && now >= ticket.openedAt && now - ticket.openedAt <= FRESH_REPLY_TTL_MS
        @Synchronized
        fun clearActive() { active?.consumed = true; active = null; comparing = null }
    }

    /**
     * Returns a new normalized array and leaves the input untouched. It rejects wrong sizes,
     * non-finite values and near-zero norms.
     */
    fun unit(vector: FloatArray): FloatArray {
        require(vector.size == DIMENSIONS && vector.all(Float::isFinite))
        val norm = kotlin.math.sqrt(vector.sumOf { it.toDouble() * it })
        require(norm > 1e-8 && norm.isFinite())
        return FloatArray(vector.size) { (vector[it] / norm).toFloat() }
    }

    /**
     * Averages the three normalized vectors and normalizes the mean again. All intermediate arrays
     * are zeroed, but the caller's inputs are not.
     */
    fun center(vectors: List<FloatArray>): FloatArray {
        require(vectors.size == 3)
        val units = vectors.map(::unit)
        return try {
            val mean = FloatArray(DIMENSIONS) { i -> units.fold(0.0) { sum, v -> sum + v[i] }.toFloat() / units.size }
            try { unit(mean) } finally { mean.fill(0f) }
        } finally { units.forEach { it.fill(0f) } }
    }

    /**
     * Both inputs are normalized copies, so the score is their dot product, clamped against
     * rounding. If the probe fails, the reference copy is zeroed before rethrowing.
     */
    fun cosine(reference: FloatArray, probe: FloatArray): Double {
        val ua = unit(reference)
        val ub = try { unit(probe) } catch (error: Exception) { ua.fill(0f); throw error }
        return try { ua.indices.sumOf { ua[it].toDouble() * ub[it] }.coerceIn(-1.0, 1.0) } finally { ua.fill(0f); ub.fill(0f) }
    }
    fun accepts(score: Double): Boolean = score >= ACCEPT_COSINE && score <= 1.0

    fun wordWindow(tokens: List<OrkiSpeakerPolicy.Token>, sampleCount: Int): OrkiSpeakerPolicy.Span? {
        // Allows 1 to 320000 samples, which is 20 s at the file's 16 samples per ms.
        if (sampleCount !in 1..(20_000 * 16)) return null
        return OrkiShortReplyPolicy.window(tokens, sampleCount, fixedWord = true)
    }

    /**
     * Tokens are joined with no separator, so "¡S" + "í!" becomes "¡sí!" and matches. "sí sí" and
     * "sii" do not.
     */
    fun isReplyYes(tokens: List<OrkiSpeakerPolicy.Token>): Boolean {
        if (tokens.isEmpty() || tokens.size > 16 || tokens.sumOf { it.text.length } > 32) return false
        val text = Normalizer.normalize(tokens.joinToString("") { it.text }, Normalizer.Form.NFC).trim().lowercase()
        return text.matches(Regex("""[¡!., ]*s[ií][!., ]*"""))
    }

    /**
     * prepare wraps selection failures in this type so that only the current sample has to be
     * repeated.
     */
    class AudioRetry(message: String) : IllegalArgumentException(message)

    /**
     * Without a proof the recording is never treated as whole-recording bound, so zero-duration
     * tokens and the burst fallback are both refused.
     */
    fun replyWindow(tokens: List<OrkiSpeakerPolicy.Token>, pcm: ShortArray): OrkiSpeakerPolicy.Span? =
        replyWindowChecked(tokens, pcm, wholeRecordingBound = false)

    /**
     * A null proof, or a proof whose consume rejects this capture id, PCM and tokens, yields null
     * without any measurement.
     */
    internal fun replyWindow(tokens: List<OrkiSpeakerPolicy.Token>, pcm: ShortArray, proof: OrkiSttAudioBinding.Proof?, captureId: String): OrkiSpeakerPolicy.Span? =
        if (proof != null && proof.consume(captureId, pcm, tokens)) replyWindowChecked(tokens, pcm, wholeRecordingBound = true) else null

    private fun replyWindowChecked(tokens: List<OrkiSpeakerPolicy.Token>, pcm: ShortArray, wholeRecordingBound: Boolean): OrkiSpeakerPolicy.Span? {
        if (!isReplyYes(tokens) || pcm.size !in 1..(20_000 * 16)) return null
        // Tokens made only of punctuation, such as "!", are dropped here before the timing checks.
        val lexical = lexicalTokens(tokens).takeIf(List<OrkiSpeakerPolicy.Token>::isNotEmpty) ?: return null
        // Cada token léxico debe traer speaker, un rango válido y terminar dentro del PCM;
        // si no, la grabación no se convierte en una muestra.
        if (!lexical.all { it.speaker?.isNotBlank() == true && it.startMs in 0..it.endMs && it.endMs.toLong() * 16 <= pcm.size }) return null
        // Se exige una sola identidad de voz y tokens ordenados por inicio; tramos
        // anidados o desordenados son una posición STT no probada.
        if (lexical.mapNotNull { it.speaker }.distinct().size != 1 || lexical.zipWithNext().any { it.second.startMs < it.first.startMs }) return null
        // Una duración nula no identifica de forma confiable ninguna sílaba. Sólo en la
        // prueba completa se admiten marcas acotadas por un tramo vecino de duración positiva.
        val zeroDurationTokens = lexical.withIndex().filter { it.value.endMs == it.value.startMs }
        // Without whole-recording binding, any zero-duration lexical token rejects the reply.
        if (zeroDurationTokens.isNotEmpty() && !wholeRecordingBound) return null
        // A token at 400..400 next to 400..650 passes. A token at 500..500 between 400..480 and
        // 520..650 fails.
        if (zeroDurationTokens.any { (index, token) ->
                listOfNotNull(lexical.getOrNull(index - 1), lexical.getOrNull(index + 1)).none {
                    it.endMs > it.startMs && (token.startMs == it.startMs || token.startMs == it.endMs)
                }
            }) return null
        // A selection failure counts as no selection, which leaves the burst fallback for bound
        // recordings.
        val selected = try { OrkiShortVoiceMeasurement.selection(pcm, CAPTURE_MAX_MS.toInt()) } catch (error: IllegalArgumentException) { null }
        if (selected != null && shortReplyShape(selected.metrics)) {
            // Token milliseconds times 16 are compared with sample indices. A token at 100..300 ms
            // covers samples 1600..4800 and must overlap the selection.
            if (!wholeRecordingBound && !lexical.any { (it.startMs * 16L) < selected.end && (it.endMs * 16L) > selected.start }) {
                return null
            }
            // Sample indices are converted back to milliseconds by integer division by 16.
            return OrkiSpeakerPolicy.Span(selected.start / 16, selected.end / 16)
        }
        return if (wholeRecordingBound) wordBurst(lexical, pcm) else null
    }

    /**
     * A 400 ms reply with 280 ms voiced gives a ratio of 0.70 and passes, provided there is one
     * burst and no gap over 60 ms.
     */
    private fun shortReplyShape(measured: OrkiShortVoiceMeasurement.Metrics): Boolean = measured.durationMs in 120..1_000 && measured.bursts == 1 && measured.largestGapMs <= 60 && measured.voicedMs.toDouble() / measured.durationMs >= 0.70

    /**
     * Splits the recording into 20 ms energy runs and measures the single run that lies near the
     * token times.
     */
    private fun wordBurst(lexical: List<OrkiSpeakerPolicy.Token>, pcm: ShortArray): OrkiSpeakerPolicy.Span? {
        // Tramas de 20 ms (320 muestras) con energía media de al menos 300².
        val frames = (0 until pcm.size / 320).filter { frame ->
            (0 until 320).sumOf { val sample = pcm[frame * 320 + it].toDouble(); sample * sample } / 320 >= 300.0 * 300.0
        }
        if (frames.isEmpty()) return null
        // Consecutive active frames are grouped into runs, starting a new run wherever the silent
        // gap exceeds BURST_SPLIT_MS.
        val runs = mutableListOf<IntRange>()
        var start = frames.first(); var last = frames.first()
        frames.drop(1).forEach { frame ->
            if (((frame - last - 1) * 20) > BURST_SPLIT_MS) { runs += start..last; start = frame }
            last = frame
        }
        // The loop appends only closed runs, so the final open run is added here.
        runs += start..last
        val wordStart = lexical.minOf { it.startMs } - WORD_MARGIN_MS
        val wordEnd = lexical.maxOf { it.endMs } + WORD_MARGIN_MS
        // With tokens at 1000..1300 ms the window is 750..1550 ms, so a run of frames 40..60
        // (800..1220 ms) overlaps it.
        val candidates = runs.filter { run -> run.first * 20 < wordEnd && (run.last + 1) * 20 > wordStart }
        // No overlapping run, or several, leaves the word's position ambiguous, so no span is
        // produced.
        if (candidates.size != 1) return null
        val region = candidates.single()
        // The end is clamped because a whole final frame could extend past the PCM.
        val regionStart = region.first * 320; val regionEnd = minOf(pcm.size, (region.last + 1) * 320)
        val regionPcm = pcm.copyOfRange(regionStart, regionEnd)
        try {
            val selection = try { OrkiShortVoiceMeasurement.selection(regionPcm) } catch (error: IllegalArgumentException) { null } ?: return null
            if (!shortReplyShape(selection.metrics)) return null
            // The selection is relative to the copied region, so regionStart is added back before
            // converting to milliseconds.
            return OrkiSpeakerPolicy.Span(((regionStart + selection.start) / 16), ((regionStart + selection.end) / 16))
        } finally { regionPcm.fill(0) }
    }

    /**
     * A token counts as lexical if any character is a letter, a digit or a non-spacing mark.
     */
    private fun lexicalTokens(tokens: List<OrkiSpeakerPolicy.Token>): List<OrkiSpeakerPolicy.Token> =
        tokens.filter { it.text.any { character -> character.isLetterOrDigit() || Character.getType(character) == Character.NON_SPACING_MARK.toInt() } }

    /**
     * Reports counts matching the checks in replyWindowChecked without rejecting anything, where
     * samples plays the role of the PCM size.
     */
    fun replyTimingFacts(tokens: List<OrkiSpeakerPolicy.Token>, samples: Int): Array<Pair<String, Any>> {
        val lexical = lexicalTokens(tokens)
        return arrayOf(
            "lexicalTokens" to lexical.size,
            "zeroDurations" to lexical.count { it.endMs == it.startMs },
            "reversedDurations" to lexical.count { it.endMs < it.startMs },
            "missingSpeakers" to lexical.count { it.speaker.isNullOrBlank() },
            "speakerCount" to lexical.mapNotNull { it.speaker?.takeIf(String::isNotBlank) }.distinct().size,
            "negativeStarts" to lexical.count { it.startMs < 0 },
            "outsidePcm" to lexical.count { it.endMs.toLong() * 16 > samples },
            "ordered" to lexical.zipWithNext().all { it.second.startMs >= it.first.startMs },
        )
    }

    /**
     * Delegates the choice of samples to OrkiShortReplyPolicy.sample. prepare turns its
     * IllegalArgumentException into AudioRetry.
     */
    fun selected(pcm: ShortArray, enrollment: Boolean = false): ShortArray =
        OrkiShortReplyPolicy.sample(pcm, enrollment)

    /** Cuenta las tramas activas de 20 ms que quedan fuera de [span]. */
    fun outsideActiveFrames(pcm: ShortArray, span: OrkiSpeakerPolicy.Span): Int =
        (0 until pcm.size / 320).count { frame ->
            val frameStartMs = frame * 20
            // Any frame that overlaps the span at all is excluded. For a span of 100..250 ms,
            // frames starting from 80 to 240 ms are not counted.
            !(frameStartMs + 20 > span.startMs && frameStartMs < span.endMs) &&
                (0 until 320).sumOf { val sample = pcm[frame * 320 + it].toDouble(); sample * sample } / 320 >= 300.0 * 300.0
        }

    /**
     * The record is valid only for the same valid scope, version 2 and this file's type, size and
     * word, a lifetime of exactly PROFILE_TTL_MS, and now inside [createdAt, expiresAt).
     */
    data class Record(val version: Int, val type: String, val scope: Scope, val dimensions: Int, val word: String, val revision: String, val createdAt: Long, val expiresAt: Long) { fun valid(current: Scope, now: Long): Boolean = scope == current && current.valid() && version == 2 && type == TYPE && dimensions == DIMENSIONS && word == WORD && revision.isNotBlank() && createdAt > 0 && now >= createdAt && expiresAt > createdAt && expiresAt - createdAt == PROFILE_TTL_MS && now < expiresAt }
    /**
     * Enrollment session opened by afterAndroidCredential. Every call must present the same scope
     * and grant within the grant window.
     */
    class Registration private constructor(private val scope: Scope, private val grant: String, private val issuedAt: Long, private val expiresAt: Long) : java.io.Closeable {
        class Material private constructor(internal val scope: Scope, internal val revision: String, private val completedAt: Long, private val expiresAt: Long, internal val vector: FloatArray) : java.io.Closeable {
            private var consumed = false
            /**
             * Can be called only once. On a scope change or a time outside the window the vector
             * is zeroed before throwing; otherwise the caller gets a copy.
             */
            @Synchronized internal fun take(current: Scope, now: Long): FloatArray { check(!consumed) { "La inscripción ya se usó." }; consumed = true; if (current != scope || !current.valid() || now < completedAt || now >= expiresAt) { vector.fill(0f); error("La inscripción cambió o venció.") }; return vector.copyOf() }
            override fun close() { consumed = true; vector.fill(0f) }
            /**
             * Each material receives a random UUID as its revision.
             */
            companion object { internal fun authenticated(scope: Scope, vector: FloatArray, completedAt: Long, expiresAt: Long): Material = Material(scope, UUID.randomUUID().toString(), completedAt, expiresAt, vector) }
        }
        /**
         * vectors holds the accepted unit embeddings, and seen holds ids of accepted samples only,
         * not merely prepared ones.
         */
        private val vectors = mutableListOf<FloatArray>(); private val seen = mutableSetOf<String>(); private var closed = false
        class Prepared private constructor(
            internal val owner: Registration,
            internal val id: String,
            internal val startedAt: Long,
            internal val completedAt: Long,
            internal val vector: FloatArray,
        ) : java.io.Closeable {
            internal var consumed = false
            /**
             * Closing zeroes the vector, so accept must copy it before its finally runs.
             */
            override fun close() { consumed = true; vector.fill(0f) }

            companion object {
                internal fun fromFreshCapture(
                    owner: Registration,
                    id: String,
                    startedAt: Long,
                    completedAt: Long,
                    vector: FloatArray,
                ): Prepared = Prepared(owner, id, startedAt, completedAt, vector)
            }
        }
        /**
         * The grant is checked against end, the capture must start no earlier than issuedAt and
         * last at most CAPTURE_MAX_MS, and the id must not already be accepted. Two prepares with
         * the same id can both succeed; accept rejects the second.
         */
        @Synchronized
        fun prepare(
            current: Scope, suppliedGrant: String, id: String, start: Long, end: Long,
            pcm: ShortArray, embedSelected: (ShortArray) -> FloatArray,
        ): Prepared {
            validate(current, suppliedGrant, end)
            require(id.matches(Regex("[A-Za-z0-9-]{1,80}")) && id !in seen && start >= issuedAt && end > start && end - start <= CAPTURE_MAX_MS)
            check(vectors.size < 3)
            val selected = try { selected(pcm, enrollment = true) }
            catch (error: IllegalArgumentException) { throw AudioRetry(error.message ?: "Faltó una palabra clara; repetí sólo esta muestra.") }
            try {
                // The raw embedding is zeroed once its normalized copy is made, and the selected
                // PCM is zeroed in the outer finally.
                val speaker = embedSelected(selected)
                try { return Prepared.fromFreshCapture(this, id, start, end, unit(speaker)) }
                finally { speaker.fill(0f) }
            } finally { selected.fill(0) }
        }
        /**
         * Returns the new sample count. The sample is closed in every case, so a Prepared can be
         * offered only once even if a check fails.
         */
        @Synchronized
        fun accept(sample: Prepared, current: Scope, suppliedGrant: String, now: Long): Int {
            try {
                validate(current, suppliedGrant, now)
                // Acceptance must come within CAPTURE_MAX_MS of completedAt, and seen.add runs
                // last, so an id is recorded only if every earlier check passed.
                check(sample.owner === this && !sample.consumed && sample.startedAt >= issuedAt && now >= sample.completedAt && now - sample.completedAt <= CAPTURE_MAX_MS && vectors.size < 3 && seen.add(sample.id))
                vectors += unit(sample.vector)
                return vectors.size
            } finally { sample.close() }
        }
        @Synchronized
        fun finish(current: Scope, suppliedGrant: String, now: Long): Material {
            validate(current, suppliedGrant, now)
            check(vectors.size == 3)
            // The material expires with the grant, not after PROFILE_TTL_MS. The registration
            // closes afterwards, whether or not this succeeds.
            val centered = center(vectors)
            try { return Material.authenticated(scope, centered.copyOf(), now, expiresAt) }
            finally { centered.fill(0f); close() }
        }
        @Synchronized
        fun sampleCount(): Int = vectors.size
        @Synchronized
        override fun close() { closed = true; vectors.forEach { it.fill(0f) }; vectors.clear(); seen.clear() }
        /**
         * Any mismatch closes the registration before throwing, so one invalid call ends the whole
         * enrollment.
         */
        private fun validate(current: Scope, suppliedGrant: String, now: Long) { if (closed || current != scope || !current.valid() || suppliedGrant != grant || now < issuedAt || now >= expiresAt) { close(); error("La autorización o el perfil cambió o venció.") } }
        companion object {
            fun afterAndroidCredential(
                scope: Scope,
                grant: String,
                issuedAt: Long,
                expiresAt: Long,
                credentialSucceeded: Boolean,
            ): Registration {
                // credentialSucceeded must be true, and the grant window must be positive and no
                // longer than GRANT_TTL_MS.
                require(credentialSucceeded && scope.valid() && grant.isNotBlank() && issuedAt >= 0 && expiresAt > issuedAt && expiresAt - issuedAt <= GRANT_TTL_MS)
                return Registration(scope, grant, issuedAt, expiresAt)
            }
        }
    }

}
