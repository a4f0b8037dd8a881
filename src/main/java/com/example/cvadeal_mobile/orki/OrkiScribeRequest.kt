/*
 * Builds the realtime speech-to-text URL with Spanish language settings. terms cleans keyword
 * hints first: it keeps at most 50 inputs with no control characters and NFC-trims each one. It
 * then keeps those of 2 to 20 letters in words joined by a space, apostrophe or hyphen, and drops
 * case-insensitive repeats, so ["  Ana ", "ana", "x"] becomes ["Ana"].
 */
package com.example.cvadeal_mobile.orki

import java.net.URLEncoder
import java.text.Normalizer
import java.util.Locale

object OrkiScribeRequest {
    fun terms(input: List<String>): List<String> =
        input.take(50).mapNotNull {
            if (it.any(Char::isISOControl)) return@mapNotNull null
            Normalizer.normalize(it, Normalizer.Form.NFC).trim()
        }.filter { it.length in 2..20 && Regex("^[\\p{L}\\p{M}]+(?:[ '-][\\p{L}\\p{M}]+)*$").matches(it) }
            .distinctBy { it.lowercase(Locale.ROOT) }

    /**
     * Form encoding turns spaces into "+", and a literal plus is already "%2B", so swapping "+"
     * for "%20" only changes spaces.
     */
    private fun encode(value: String) = URLEncoder.encode(value, "UTF-8").replace("+", "%20")

    fun url(token: String, keyterms: List<String>, filterBackgroundAudio: Boolean = false): String {
        // Empty tokens and tokens over 8,192 characters throw IllegalArgumentException.
        require(token.isNotEmpty() && token.length <= 8_192)
        val terms = terms(keyterms).joinToString("") { "&keyterms=${encode(it)}" }
        val filter = if (filterBackgroundAudio) "&filter_background_audio=true" else ""
        return "https://api.elevenlabs.io/v1/speech-to-text/realtime?model_id=scribe_v2_realtime&audio_format=pcm_16000&commit_strategy=manual&language_code=es$terms$filter&token=${encode(token)}"
    }
}
