/*
 * Decides whether a streamed transcription message ends at an endpoint. A final "<end>" after
 * final speech marks a candidate, and finishMessage publishes it unless provisional speech
 * remains.
 */
package com.example.cvadeal_mobile.orki

class OrkiSonioxEndpoint {
    private var candidate = false
    private var hasFinalSpeech = false

    /**
     * Marked volatile so that reached() sees the latest value from any thread.
     */
    @Volatile
    private var boundary = false

    fun observeToken(text: String, isFinal: Boolean) {
        when {
            text == "<end>" -> {
                if (isFinal && hasFinalSpeech) candidate = true
            }
            // "<fin>" is a control token and leaves the endpoint state unchanged.
            text == "<fin>" -> Unit
            // Any token with a letter or digit cancels a pending endpoint, while tokens with only
            // punctuation or spaces are ignored.
            text.any { it.isLetterOrDigit() } -> {
                boundary = false
                candidate = false
                if (isFinal) hasFinalSpeech = true
            }
        }
    }

    fun finishMessage(hasProvisionalSpeech: Boolean) {
        if (hasProvisionalSpeech) candidate = false
        boundary = candidate
    }

    fun reached(): Boolean = boundary
}
