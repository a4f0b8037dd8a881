/*
 * Decides whether a recorded utterance can be credited to a single enrolled speaker, working from
 * transcript tokens (each with a speaker label and millisecond marks) and PCM audio indexed at 16
 * samples per millisecond. Tokens are first validated and merged into phrase spans, which gate on
 * minimum length and select audio slices. Per-speaker cosine scores between 256-value embeddings,
 * together with the loudness of each voice, then pick one owner or reject the turn. Some short or
 * weak rejections can still be trusted as follow-ups inside a verified conversation. Audio level
 * checks and the mapping of outcomes to Spanish user messages complete the policy, and no mutable
 * state is shared between calls.
 */
package com.example.cvadeal_mobile.orki

import java.text.Normalizer
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sqrt

internal object OrkiSpeakerPolicy {
    /**
     * Thresholds are in milliseconds; enrollment needs 1800 ms of total length and 1800 ms of
     * voiced audio.
     */
    const val MIN_SPEECH_MS = 1800
    const val MIN_REQUEST_SPEECH_MS = 1000
    const val MIN_REQUEST_VOICED_MS = 700
    /**
     * Length of the window after a token's start that wordLevel measures.
     */
    const val WORD_LEVEL_MS = 200
    /**
     * Slack added after a phrase end, both when bounding phrase length and when looking for other
     * voices inside a phrase.
     */
    const val TOKEN_TAIL_MS = 250
    /**
     * Lead before a chosen phrase in which another voice's token still counts as inside it.
     */
    const val PHRASE_EDGE_MS = 150
    /**
     * Another voice is near when its word level exceeds this fraction of the owner's median level.
     */
    const val FAR_RATIO = 0.5

    internal const val MODEL_ID = "wespeaker-resnet34-lm-hamming-v1"
    internal const val MODEL_SHA =
        "3026a67b913da9bb59d5e3526f86d905f830503c7b65cac0a5f53571e753697e"
    internal const val ENROLL_COSINE = 0.65
    /**
     * In chooseOwner, a speaker needs at least this cosine to count as an owner.
     */
    internal const val ACCEPT_COSINE = 0.45
    /**
     * Lower bound that lets a DIFFERENT_VOICE result pass as a follow-up; in chooseOwner, voices
     * scoring below it are treated as known distinct voices.
     */
    internal const val FOLLOW_UP_COSINE = 0.30
    internal const val MAX_COMPARED_VOICES = 3

    val ENROLLMENT_MINIMUM = SpeechMinimum(durationMs = MIN_SPEECH_MS, voicedMs = MIN_SPEECH_MS)
    /**
     * spans compares by data-class equality, so any SpeechMinimum equal to 1000/700 selects the
     * bounded PCM basis.
     */
    val REQUEST_MINIMUM = SpeechMinimum(
        durationMs = MIN_REQUEST_SPEECH_MS,
        voicedMs = MIN_REQUEST_VOICED_MS
    )

    /**
     * Times are milliseconds; a null or blank speaker means the token is unattributed.
     */
    internal data class Token(
        val text: String,
        val speaker: String?,
        val startMs: Int,
        val endMs: Int
    )

    /**
     * A null cosine means no score exists for that speaker; failure is that speaker's own result,
     * read by aloneFailure.
     */
    internal data class VoiceScore(
        val speaker: String,
        val cosine: Double?,
        val failure: Failure? = null
    )

    internal data class Span(val startMs: Int, val endMs: Int)

    internal data class SpeechMinimum(val durationMs: Int, val voicedMs: Int)

    /**
     * RAW_MARKS measures merged phrases exactly as marked; BOUNDED_PCM measures them after adding
     * the tail and clipping to the next phrase and to the audio length.
     */
    private enum class DurationBasis { RAW_MARKS, BOUNDED_PCM }

    internal enum class Failure {
        PROFILE,
        ATTRIBUTION,
        MULTIPLE_VOICES,
        SHORT,
        QUALITY,
        DIFFERENT_VOICE,
        MODEL,
        SESSION
    }

    /**
     * alone holds the failure that would apply if the chosen voice had spoken alone, which
     * nearReplyTrusted reads.
     */
    internal data class Decision(
        val failure: Failure? = null,
        val cosine: Double? = null,
        val owner: String? = null,
        val alone: Failure? = null
    ) {
        val accepted: Boolean get() = failure == null
    }

