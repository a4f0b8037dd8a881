/*
 * Builds spoken reply prompts; confirmation returns baseLine as given.
 */
package com.example.cvadeal_mobile.orki

internal object OrkiReplyPrompt {
    /**
     * Quotes the request body inside the adoption question.
     */
    fun adoption(body: String) =
        "No pude verificar tu voz y todavía no hice nada. Respondé sólo Sí si me pediste: \"$body\"."

    fun confirmation(baseLine: String, shortYes: Boolean) = baseLine
}
