package com.example.cvadeal_mobile.orki

import org.json.JSONObject
import java.text.Normalizer

/**
 * Pure client-side rules for what Orki may run without asking, when to ask first, and when to keep
 * listening for a reply.
 */
internal object OrkiRules {

    /**
     * Compared only with folded text, so every form is written lowercase without accents.
     */
    private const val IMPERATIVOS =
        "(?:mandale|mandalo|mandaselo|manda|enviale|envialo|enviaselo|envia|" +
            "escribile|escribi|decile|deci|avisale|avisa|contale|conta|saludalo|saludala|saluda|" +
            "pasale|compartile|preguntale|consultale|programa|programale|respondele)"

    /**
     * Optional h, one optional space, and k, qu or g before i, í or y: "orki", "horqui" and "or
     * gi" all match.
     */
    private const val WAKE_NAME = "h?or\\s?(?:k|qu|g)[iíy]"

    /**
     * The lookahead keeps "orkidea" from counting as the wake name.
     */
    private val WAKE = Regex(
        "^\\W*(?:(?:ok[a-z]*|hola|oye|oy|che|ey|hey|bueno|dale)[\\s,]+)?$WAKE_NAME" +
            "(?![\\p{L}\\p{N}_])[\\s,.:;!¡?¿-]*",
        RegexOption.IGNORE_CASE,
    )

    /** The wake name anywhere in the text, not glued to a neighbouring word. */
    private val WAKE_INSIDE = Regex(
        "(?<![\\p{L}\\p{N}_])$WAKE_NAME(?![\\p{L}\\p{N}_])[\\s,.:;!¡?¿-]*",
        RegexOption.IGNORE_CASE,
    )

    /** The whole text is only the wake name, optionally with "hola" before or after it. */
    private val PUBLIC_WAKE_GREETING = Regex(
        "[\\s\\p{P}]*(?:$WAKE_NAME(?:[\\s\\p{P}]+hola)?|hola[\\s\\p{P}]+$WAKE_NAME)[\\s\\p{P}]*",
        RegexOption.IGNORE_CASE,
    )

    /**
     * Reads run at once, but only a read without a confirm prompt executes without asking.
     */
    fun autoExecutes(a: OrkiProposal): Boolean {
        // Anything marked as a write by capability or kind never runs on its own.
        if (a.capability == "ORKI_WRITE" || a.kind == "write") return false
        if (a.confirm) return false
        // A null action class still passes; only an explicit non-read class blocks.
        if (a.actionClass != null && a.actionClass != "read") return false
        return a.capability == "ORKI_READ" || a.kind == "read"
    }

    /**
     * Whether a confirmed proposal should submit its token immediately instead of asking the human to tap a
     * second button. A missing action class counts as a write, unknown classes stay manual, and
     * destructive/mass actions also need the bounded voice confirmation besides the user's confirmation.
     */
    fun submitsConfirmedWrite(a: OrkiProposal): Boolean {
        if (a.capability == "ORKI_READ") return false
        // A missing action class is treated as "write".
        return when (a.actionClass ?: "write") {
            "destructive", "mass" -> a.boundedVoiceConfirmation && a.userConfirmation
            "write", "communicate" -> a.userConfirmation
            else -> false
        }
    }

    // A field that is present, not null, and not blank or the literal text "null".
    private fun JSONObject.isPresent(key: String): Boolean {
        if (!has(key)) return false
        if (isNull(key)) return false
        // optString turns a non-string value into text, so numbers and booleans count as present.
        val value = optString(key).trim()
        return value.isNotEmpty() && value != "null"
    }

    // A response is terminal when it says so, reports ok=false, carries an error or error code,
    // or has a failure kind.
    fun terminalResponse(data: JSONObject): Boolean =
        data.optBoolean("terminal") || (data.has("ok") && !data.optBoolean("ok")) ||
            data.isPresent("error") || data.isPresent("errorCode") ||
            data.optString("kind").lowercase() in setOf(
                "failed", "uncertain", "error", "failure", "rejected", "cancelled", "canceled",
                "validation_failed", "validation_error",
            )

    /**
     * Whether the turn should keep listening for a user reply: a spoken confirmation, clarification or
     * question, or a confirmable proposal with a token and a prompt. A screen-needing action never waits
     * for a reply.
     */
    fun nextRequiresReply(data: JSONObject, proposal: OrkiProposal? = OrkiProposal.from(data.optJSONObject("action"))): Boolean {
        // Terminal and closing flags are checked first, so they win even over a confirmable
        // proposal with a token.
        if (terminalResponse(data)) return false
        if (data.optBoolean("endConversation")) return false
        if (data.optBoolean("clearFocus")) return false
        // An explicit expectsReply=false ends the turn.
        if (data.has("expectsReply") && !data.optBoolean("expectsReply")) return false
        if (proposal?.needsScreen == true) return false
        val hasText = listOf("say", "summary").any { key ->
            val value = data.optString(key).trim()
            value.isNotEmpty() && value != "null"
        }
        // Unlike terminalResponse, kind is compared here without lowercasing.
        if (hasText && data.optString("kind") in setOf("confirmation", "clarification", "question")) return true
        return proposal?.let {
            it.confirm && !it.token.isNullOrBlank() && it.token != "null" && it.prompt.isNotBlank()
        } == true
    }

