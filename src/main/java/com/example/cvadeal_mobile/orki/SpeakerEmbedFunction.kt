package com.example.cvadeal_mobile.orki

import kotlin.jvm.internal.AdaptedFunctionReference

/** Bound reference to [OrkiSpeakerEncoder.embed] using its default speech minimum. */
internal class SpeakerEmbedFunction(
    private val encoder: OrkiSpeakerEncoder,
) : AdaptedFunctionReference(
        1,
        encoder,
        OrkiSpeakerEncoder::class.java,
        "embed",
        "embed([SLcom/example/cvadeal_mobile/orki/OrkiSpeakerPolicy$" +
            "SpeechMinimum;)[F",
        0,
    ),
    (ShortArray) -> FloatArray {
    /**
     * The signature still lists the SpeechMinimum parameter, but invoke passes only the samples,
     * so embed applies its default.
     */
    override fun invoke(p1: ShortArray): FloatArray = encoder.embed(p1)
}
