/*
 * Loads a bundled ONNX speaker model and turns 16-bit PCM into a unit-length embedding of
 * DIMENSIONS floats. measure first narrows the audio through OrkiShortReplyPolicy.sample, then
 * passes it to embedSelected. embedSelected computes features, runs the shared session and
 * normalizes the output. Both methods are synchronized on the instance, so calls into the single
 * session are serialized. Sampled audio and feature buffers are zeroed in finally blocks.
 */
package com.example.cvadeal_mobile.orki

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.content.Context
import java.io.Closeable
import java.io.InputStream
import java.nio.FloatBuffer
import java.security.MessageDigest
import kotlin.math.abs

/** The research check's name for the same CAM++ encoder. */
typealias OrkiResearchSpeakerEncoder = OrkiCamShortReplyEncoder

class OrkiCamShortReplyEncoder(context: Context) : Closeable {

    private val env: OrtEnvironment = OrtEnvironment.getEnvironment()
    private val session: OrtSession

    init {
        val modelBytes = context.assets
            .open("orki/orki-speaker-campplus-v1.onnx")
            .use(InputStream::readBytes)
        // The bundled model must match the expected hash before it is loaded.
        val modelSha = MessageDigest.getInstance("SHA-256").digest(modelBytes)
            .joinToString("") { "%02x".format(it) }
        // A hash mismatch throws IllegalStateException, so the constructor fails and no session is
        // ever created.
        check(modelSha == MODEL_SHA)
        session = env.createSession(modelBytes, OrtSession.SessionOptions())
    }

    @Synchronized
    fun measure(pcm: ShortArray): FloatArray {
        val sample = OrkiShortReplyPolicy.sample(pcm)
        try {
            return embedSelected(sample)
        } finally {
            // Zeroes the sampled audio as soon as it is embedded, even when embedding throws.
            sample.fill(0)
        }
    }

    /** Embeds audio that the caller already selected (the short reply itself). */
    @Synchronized
    internal fun embedSelected(pcm: ShortArray): FloatArray {
        val features = OrkiSpeakerFeatures.compute(pcm, OrkiSpeakerFeatures.Frontend.CAMPPLUS_POVEY)
        try {
            // Features are flat frames of 80 values, shaped as [1, size/80, 80]; for example, 8000
            // values become 100 frames.
            return OnnxTensor.createTensor(
                env,
                FloatBuffer.wrap(features),
                longArrayOf(1, (features.size / 80).toLong(), 80),
            ).use { tensor ->
                session.run(mapOf("input" to tensor)).use { result ->
                    val output = (result["output"].get().value as Array<*>)[0] as FloatArray
                    require(output.size == DIMENSIONS)
                    // This also rejects NaN, because abs(NaN) <= MAX_VALUE is false.
                    require(output.all { abs(it) <= Float.MAX_VALUE })
                    val magnitude = kotlin.math.sqrt(
                        output.sumOf { value -> value.toDouble() * value.toDouble() },
                    )
                    // Dividing by the L2 norm gives a unit vector, so [3, 4, 0, …] becomes [0.6,
                    // 0.8, 0, …]. A norm near zero is rejected rather than divided by.
                    require(magnitude > 1.0e-8)
                    return FloatArray(DIMENSIONS) { index ->
                        (output[index] / magnitude).toFloat()
                    }
                }
            }
        } finally {
            features.fill(0f)
        }
    }

    override fun close() {
        session.close()
    }

    companion object {
        const val DIMENSIONS = 192
        const val MODEL_SHA = "4b7562fdef2f621344ce8c25f66d7738f193046a0bc9eb5fa20ac6e5bb9f8e8f"
    }
}
