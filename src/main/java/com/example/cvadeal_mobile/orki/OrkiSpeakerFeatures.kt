/*
 * Turns 16 kHz PCM into log mel features for speaker embedding. compute cuts the signal into
 * 400-sample frames every 160 samples and removes each frame's DC mean. It then pre-emphasizes and
 * windows the frame, runs the 512-point fft and sums power through the triangular mel filters. The
 * window and filter tables are built once when the object initializes and are only read
 * afterwards.
 */
package com.example.cvadeal_mobile.orki

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.pow

// Log mel filterbank features (80 bins per 25 ms frame, 10 ms hop), mean-normalized per bin.
internal object OrkiSpeakerFeatures {
    /**
     * Scale multiplies every sample before analysis. CAMPPLUS_POVEY maps the 16-bit range to about
     * [-1, 1), which only shifts log energies by a constant. The per-bin mean removal cancels that
     * constant, except where the energy floor applies.
     */
    enum class Frontend(val scale: Double) {
        WESPEAKER_HAMMING(1.0),
        CAMPPLUS_POVEY(1.0 / 32768.0),
    }

    private const val N = 512
    private val hamming = DoubleArray(400) { 0.54 - 0.46 * cos(2 * PI * it / 399) }
    private val povey = DoubleArray(400) { (0.5 - 0.5 * cos(2 * PI * it / 399)).pow(0.85) }
    private val weights = run {
        val low = mel(20.0)
        val high = mel(8_000.0)
        // Dividing the mel span by 81 gives 82 evenly spaced edges, so filter m rises from edge m
        // to edge m+1 and falls to edge m+2.
        val step = (high - low) / 81
        Array(80) { m ->
            val start = low + m * step
            val center = start + step
            val end = center + step
            DoubleArray(N / 2 + 1) { k ->
                val value = mel(k * 16_000.0 / N)
                max(0.0, minOf((value - start) / (center - start), (end - value) / (end - center)))
            }
        }
    }

    fun compute(pcm: ShortArray, frontend: Frontend = Frontend.WESPEAKER_HAMMING): FloatArray {
        val window = if (frontend == Frontend.WESPEAKER_HAMMING) hamming else povey
        val scale = frontend.scale
        // Input must hold 400 to 960000 samples: one frame up to 60 s at 16 kHz.
        require(400 <= pcm.size && pcm.size <= 15 * 16_000 * 4)
        // Samples that do not fill a last frame are dropped; 16000 samples give 1 + 15600 / 160 =
        // 98 frames.
        val frames = 1 + (pcm.size - 400) / 160
        val output = FloatArray(frames * 80)
        val real = DoubleArray(N)
        val imag = DoubleArray(N)
        repeat(frames) { frame ->
            real.fill(0.0)
            imag.fill(0.0)
            val offset = frame * 160
            var mean = 0.0
            repeat(400) { mean += pcm[offset + it] * scale }
            mean /= 400.0
            for (index in 399 downTo 0) {
                val current = pcm[offset + index] * scale - mean
                // Sample 0 has no predecessor, so it is pre-emphasized against itself, leaving
                // 0.03 of its value.
                val previous = pcm[offset + max(0, index - 1)] * scale - mean
                real[index] = (current - .97 * previous) * window[index]
            }
            fft(real, imag)
            repeat(80) { bin ->
                var energy = 0.0
                repeat(N / 2 + 1) { frequency -> energy += weights[bin][frequency] * (real[frequency] * real[frequency] + imag[frequency] * imag[frequency]) }
                // The floor keeps ln finite for silent frames; output is frame-major, with 80
                // values per frame.
                output[frame * 80 + bin] = ln(max(1.1920928955078125e-7, energy)).toFloat()
            }
        }
        // Subtracting each bin's mean over all frames removes a constant channel gain from the
        // features.
        repeat(80) { bin ->
            var mean = 0.0
            repeat(frames) { mean += output[it * 80 + bin] }
            mean /= frames
            repeat(frames) { output[it * 80 + bin] = (output[it * 80 + bin] - mean).toFloat() }
        }
        return output
    }

    private fun mel(hertz: Double) = 1127.0 * ln(1.0 + hertz / 700.0)

    // In-place radix-2 FFT; the imaginary part is expected to be zero on entry.
    private fun fft(real: DoubleArray, imag: DoubleArray) {
        var j = 0
        // Bit-reversal permutation, with j tracking the reversed index of i; only real is swapped
        // because imag is still zero.
        for (i in 1 until N) {
            var bit = N shr 1
            while (j and bit != 0) { j = j xor bit; bit = bit shr 1 }
            j = j xor bit
            if (i < j) { real[i] = real[j].also { real[j] = real[i] } }
        }
        var length = 2
        // Butterfly stages double the span from 2 up to N, and the twiddle c + i·s advances by
        // rotation instead of calling sin and cos for each element.
        while (length <= N) {
            val angle = -2 * PI / length
            val sinA = kotlin.math.sin(angle)
            val cosA = cos(angle)
            var start = 0
            while (start < N) {
                var c = 1.0
                var s = 0.0
                repeat(length / 2) {
                    val a = start + it
                    val b = a + length / 2
                    val rr = real[b] * c - imag[b] * s
                    val ri = real[b] * s + imag[b] * c
                    real[b] = real[a] - rr
                    imag[b] = imag[a] - ri
                    real[a] += rr
                    imag[a] += ri
                    val nc = c * cosA - s * sinA
                    s = s * cosA + c * sinA
                    c = nc
                }
                start += length
            }
            length = length shl 1
        }
    }
}