    internal data class QualityMetrics(
        val durationMs: Double,
        val rms: Double?,
        val clippedRatio: Double?,
        val voicedMs: Int?,
        val accepted: Boolean
    )

    internal data class AttributionMetrics(
        val meaningfulTokens: Int,
        val missingSpeakers: Int,
        val negativeStarts: Int,
        val nonPositiveDurations: Int,
        val outsidePcm: Int,
        val validSpeakers: Int,
        val minStartMs: Int,
        val maxEndMs: Int,
        val missingEnds: Int,
        val zeroDurations: Int,
        val reversedDurations: Int
    )

    /**
     * Counts problems among tokens that contain a letter or digit, using the same checks
     * spansInternal rejects on, so a rejection can be explained; minStartMs and maxEndMs are -1
     * when there is no such token.
     */
    fun attributionMetrics(
        tokens: List<Token>,
        sampleCount: Int
    ): AttributionMetrics {
        val meaningful = tokens.filter { token -> token.text.any(Char::isLetterOrDigit) }
        return AttributionMetrics(
            meaningfulTokens = meaningful.size,
            missingSpeakers = meaningful.count { it.speaker.isNullOrBlank() },
            negativeStarts = meaningful.count { it.startMs < 0 },
            nonPositiveDurations = meaningful.count { it.endMs <= it.startMs },
            outsidePcm = meaningful.count { (it.endMs.toLong() * 16_000L) / 1_000L > sampleCount + 1_600L },
            validSpeakers = meaningful.mapNotNull { it.speaker }.filter { it.isNotBlank() }.distinct().size,
            minStartMs = meaningful.minOfOrNull { it.startMs } ?: -1,
            maxEndMs = meaningful.maxOfOrNull { it.endMs } ?: -1,
            missingEnds = meaningful.count { it.endMs < 0 },
            zeroDurations = meaningful.count { it.startMs >= 0 && it.endMs == it.startMs },
            reversedDurations = meaningful.count {
                // Unlike nonPositiveDurations, this count only considers tokens whose marks are
                // both non-negative.
                it.startMs >= 0 && it.endMs >= 0 && it.endMs < it.startMs
            }
        )
    }

    // Una confirmación sola solo es continuación de una respuesta ya validada.
    fun followUpTrusted(
        failure: Failure?,
        cosine: Double?,
        first: Boolean,
        sinceVerifiedMs: Long?,
        singleVoice: Boolean,
        conversationMs: Long
    ): Boolean {
        // Rejects first turns, already-accepted decisions and mixed voices; a null sinceVerifiedMs
        // is not in the range, so it also returns false.
        if (first || failure == null || !singleVoice || sinceVerifiedMs !in 0..conversationMs) {
            return false
        }
        // Only SHORT, or DIFFERENT_VOICE with a cosine of at least 0.30, passes: 0.35 is trusted,
        // while 0.25 is not.
        return failure == Failure.SHORT ||
            (failure == Failure.DIFFERENT_VOICE && cosine != null && cosine >= FOLLOW_UP_COSINE)
    }

    /**
     * True only for a single voice whose entire text is a bare "sí", "si" or "no".
     */
    fun trustedBareReply(tokens: List<Token>): Boolean {
        if (!singleVoice(tokens)) return false
        val text = tokens.joinToString("") { it.text }
            .let { Normalizer.normalize(it, Normalizer.Form.NFC) }
            .trim()
            .lowercase(Locale.ROOT)
        // NFC keeps "í" as one character for [ií]; punctuation may surround the word but nothing
        // else, so "¡Sí!" matches and "sí, claro" does not.
        return Regex("[¡!., ]*(s[ií]|no)[!., ]*").matches(text)
    }

    fun singleVoice(tokens: List<Token>): Boolean {
        tokens.filter { token -> token.text.any(Char::isLetterOrDigit) }.apply {
            // Tokens without letters or digits are ignored, but an empty result or any unlabeled
            // spoken token makes this false.
            if (isEmpty() || any { it.speaker.isNullOrBlank() }) return false
            return map { it.speaker }.distinct().size == 1
        }
    }

