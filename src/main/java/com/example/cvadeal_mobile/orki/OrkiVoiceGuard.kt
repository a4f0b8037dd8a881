package com.example.cvadeal_mobile.orki

/** Escalating spoken replies to rejected owner-voice checks.
 *
 * Only different-voice rejections on a wake turn raise the streak; they
 * escalate from the generic lines to the owner question and then to the
 * privacy warning. The streak lapses after [windowMs] without a new one.
 */
internal class OrkiVoiceGuard(private val windowMs: Long = WINDOW_MS) {
    /**
     * There is one rotation counter per escalation level, so repeated rejections at a level cycle
     * through its lines.
     */
    private val rotation = intArrayOf(0, 0, 0)
    private var streak = 0
    private var lastAt = 0L

    /** Consecutive addressed different-voice rejections within the current window. */
    val consecutive: Int get() = streak

    /** Resets the escalation after an accepted invocation. */
    fun accepted() {
        // Only the streak resets. The rotation counters and lastAt are kept.
        streak = 0
    }

    /** The line to speak, or null when the failure is not about the voice. */
    fun rejection(
        failure: OrkiSpeakerPolicy.Failure,
        wakeTurn: Boolean,
        nowMs: Long,
        ownerName: String?,
        // Tells whether a personalised line is available to be spoken.
        recorded: (String) -> Boolean = { false },
    ): String? {
        if (failure !in VOICE_FAILURES) return null
        // An expired window is cleared before counting. For example, a rejection more than 10
        // minutes after the last one starts again at 1.
        if (streak > 0 && nowMs - lastAt > windowMs) streak = 0
        // Only a different voice on a wake turn counts toward the escalation.
        val addressed = failure == OrkiSpeakerPolicy.Failure.DIFFERENT_VOICE &&
            wakeTurn
        if (addressed) {
            streak++
            lastAt = nowMs
        }
        val name = firstName(ownerName)
        // An unrecorded line becomes null, which listOfNotNull drops and the elvis operator
        // replaces.
        fun ifRecorded(line: String) = line.takeIf(recorded)
        // Non-addressed voice failures always use level 0 and leave the streak unchanged. The
        // third addressed rejection reaches the privacy warning.
        val index = if (!addressed) 0 else when {
            streak <= 1 -> 0
            streak == 2 -> 1
            else -> 2
        }
        val candidates = when (index) {
            0 -> FIRST
            1 -> listOfNotNull(
                OWNER_QUESTION,
                name?.let { ifRecorded(nameQuestion(it)) },
            )
            else -> listOf(name?.let { ifRecorded(privacyWarning(it)) }
                ?: PRIVACY_WARNING)
        }
        // The candidate count varies between 1, 2 and 3, so the counter is taken modulo the
        // current size.
        return candidates[rotation[index] % candidates.size].also {
            rotation[index]++
        }
    }
    companion object {
        val FIRST = listOf(
            "No entendí tu voz, repetilo por favor.",
            "No reconozco tu voz, repetilo.",
            "Va de nuevo: por motivos de seguridad, no reconocí tu voz.",
        )
        const val OWNER_QUESTION = "¿Sos vos el dueño del usuario?"
        fun nameQuestion(name: String) = "Esa voz no me suena. ¿Sos $name?"
        fun privacyWarning(name: String) =
            "Estás violando la privacidad de $name. En caso de que repitas una " +
                "vez más, tu voz va a ser grabada. Dejá de cometer este acto."
        const val PRIVACY_WARNING = "Estás violando la privacidad del dueño de esta cuenta. " +
            "En caso de que repitas una vez más, tu voz va a ser grabada. " +
            "Dejá de cometer este acto."
        /**
         * 600,000 ms, which is ten minutes.
         */
        const val WINDOW_MS = 10 * 60_000L
        // Rejections that mean the owner voice was not accepted.
        private val VOICE_FAILURES = setOf(
            OrkiSpeakerPolicy.Failure.ATTRIBUTION,
            OrkiSpeakerPolicy.Failure.MULTIPLE_VOICES,
            OrkiSpeakerPolicy.Failure.QUALITY,
            OrkiSpeakerPolicy.Failure.DIFFERENT_VOICE,
        )

        fun firstName(name: String?): String? {
            // A blank name splits to a single empty part, which then fails the length check and
            // yields null.
            val parts = name?.trim()?.split(Regex("\\s+")) ?: return null
            val first = parts.firstOrNull() ?: return null
            // Only 2 to 30 letters, apostrophes or hyphens are allowed. Anything else falls back
            // to the generic lines.
            if (first.length !in 2..30 || !first.all {
                    it.isLetter() || it == '\'' || it == '-'
                }
            ) return null
            // "mARIA" becomes "Maria".
            return first.lowercase().replaceFirstChar { it.titlecase() }
        }

        /**
         * These are the same strings rejection passes to recorded.
         */
        fun personalLines(ownerName: String?): List<String> = firstName(ownerName)
            ?.let { listOf(nameQuestion(it), privacyWarning(it)) }
            ?: emptyList()
    }
}
