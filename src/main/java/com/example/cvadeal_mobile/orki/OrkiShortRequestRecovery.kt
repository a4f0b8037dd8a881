/*
 * Keeps at most one pending offer that asks the speaker to repeat a short request after a fixed
 * spoken preface, and uses that offer to check the next transcript. offer() validates the request,
 * records its scope and time, and returns the prompt to speak. verifiedTranscript() always
 * consumes the offer. When the fresh speaker decision is accepted and scope and timing match, it
 * returns only the text after the preface. Every method is synchronized on the instance because
 * they all share the single offer field.
 */
package com.example.cvadeal_mobile.orki

internal class OrkiShortRequestRecovery {
  data class Scope(
    val account: String,
    val profileRevision: String,
    val generation: Int,
  )

  data class VerifiedTranscript(val text: String, val prefaceRemoved: Boolean)

  private data class Offer(val scope: Scope, val atMs: Long)

  private var offer: Offer? = null

  @Synchronized
  fun offer(
    request: String,
    scope: Scope,
    nowMs: Long,
  ): String? {
    // Clearing first means a rejected request also cancels any earlier pending offer.
    offer = null
    val normalized = request.trim()
    if (
      nowMs < 0L ||
        scope.account.isBlank() ||
        scope.profileRevision.isBlank() ||
        normalized.isBlank() ||
        normalized.length > 320 ||
        normalized.any(Char::isISOControl)
    ) {
      return null
    }
    offer = Offer(scope, nowMs)
    return "Necesito más voz para verificarte. Decí de corrido: Orki, $PREFACE: $normalized. " +
      "No ejecuté el pedido anterior."
  }

  @Synchronized
  fun verifiedTranscript(
    original: String,
    wakeStripped: String,
    scope: Scope,
    nowMs: Long,
    freshDecision: OrkiSpeakerPolicy.Decision,
  ): VerifiedTranscript? {
    val active = offer
    // The offer is consumed on every call, even a rejected one, so one offer can back at most one
    // transcript.
    offer = null
    if (!freshDecision.accepted) return null
    // For example, with an offer at 10 000 ms, a call at 130 000 ms still matches because the gap
    // equals TTL_MS, while a call at 130 001 ms or any time earlier than the offer falls back to
    // the original text.
    if (active == null || active.scope != scope || nowMs < active.atMs || nowMs - active.atMs > TTL_MS) {
      return VerifiedTranscript(original, false)
    }
    val spoken = wakeStripped.trim()
    // The preface must start the wake-stripped text, and the payload is whatever follows a colon,
    // semicolon, comma, dash or plain whitespace.
    val payload = spokenPreface.matchEntire(spoken)?.groupValues?.get(1)?.trim()
    return if (payload.isNullOrBlank() || payload.any(Char::isISOControl)) {
      VerifiedTranscript(original, false)
    } else {
      VerifiedTranscript(payload, true)
    }
  }

  @Synchronized
  fun clear() {
    offer = null
  }

  companion object {
    const val PREFACE = "Soy yo quien está hablando y te pido lo siguiente"
    const val TTL_MS = 120_000L
    private val spokenPreface = Regex(
      "^Soy\\s+yo\\s+quien\\s+est[aá]\\s+hablando\\s+y\\s+te\\s+pido\\s+lo\\s+siguiente" +
        "(?:\\s*[:;,—-]\\s*|\\s+)(.+)$",
      RegexOption.IGNORE_CASE,
    )
  }
}