    /**
     * Converts each span to sample indices (ms × 16), clamps them to the buffer and concatenates
     * the slices; overlapping spans are copied twice.
     */
    fun joined(pcm: ShortArray, spans: List<Span>): ShortArray {
        val ranges = spans.map {
            ((it.startMs * 16).coerceAtLeast(0) until (it.endMs * 16).coerceAtMost(pcm.size))
        }
        // A span whose clamped end falls before its start yields an empty range and contributes
        // zero samples.
        return ShortArray(ranges.sumOf { max(0, it.last - it.first + 1) }).also { output ->
            var destination = 0
            ranges.forEach { range ->
                if (!range.isEmpty()) {
                    pcm.copyInto(output, destination, range.first, range.last + 1)
                    destination += range.last - range.first + 1
                }
            }
        }
    }

    fun spans(
        tokens: List<Token>,
        sampleCount: Int,
        minimum: SpeechMinimum = ENROLLMENT_MINIMUM
    ): Pair<Failure?, List<Span>> =
        spansInternal(
            tokens = tokens,
            sampleCount = sampleCount,
            minimum = minimum,
            durationBasis = if (minimum == REQUEST_MINIMUM) {
                DurationBasis.BOUNDED_PCM
            } else {
                DurationBasis.RAW_MARKS
            }
        )

    /**
     * Applies the request minimum to the raw marks and reports only SHORT; any other failure, or a
     * pass, yields null.
     */
    internal fun publicGreetingShortFailure(tokens: List<Token>, sampleCount: Int): Failure? =
        spansInternal(tokens, sampleCount, REQUEST_MINIMUM, DurationBasis.RAW_MARKS).first
            .takeIf { it == Failure.SHORT }

    /**
     * Checks run in this order: token validity, one speaker, zero-length tokens, then total
     * length, so the first failing check decides the result.
     */
    private fun spansInternal(
        tokens: List<Token>,
        sampleCount: Int,
        minimum: SpeechMinimum,
        durationBasis: DurationBasis
    ): Pair<Failure?, List<Span>> {
        val meaningful = tokens.filter { token -> token.text.any(Char::isLetterOrDigit) }
        // More than 8000 spoken tokens is treated as an attribution failure.
        if (meaningful.isEmpty() || meaningful.size > 8_000) {
            return Failure.ATTRIBUTION to emptyList()
        }
        if (meaningful.any {
                it.speaker.isNullOrBlank() ||
                    it.startMs < 0 ||
                    it.endMs < it.startMs ||
                    (it.endMs.toLong() * 16_000L) / 1_000L > sampleCount + 1_600L
            }
        ) {
            return Failure.ATTRIBUTION to emptyList()
        }
        // Null and blank labels were already rejected, so exactly one distinct label remains on
        // success.
        if (meaningful.map { it.speaker }.distinct().size != 1) {
            return Failure.MULTIPLE_VOICES to emptyList()
        }
        // Un token de duración cero solo se acepta si una palabra vecina lo cubre.
        for (index in meaningful.indices) {
            val token = meaningful[index]
            // Neighbors are taken in the given token order, before sorting.
            if (token.startMs == token.endMs &&
                !coveredInteriorPoint(meaningful, index)
            ) {
                return Failure.ATTRIBUTION to emptyList()
            }
        }
        val sorted = meaningful.sortedBy { it.startMs }
        val phrases = mutableListOf<Span>()
        for (token in sorted) {
            val current = phrases.lastOrNull()
            // A gap of more than 800 ms starts a new phrase: with tokens 0–300, 900–1200 and
            // 2100–2400, the first two merge to 0–1200, and 2100 > 2000 opens a second phrase.
            if (current == null || token.startMs > current.endMs + 800) {
                phrases += Span(token.startMs, token.endMs)
            } else {
                phrases[phrases.lastIndex] = Span(current.startMs, max(current.endMs, token.endMs))
            }
        }
        // Integer division: 40000 samples gives 2500 ms.
        val maxPcmMs = sampleCount / 16
        val durationBasePhrases = phrases.mapIndexed { index, phrase ->
            val nextStart = phrases.getOrNull(index + 1)
                ?.startMs
                ?.coerceAtMost(maxPcmMs)
                ?: maxPcmMs
            val start = phrase.startMs.coerceAtMost(maxPcmMs)
            // Adds the 250 ms tail, capped at the next phrase start or the audio end: phrases
            // 0–1200 and 2100–2400 with 2500 ms of audio become 0–1450 and 2100–2500, totalling
            // 1850 ms against 1500 ms raw.
            val end = (phrase.endMs + TOKEN_TAIL_MS)
                .coerceAtMost(nextStart)
                .coerceAtLeast(start)
            Span(start, end)
        }
        val durationPhrases = when (durationBasis) {
            DurationBasis.RAW_MARKS -> phrases
            DurationBasis.BOUNDED_PCM -> durationBasePhrases
        }
        // Only the duration part of the minimum is checked here.
        if (durationPhrases.sumOf { span -> span.endMs - span.startMs } < minimum.durationMs) {
            return Failure.SHORT to emptyList()
        }
        // Bounded spans are returned whichever basis decided the length.
        return null to durationBasePhrases
    }

