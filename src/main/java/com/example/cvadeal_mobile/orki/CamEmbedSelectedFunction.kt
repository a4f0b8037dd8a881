package com.example.cvadeal_mobile.orki

import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound reference to [OrkiCamShortReplyEncoder.embedSelected]. */
internal class CamEmbedSelectedFunction(
    private val encoder: OrkiCamShortReplyEncoder,
) : FunctionReferenceImpl(
        1,
        encoder,
        OrkiCamShortReplyEncoder::class.java,
        "embedSelected",
        "embedSelected\$app_release([S)[F",
        0,
    ),
    (ShortArray) -> FloatArray {
    /**
     * Forwards to the internal member, whose JVM name carries the module suffix that appears in
     * the signature above.
     */
    override fun invoke(p1: ShortArray): FloatArray = encoder.embedSelected(p1)
}
