package com.example.cvadeal_mobile.orki

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.content.Context
import java.nio.FloatBuffer

/**
 * Detector de wake word "Oi Orki" via openWakeWord em ONNX Runtime.
 *
 * O classificador `orki.onnx` olha uma janela de 16x96 features de embedding
 * e emite a probabilidade de "Oi Orki".
 *
 * Pipeline por quadro de 1280 amostras:
 *   pcm → melspectrogram.onnx (contexto móvel de 480 amostras + 1280 = 1760)
 *       → normalizar (spec/10 + 2) → últimos 76 quadros de mel
 *       → embedding_model.onnx
 *       → últimas 16 features de 96 → orki.onnx → p(wake)
 *
 * O histórico de mel começa cheio de 1.0 (silêncio normalizado).
 *
 * Não é thread-safe: chame sempre da mesma thread.
 */
class OrkiWakeWord(context: Context) : AutoCloseable {

    private val env = OrtEnvironment.getEnvironment()
    private val mel: OrtSession
    private val embedding: OrtSession
    private val classifier: OrtSession

    // Cabe [contexto | chunk] — a fronteira do quadro atual.
    private val raw = FloatArray(CONTEXT + CHUNK)
    private val pending = FloatArray(CHUNK)
    private var pendingCount = 0

    // Histórico chega cheio de 1.0 (silêncio normalizado) em vez de vazio.
    private val melFrames = ArrayDeque<FloatArray>()

    private val features = ArrayDeque<FloatArray>()

    init {
        val opts = OrtSession.SessionOptions().apply {
            setIntraOpNumThreads(1)
            setInterOpNumThreads(1)
        }
        val loaded = ArrayList<OrtSession>()
        try {
            mel = load(context, opts, "melspectrogram.onnx").also(loaded::add)
            embedding = load(context, opts, "embedding_model.onnx").also(loaded::add)
            classifier = load(context, opts, "orki.onnx")
        } catch (error: Exception) {
            // Sessions already created are closed when a later model fails to load.
            loaded.forEach(OrtSession::close)
            throw error
        } finally {
            opts.close()
        }
        reset()
    }

    private fun load(context: Context, opts: OrtSession.SessionOptions, name: String): OrtSession {
        val bytes = context.assets.open("orki/$name").use { it.readBytes() }
        return env.createSession(bytes, opts)
    }

    /** Começa do silêncio, como uma sessão nova do openWakeWord, e zera o contexto de áudio. */
    fun reset() {
        raw.fill(0f)
        pendingCount = 0
        melFrames.clear()
        // These 76 frames of 1.0 let the first chunk already fill a full embedding window.
        repeat(MEL_WINDOW) { melFrames.addLast(FloatArray(MEL_BINS) { 1f }) }
        features.clear()
    }

    /**
     * Alimenta amostras PCM 16-bit a 16 kHz. Devolve o p(wake) de "Oi Orki" do último
     * quadro inteiro que produziu uma pontuação, ou null se nenhum produziu.
     */
    fun feed(samples: ShortArray, count: Int = samples.size): Float? {
        var latest: Float? = null
        var i = 0
        while (i < count) {
            // A leftover partial chunk stays in pending for the next call. With count 0 nothing
            // runs and the result is null.
            val take = minOf(CHUNK - pendingCount, count - i)
            // Samples keep their 16-bit magnitude (−32768..32767); they are not scaled to [-1, 1].
            for (k in 0 until take) pending[pendingCount + k] = samples[i + k].toFloat()
            pendingCount += take
            i += take
            if (pendingCount == CHUNK) {
                pendingCount = 0
                // Each new score replaces the previous one, so the result is the score of the last
                // complete chunk in this call.
                processChunk()?.let { s -> latest = s }
            }
        }
        return latest
    }

    private fun processChunk(): Float? {
        // Shift the last 480 samples of the previous frame to the front before the new chunk is
        // written. The other order would overwrite the context with the current chunk.
        System.arraycopy(raw, CHUNK, raw, 0, CONTEXT)
        System.arraycopy(pending, 0, raw, CONTEXT, CHUNK)

        // — melspectrogram: [1, 1760] → N quadros de 32, normalizados ((x/10) + 2) —
        OnnxTensor.createTensor(env, FloatBuffer.wrap(raw), longArrayOf(1, raw.size.toLong())).use { rawTensor ->
            mel.run(mapOf(mel.inputNames.first() to rawTensor)).use { res ->
                val out = res[0] as OnnxTensor
                // Tratamos a saída como plano de N*32 floats.
                val buf = out.floatBuffer
                // Floats past the last whole group of 32 are ignored.
                val n = buf.remaining() / MEL_BINS
                repeat(n) {
                    // For example, a raw value of −20 becomes (−20 / 10) + 2 = 0.
                    val frame = FloatArray(MEL_BINS) { (buf.get() / 10f) + 2f }
                    melFrames.addLast(frame)
                }
            }
        }
        // Limita o histórico a MEL_MAX quadros.
        while (melFrames.size > MEL_MAX) melFrames.removeFirst()

        // — embedding sobre os últimos 76 quadros de mel —
        run {
            val window = FloatArray(MEL_WINDOW * MEL_BINS)
            // The value is never negative, because reset preloads 76 frames and trimming keeps at
            // least MEL_MAX (970) of them.
            val start = melFrames.size - MEL_WINDOW
            for (t in 0 until MEL_WINDOW) {
                melFrames[start + t].copyInto(window, t * MEL_BINS)
            }
            // Embedding input: [1, 76, 32, 1]; usa o primeiro nome de entrada.
            OnnxTensor.createTensor(env, FloatBuffer.wrap(window), longArrayOf(1, MEL_WINDOW.toLong(), MEL_BINS.toLong(), 1)).use { embTensor ->
                embedding.run(mapOf(embedding.inputNames.first() to embTensor)).use { res ->
                    val out = res[0] as OnnxTensor
                    val buf = out.floatBuffer
                    val frame = FloatArray(EMB)
                    // Only the first 96 floats of the embedding output are read.
                    buf.get(frame)
                    features.addLast(frame)
                }
            }
        }
        // A score only appears after 16 full chunks, which is 16 × 1280 = 20480 samples (1.28 s at
        // 16 kHz) since the last reset. Until then this returns null.
        while (features.size > FEATURES) features.removeFirst()
        if (features.size < FEATURES) return null

        // — classificador: [16, 96] (flatten 1536) → p(Oi Orki) —
        val flat = FloatArray(FEATURES * EMB)
        for (t in 0 until FEATURES) features[t].copyInto(flat, t * EMB)
        // Input orki: [1, 16, 96].
        OnnxTensor.createTensor(env, FloatBuffer.wrap(flat), longArrayOf(1, FEATURES.toLong(), EMB.toLong())).use { ft ->
            classifier.run(mapOf(classifier.inputNames.first() to ft)).use { res ->
                val out = res[0] as OnnxTensor
                // The return happens inside use, so the result and tensor are closed first.
                return out.floatBuffer.get(0) // primeira saída = probabilidade do wake
            }
        }
    }

    override fun close() {
        classifier.close()
        embedding.close()
        mel.close()
    }

    companion object {
        // Contexto de áudio mantido entre quadros e tamanho do quadro, em amostras.
        private const val CONTEXT = 480
        const val CHUNK = 1280
        // Quadros de mel por janela do embedding.
        private const val MEL_WINDOW = 76
        // Retenção máxima do histórico de mel.
        private const val MEL_MAX = 970
        private const val MEL_BINS = 32
        private const val EMB = 96
        private const val FEATURES = 16
        const val SAMPLE_RATE = 16000
    }
}
