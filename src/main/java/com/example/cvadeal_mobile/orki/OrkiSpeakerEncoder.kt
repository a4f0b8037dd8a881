/*
 * Loads a bundled ONNX speaker model, checks its SHA-256 digest and opens a single-threaded
 * session. It turns 16-bit PCM into unit-length speaker embeddings. embed first requires the audio
 * to pass the quality metrics, while embedShortReply needs the short-reply profile enabled and
 * samples the audio first. Both go through infer, which feeds the features as "feats" and
 * normalizes the "embs" output. The public methods are synchronized, so only one run uses the
 * shared session at a time.
 */
package com.example.cvadeal_mobile.orki

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.content.Context
import java.io.Closeable
import java.nio.FloatBuffer
import java.security.MessageDigest

internal class OrkiSpeakerEncoder(context: Context) : Closeable {
    private val env = OrtEnvironment.getEnvironment()
    private val session: OrtSession

    init {
        val model = context.assets.open("orki/speaker.onnx").use { it.readBytes() }
        val hash = MessageDigest.getInstance("SHA-256").digest(model)
            .joinToString("") { "%02x".format(it) }
        // Construction fails if the asset bytes do not hash to the expected digest.
        check(hash == "3026a67b913da9bb59d5e3526f86d905f830503c7b65cac0a5f53571e753697e") {
            "Speaker model checksum"
        }
        session = OrtSession.SessionOptions().use { options ->
            options.setIntraOpNumThreads(1)
            options.setInterOpNumThreads(1)
            env.createSession(model, options)
        }
        // infer relies on these exact input and output names.
        check(session.inputNames == setOf("feats") && "embs" in session.outputNames)
    }

    @Synchronized
    fun embed(
        pcm: ShortArray,
        minimum: OrkiSpeakerPolicy.SpeechMinimum = OrkiSpeakerPolicy.ENROLLMENT_MINIMUM
    ): FloatArray {
        val metrics = OrkiSpeakerPolicy.qualityMetrics(pcm, minimum)
        // Rejected audio throws IllegalStateException with the policy's quality message.
        check(metrics.accepted) { OrkiSpeakerPolicy.qualityMessage(metrics) }
        return infer(pcm)
    }

    @Synchronized
    fun measureShort(pcm: ShortArray): FloatArray {
        throw IllegalStateException("Check failed.")
    }

    @Synchronized
    fun embedShortReply(pcm: ShortArray): FloatArray {
        check(OrkiShortReplyProfile.enabled)
        val sample = OrkiShortReplyPolicy.sample(pcm)
        try {
            return infer(sample)
        } finally {
            // The sampled buffer is zeroed even if inference throws.
            sample.fill(0)
        }
    }

    private fun infer(pcm: ShortArray): FloatArray {
        val features = OrkiSpeakerFeatures.compute(pcm)
        try {
            // Shape: batch of one, frames, 80 mel bins per frame.
            val shape = longArrayOf(1, (features.size / 80).toLong(), 80L)
            OnnxTensor.createTensor(env, FloatBuffer.wrap(features), shape).use { input ->
                session.run(mapOf("feats" to input)).use { output ->
                    val rows = output["embs"].get().value as Array<*>
                    // Only the first batch row is used, and it is rescaled to unit length.
                    return OrkiSpeakerPolicy.unit(rows[0] as FloatArray)
                }
            }
        } finally {
            // The features are zeroed after the run, whether it succeeded or failed.
            features.fill(0f)
        }
    }

    override fun close() = session.close()
}