    /**
     * A zero-length token is covered only when it has a neighbor on each side, both neighbors have
     * positive length, and its point lies inside one of them.
     */
    private fun coveredInteriorPoint(
        tokens: List<Token>,
        index: Int
    ): Boolean {
        if (index <= 0 || index >= tokens.lastIndex) return false
        val before = tokens[index - 1]
        val point = tokens[index].startMs
        val after = tokens[index + 1]
        return before.endMs > before.startMs &&
            after.endMs > after.startMs &&
            before.startMs <= point &&
            after.endMs >= point &&
            ((before.startMs <= point && point <= before.endMs) ||
                (after.startMs <= point && point <= after.endMs))
    }

    /**
     * Zero-length words are dropped first, so the zero-length check in spansInternal never fails
     * for them.
     */
    fun voiceSpans(
        words: List<Token>,
        sampleCount: Int,
        minimum: SpeechMinimum
    ): Pair<Failure?, List<Span>> =
        spans(
            tokens = words.filter { it.endMs != it.startMs },
            sampleCount = sampleCount,
            minimum = minimum
        )

    /**
     * Groups spoken, labeled tokens by speaker; the linked map keeps the order in which speakers
     * first appear.
     */
    fun speakerGroups(tokens: List<Token>): Map<String, List<Token>> {
        val output = linkedMapOf<String, MutableList<Token>>()
        tokens.forEach { token ->
            val speaker = token.speaker
            if (token.text.any(Char::isLetterOrDigit) && !speaker.isNullOrBlank()) {
                output.getOrPut(speaker) { mutableListOf() } += token
            }
        }
        return output
    }

    /**
     * dropped counts the other voices' spoken tokens; nearPath is true when no score reached the
     * owner threshold.
     */
    internal data class OwnerChoice(
        val failure: Failure?,
        val reason: OwnerReason,
        val speaker: String? = null,
        val cosine: Double? = null,
        val dropped: Int = 0,
        val alone: Failure? = null,
        val nearPath: Boolean = false
    )

    internal enum class OwnerReason {
        CHOSEN, NONE, TWO_OWNERS, NEGATION, INSIDE, NEAR, NEAR_REPLY
    }