    // Lowercase, strip diacritics and trim, so accented and plain spellings compare equal.
    private fun fold(text: String): String = Normalizer.normalize(text.lowercase(), Normalizer.Form.NFD)
        .replace(Regex("\\p{M}+"), "")
        .trim()

    // A message body echoes the request when it opens with an imperative, or when it is exactly the
    // user's own turn and that turn contains an imperative.
    fun bodyEchoesRequest(body: String, userText: String): Boolean {
        val candidate = fold(body)
        if (candidate.isEmpty()) return false
        // Anchored and closed by a word boundary, so "mandale hola" counts as an echo but "mandame
        // hola" does not.
        val leadingImperative = Regex("^$IMPERATIVOS\\b").find(candidate)
        val folded = fold(userText)
        return leadingImperative != null || (folded.isNotEmpty() && candidate == folded &&
            Regex("\\b$IMPERATIVOS\\b").containsMatchIn(folded))
    }

    /**
     * Cheap local completeness check for a send: a body that does not echo the request, and either a
     * phone number of at least 8 digits or a lead id.
     */
    fun sendIsComplete(a: OrkiProposal, userText: String): Boolean {
        if (!a.isSend) return true
        val text = a.args.optString("texto").trim()
        // Only digits count: "12-34 56.78" leaves 8 digits, just enough.
        val phone = a.args.optString("telefono").replace(Regex("\\D"), "")
        // A leadId holding the text "null" counts as absent.
        val leadId = a.args.optString("leadId").trim().takeUnless { it == "null" }.orEmpty()
        return text.isNotEmpty() && !bodyEchoesRequest(text, userText) &&
            (phone.length >= 8 || leadId.isNotEmpty())
    }

    // Whether a line asks the user what message to send.
    fun asksForMessageBody(line: String): Boolean {
        return Regex(
            "qu[eé] le (quer[eé]s |)(decir|mand|escrib)|qu[eé] le mando|qu[eé] mensaje|dict[aá]me",
            RegexOption.IGNORE_CASE,
        ).containsMatchIn(line)
    }

    /**
     * Writes that always ask first, and words that make a contextual plan step ask first.
     */
    private val ASK_WRITES = setOf("editar_programado", "cancelar_programado")
    /**
     * Matched against the folded prompt, so "Eliminá" still hits "elimin".
     */
    private val ASK_WORDS = Regex("whatsapp|mensaje|programad|elimin|borr")

    fun runsWithoutAsking(a: OrkiProposal): Boolean = a.run {
        // Never for sends, screen-needing actions or a pending phone; a contextual plan step asks
        // when its prompt has any ASK_WORDS term, and other writes need explicit user intent.
        confirm && capability == "ORKI_WRITE" && actionClass == "write" && !needsScreen && !isSend &&
            !token.isNullOrBlank() && token != "null" && !args.optBoolean("telefonoPendiente") &&
            name !in ASK_WRITES &&
            (if (name == "contextual_plan_step") !ASK_WORDS.containsMatchIn(fold(prompt)) else explicitUserIntent)
    }

    /** Pure decision table for the only two actions that may execute and the asks-user fallback. */
    fun plan(a: OrkiProposal?, userText: String, verifiedVoice: Boolean = false): OrkiActionPlan = when {
        // Order matters: a read auto-runs even without confirm, an unconfirmed non-read does
        // nothing, and the voice path is tried only when the user-confirmation path fails or the
        // send is incomplete.
        a == null -> OrkiActionPlan.NONE
        autoExecutes(a) -> OrkiActionPlan.RUN_READ
        !a.confirm -> OrkiActionPlan.NONE
        submitsConfirmedWrite(a) && sendIsComplete(a, userText) -> OrkiActionPlan.RUN_CONFIRMED
        verifiedVoice && runsWithoutAsking(a) -> OrkiActionPlan.RUN_CONFIRMED
        else -> OrkiActionPlan.ASK_USER
    }

    /**
     * True when the text starts with the wake name, optionally after a short greeting.
     */
    fun saysWakeWord(text: String): Boolean = WAKE.containsMatchIn(text)

    /**
     * Unlike [saysWakeWord], this detects the wake inside surrounding speech.
     */
    fun mentionsWakeWord(text: String): Boolean = WAKE_INSIDE.containsMatchIn(text)

    /** True when ASR contains only a public wake greeting. */
    fun isPublicWakeGreeting(text: String): Boolean = PUBLIC_WAKE_GREETING.matches(text)

    /**
     * Removes a leading wake word, with its greeting and separators.
     */
    fun stripWakeWord(text: String): String = WAKE.replace(text, "").trim()

    /**
     * Whether at least two words of two or more characters follow the wake word.
     */
    fun hasRequestAfterWake(text: String): Boolean {
        // Prefers a leading wake and falls back to one anywhere; the rest starts after the
        // trailing separators. "hola orki, mandale un saludo" leaves "mandale un saludo", three
        // words, so true; "orki y" leaves a one-letter word, so false.
        val afterWake = WAKE.find(text)?.let { text.substring(it.range.last + 1) }
            ?: WAKE_INSIDE.find(text)?.let { text.substring(it.range.last + 1) }
            ?: return false
        val words = afterWake.split(Regex("[^\\p{L}\\p{N}]+"))
        return words.count { it.length >= 2 } >= 2
    }
}
