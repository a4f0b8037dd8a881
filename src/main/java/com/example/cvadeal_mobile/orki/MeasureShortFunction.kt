package com.example.cvadeal_mobile.orki

import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound reference to [OrkiSpeakerEncoder.measureShort]. */
internal class MeasureShortFunction(
    private val encoder: OrkiSpeakerEncoder,
) : FunctionReferenceImpl(
        1,
        encoder,
        OrkiSpeakerEncoder::class.java,
        "measureShort",
        "measureShort([S)[F",
        0,
    ),
    (ShortArray) -> FloatArray {
    /**
     * The name and signature identify this target for reference equality and reflection.
     */
    override fun invoke(p1: ShortArray): FloatArray =
        encoder.measureShort(p1)
}