    fun chooseOwner(
        tokens: List<Token>,
        scores: List<VoiceScore>,
        pcm: ShortArray
    ): OwnerChoice {
        val groups = speakerGroups(tokens)
        // Owners must both appear in the transcript and score at least 0.45.
        val owners = scores.filter {
            groups.containsKey(it.speaker) && it.cosine != null && it.cosine >= ACCEPT_COSINE
        }
        // The highest cosine over every score, including speakers absent from the transcript.
        val maxCosine = scores.mapNotNull { it.cosine }.maxOrNull()
        if (owners.size > 1) {
            return OwnerChoice(Failure.MULTIPLE_VOICES, OwnerReason.TWO_OWNERS, cosine = maxCosine)
        }
        val owner = owners.singleOrNull()
        // Sin coincidencia, se toma la voz más sonora si su puntaje permite una respuesta sola.
        val soleFallback = if (owner == null) {
            // maxByOrNull keeps the first group on a tie in median level, and the first score
            // listed for that speaker is used.
            groups.entries
                .maxByOrNull { voiceLevel(pcm, it.value) }
                ?.let { largest -> scores.firstOrNull { it.speaker == largest.key } }
                ?.takeIf { aloneFailure(it) != null }
        } else {
            null
        }
        val alone = soleFallback?.let(::aloneFailure)
        // With neither an owner nor a usable fallback, the result is MULTIPLE_VOICES with reason
        // NONE.
        val chosen = owner ?: soleFallback ?: return OwnerChoice(
            Failure.MULTIPLE_VOICES,
            OwnerReason.NONE,
            cosine = maxCosine
        )
        // getValue cannot miss here, because both an owner and the fallback come from speakers
        // present in groups.
        val chosenTokens = groups.getValue(chosen.speaker)
        // Una negación dicha por otra voz anula la elección.
        words(tokens).forEach { (speaker, word) ->
            if (speaker != chosen.speaker && word in NEGATIONS) {
                return rejectOwner(chosen, owner, OwnerReason.NEGATION)
            }
        }
        // Unlabeled spoken tokens also count as other voices, since a null speaker never equals
        // the chosen one.
        val others = tokens.filter {
            it.text.any(Char::isLetterOrDigit) && it.speaker != chosen.speaker
        }
        val chosenPhrases = phrases(chosenTokens)
        others.forEach { token ->
            chosenPhrases.forEach { phrase ->
                if (token.startMs in (phrase.startMs - PHRASE_EDGE_MS)..(phrase.endMs + TOKEN_TAIL_MS)) {
                    return rejectOwner(chosen, owner, OwnerReason.INSIDE)
                }
            }
        }
        // Con un propietario confirmado, las voces ya reconocidas como distintas (coseno bajo)
        // no cuentan como voces cercanas.
        val ownerNear = if (owner == null) {
            emptySet<String>()
        } else {
            scores
                .filter {
                    it.speaker != chosen.speaker &&
                        it.cosine != null &&
                        it.cosine < FOLLOW_UP_COSINE
                }
                .map { it.speaker }
                .toSet()
        }
        // Otra voz cuya palabra supera la mitad del nivel típico (mediana) del propietario es cercana.
        val ownerLevel = voiceLevel(pcm, chosenTokens)
        others.forEach { token ->
            if (token.speaker !in ownerNear && wordLevel(pcm, token) > FAR_RATIO * ownerLevel) {
                return rejectOwner(chosen, owner, OwnerReason.NEAR)
            }
        }
        // The fallback voice is still rejected, but its speaker and alone failure are kept so
        // nearReplyTrusted can reconsider it.
        if (owner == null) {
            return OwnerChoice(
                Failure.MULTIPLE_VOICES,
                OwnerReason.NEAR_REPLY,
                speaker = chosen.speaker,
                cosine = chosen.cosine,
                dropped = others.size,
                alone = alone,
                nearPath = true
            )
        }
        return OwnerChoice(
            failure = null,
            reason = OwnerReason.CHOSEN,
            speaker = chosen.speaker,
            cosine = chosen.cosine,
            dropped = others.size,
            alone = null
        )
    }

    /**
     * A rejection records no speaker; nearPath marks whether the turn came from the fallback path.
     */
    private fun rejectOwner(chosen: VoiceScore, owner: VoiceScore?, reason: OwnerReason) =
        OwnerChoice(
            failure = Failure.MULTIPLE_VOICES,
            reason = reason,
            cosine = chosen.cosine,
            nearPath = owner == null
        )

    /**
     * Returns a result only when the speaker's own failure could still pass as a lone follow-up,
     * using the same rule as followUpTrusted.
     */
    private fun aloneFailure(score: VoiceScore): Failure? = when {
        score.failure == Failure.SHORT -> Failure.SHORT
        score.failure == Failure.DIFFERENT_VOICE &&
            score.cosine != null &&
            score.cosine >= FOLLOW_UP_COSINE -> Failure.DIFFERENT_VOICE
        else -> null
    }

    fun nearReplyTrusted(
        decision: Decision,
        first: Boolean,
        readback: Boolean,
        ownerTokens: List<Token>,
        sinceVerifiedMs: Long?,
        conversationMs: Long
    ): Boolean {
        // Applies only to NEAR_REPLY-style decisions, which carry an alone failure, an owner and
        // MULTIPLE_VOICES.
        val alone = decision.alone ?: return false
        if (first || decision.failure != Failure.MULTIPLE_VOICES || decision.owner == null) return false
        // During a readback, a short bare "sí" or "no" is trusted without checking the
        // verification window.
        if (readback && alone == Failure.SHORT && trustedBareReply(ownerTokens)) return true
        // Otherwise the follow-up rules apply, with the owner treated as the only voice.
        return followUpTrusted(
            failure = alone,
            cosine = decision.cosine,
            first = false,
            sinceVerifiedMs = sinceVerifiedMs,
            singleVoice = true,
            conversationMs = conversationMs
        )
    }

