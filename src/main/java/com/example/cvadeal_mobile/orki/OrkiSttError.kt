/*
 * Wraps a transcriber failure in an exception that carries a code and a Spanish message for the
 * user. fromProvider maps two provider error strings to the audio-limit codes and any other string
 * to PROVIDER_ERROR.
 */
package com.example.cvadeal_mobile.orki

internal class OrkiSttError(
    val code: Code,
) : Exception("STT ${code.name}") {
    enum class Code { QA_AUDIO_LIMIT, QA_CASE_AUDIO_LIMIT, PROVIDER_ERROR }

    /**
     * Both limit codes share one message.
     */
    val userMessage: String
        get() = when (code) {
            Code.QA_AUDIO_LIMIT, Code.QA_CASE_AUDIO_LIMIT ->
                "Se agotó el tiempo de captura de esta prueba. No ejecuté el pedido."
            Code.PROVIDER_ERROR ->
                "El transcriptor interrumpió la captura. No ejecuté el pedido."
        }

    companion object {
        fun fromProvider(errorType: String) = OrkiSttError(
            when (errorType) {
                "qa_soniox_audio_limit" -> Code.QA_AUDIO_LIMIT
                "qa_case_audio_limit" -> Code.QA_CASE_AUDIO_LIMIT
                else -> Code.PROVIDER_ERROR
            },
        )
    }
}
