/*
 * Decides when a short-sample speaker failure may be excused for a public wake greeting on the
 * first turn. shortFailure returns SHORT only for one voice and a failure that OrkiSpeakerPolicy
 * itself judges short. allowed also requires the current profile and session.
 */
package com.example.cvadeal_mobile.orki

internal object OrkiPublicWakeGreeting {
    const val RESPONSE = "Listo. Acá ando."

    fun shortFailure(
        text: String,
        first: Boolean,
        tokens: List<OrkiSpeakerPolicy.Token>,
        sampleCount: Int,
    ): OrkiSpeakerPolicy.Failure? =
        OrkiSpeakerPolicy.Failure.SHORT.takeIf {
            first && OrkiRules.isPublicWakeGreeting(text) && OrkiSpeakerPolicy.singleVoice(tokens) &&
                OrkiSpeakerPolicy.publicGreetingShortFailure(tokens, sampleCount) == it
        }

    fun allowed(
        text: String,
        first: Boolean,
        failure: OrkiSpeakerPolicy.Failure?,
        singleVoice: Boolean,
        currentProfileAndSession: Boolean,
    ): Boolean =
        first && failure == OrkiSpeakerPolicy.Failure.SHORT && singleVoice &&
            currentProfileAndSession && OrkiRules.isPublicWakeGreeting(text)
}