    fun voiceLevel(pcm: ShortArray, words: List<Token>): Double {
        if (words.isEmpty()) return 0.0
        // Picks the upper middle of the sorted levels: with four words it takes index 2, the third
        // smallest.
        return words.map { wordLevel(pcm, it) }.sorted()[words.size / 2]
    }

    /**
     * Joins the speaker's tokens, collapses runs of whitespace into single spaces and strips
     * leading punctuation, so ", hola" becomes "hola".
     */
    fun ownerText(tokens: List<Token>, speaker: String): String {
        // Los tokens sin orador y sin letras (espacios, puntuación) se conservan junto al texto
        // del orador.
        val text = tokens
            .filter { token ->
                val spoken = token.text.any(Char::isLetterOrDigit)
                token.speaker == speaker || (token.speaker.isNullOrBlank() && !spoken)
            }
            .joinToString("") { it.text }
            .replace(Regex("\\s+"), " ")
            .trim()
        return text.trimStart(',', '.', ';', ':', '?', '!').trim()
    }

    /**
     * RMS over the first 200 ms (3200 samples) from the token's start, clamped to the buffer; the
     * token's end mark is not used, and an empty window gives 0.
     */
    fun wordLevel(pcm: ShortArray, token: Token): Double {
        val start = ((token.startMs.toLong() * 16L).coerceIn(0L, pcm.size.toLong())).toInt()
        val end = (((token.startMs.toLong() + WORD_LEVEL_MS) * 16L).coerceIn(
            start.toLong(),
            pcm.size.toLong()
        )).toInt()
        if (end == start) return 0.0
        var sum = 0.0
        for (index in start until end) {
            val value = pcm[index].toDouble()
            sum += value * value
        }
        return sqrt(sum / (end - start))
    }

    /**
     * Uses the same 800 ms gap rule as spansInternal.
     */
    private fun phrases(tokens: List<Token>): List<Span> {
        val output = mutableListOf<Span>()
        tokens.sortedBy { it.startMs }.forEach { token ->
            val current = output.lastOrNull()
            if (current == null || token.startMs > current.endMs + 800) {
                output += Span(token.startMs, token.endMs)
            } else {
                output[output.lastIndex] = Span(current.startMs, max(current.endMs, token.endMs))
            }
        }
        return output
    }

    /**
     * Rebuilds whole words from tokens: consecutive letter-bearing tokens from the same speaker
     * are joined unless a token begins with whitespace, and a token with no letters or digits
     * breaks the join.
     */
    private fun words(tokens: List<Token>): List<Pair<String?, String>> {
        val output = mutableListOf<Pair<String?, StringBuilder>>()
        var joinsAdjacentWordLetters = false
        tokens.forEach { token ->
            val word = token.text.filter { it.isLetterOrDigit() }
            if (word.isEmpty()) {
                joinsAdjacentWordLetters = false
            } else {
                val beginsWord = token.text.firstOrNull()?.isWhitespace() == true
                val startsNewWord = !joinsAdjacentWordLetters ||
                    beginsWord ||
                    output.last().first != token.speaker
                if (startsNewWord) output += token.speaker to StringBuilder()
                output.last().second.append(word)
                joinsAdjacentWordLetters = true
            }
        }
        // NFD followed by mark removal strips accents, so the tokens "can" and "célalo" become
        // "cancelalo" and match NEGATIONS.
        return output.map { (speaker, value) ->
            speaker to Normalizer.normalize(value.toString(), Normalizer.Form.NFD)
                .replace(Regex("\\p{M}+"), "")
                .lowercase(Locale.ROOT)
        }
    }

    // Palabras de negación o cancelación, sin acentos.
    private val NEGATIONS = setOf(
        "no", "ni", "nunca", "jamas", "tampoco", "sin", "nada", "nadie",
        "ningun", "ninguna", "ninguno", "cancela", "cancelalo", "cancelala", "cancelar",
        "cancelo", "anula", "anulalo", "anular", "frena", "espera", "deja", "dejalo",
        "olvidate", "olvidalo"
    )

    /**
     * Requires exactly 256 finite values and a norm above 1e-8; otherwise require throws
     * IllegalArgumentException.
     */
    fun unit(values: FloatArray): FloatArray {
        require(values.size == 256 && values.all { it.isFinite() })
        val norm = sqrt(values.sumOf { it.toDouble() * it.toDouble() })
        require(norm > 1e-8)
        return FloatArray(values.size) { (values[it] / norm).toFloat() }
    }

    fun cosine(a: FloatArray, b: FloatArray): Double {
        val x = unit(a)
        val y = unit(b)
        // Both vectors have unit length, so the dot product is the cosine, between -1 and 1.
        return x.indices.sumOf { x[it].toDouble() * y[it] }
    }

    fun quality(pcm: ShortArray): Boolean = qualityMetrics(pcm).accepted

    fun qualityMetrics(
        pcm: ShortArray,
        minimum: SpeechMinimum = ENROLLMENT_MINIMUM
    ): QualityMetrics {
        val duration = pcm.size / 16.0
        // Audio shorter than the minimum duration, or longer than 960000 samples (60 s), is
        // rejected with only its duration filled in.
        if (pcm.size < 16 * minimum.durationMs || pcm.size > 960_000) {
            return QualityMetrics(duration, null, null, null, false)
        }
        val rms = sqrt(pcm.sumOf { it.toDouble() * it.toDouble() } / pcm.size)
        // Samples at magnitude 32700 or above count as clipped.
        val clipped = pcm.count { abs(it.toInt()) >= 32_700 }.toDouble() / pcm.size
        val voicedMs = (0 until pcm.size / 320).count { frame ->
            // Dos centésimas de segundo equivalen a 320 muestras; una trama cuenta como voz
            // si su RMS llega a 100.
            val sum = (frame * 320 until frame * 320 + 320).sumOf {
                pcm[it].toDouble() * pcm[it].toDouble()
            }
            // A mean square of 10000 equals an RMS of 100; for example, 40 voiced frames out of
            // 100 give 800 ms.
            sum / 320.0 >= 10_000.0
        } * 20
        val accepted = rms >= 100.0 && clipped < 0.02 && voicedMs >= minimum.voicedMs
        return QualityMetrics(duration, rms, clipped, voicedMs, accepted)
    }

    /**
     * Checks against the enrollment thresholds in a fixed order and reports the first one that
     * fails.
     */
    fun qualityMessage(metrics: QualityMetrics): String = when {
        metrics.durationMs < MIN_SPEECH_MS -> "Ese fragmento fue demasiado breve para comprobar tu voz."
        metrics.durationMs > 60_000 -> "La grabación fue demasiado larga para comprobar tu voz."
        metrics.rms != null && metrics.rms < 100.0 -> "El volumen de ese fragmento fue demasiado bajo."
        metrics.clippedRatio != null && metrics.clippedRatio >= 0.02 -> "Ese fragmento quedó saturado."
        metrics.voicedMs != null && metrics.voicedMs < MIN_SPEECH_MS ->
            "Faltó voz clara suficiente en una parte de la grabación. El volumen por sí solo no alcanza para comprobar tu voz."
        else -> "No pude comprobar tu voz en toda la grabación."
    }

    fun message(failure: Failure): String = when (failure) {
        Failure.PROFILE -> "No reconocí tu voz: todavía no hay un perfil guardado. No ejecuté la orden."
        Failure.MULTIPLE_VOICES -> "No reconocí tu voz: había más de una. No ejecuté la orden."
        Failure.SHORT -> "No reconocí tu voz: la frase fue demasiado breve. No ejecuté la orden."
        Failure.QUALITY -> "No reconocí tu voz: no hubo audio claro. No ejecuté la orden."
        Failure.DIFFERENT_VOICE -> "No reconocí tu voz. No ejecuté la orden."
        Failure.ATTRIBUTION -> "No reconocí tu voz en esta grabación. No ejecuté la orden."
        Failure.MODEL -> "No reconocí tu voz: la verificación no está disponible. No ejecuté la orden."
        Failure.SESSION -> "La sesión cambió. No ejecuté la orden."
    }
}
