/*
 * Computes summary statistics over the features returned by OrkiSpeakerFeatures.compute and over
 * three reference vectors. selected reads the features as frames of 80 bins, counts non-finite
 * values and takes the variance of each bin across frames. referenceCenter unit-normalizes the
 * references, averages them into a center and compares every pair by cosine. Both methods zero
 * their working arrays in finally blocks, and each result's fields() flattens it into a
 * string-keyed map.
 */
package com.example.cvadeal_mobile.orki

import kotlin.math.sqrt

object OrkiCamFeatureDiagnostics {
    fun selected(pcm: ShortArray): FeatureStats {
        val features = OrkiSpeakerFeatures.compute(
            pcm,
            OrkiSpeakerFeatures.Frontend.CAMPPLUS_POVEY,
        )
        return try {
            // Either check throws IllegalStateException for empty input or a size that is not a
            // multiple of 80; the finally block still zeroes the array. For example, 8000 values
            // give 100 frames.
            check(features.size > 0)
            check(features.size % BINS == 0)
            val frames = features.size / BINS
            var nonFinite = 0
            for (value in features) {
                if (!value.isFinite()) nonFinite++
            }

            var varianceCount = 0
            var varianceSum = 0.0
            var varianceMin = Double.POSITIVE_INFINITY
            var varianceMax = Double.NEGATIVE_INFINITY
            var nearConstant = 0
            for (bin in 0 until BINS) {
                var allFinite = true
                var sum = 0.0
                for (frame in 0 until frames) {
                    // Values are frame-major: bin b of frame f sits at f * 80 + b.
                    val value = features[frame * BINS + bin].toDouble()
                    if (!value.isFinite()) {
                        allFinite = false
                        break
                    }
                    sum += value
                }
                // A bin with any non-finite value is skipped and not counted in varianceCount.
                // nearConstantBinFraction still divides by all 80 bins.
                if (!allFinite) continue
                val mean = sum / frames
                var variance = 0.0
                for (frame in 0 until frames) {
                    val delta = features[frame * BINS + bin] - mean
                    variance += delta * delta
                }
                // This is population variance, dividing by frames rather than frames - 1. For
                // example, values 1 and 3 give mean 2 and variance 1.
                variance /= frames
                varianceCount++
                if (variance <= NEAR_CONSTANT_VARIANCE) nearConstant++
                varianceSum += variance
                if (variance < varianceMin) varianceMin = variance
                if (variance > varianceMax) varianceMax = variance
            }

            FeatureStats(
                frameCount = frames,
                valueCount = features.size,
                nonFiniteFraction = nonFinite.toDouble() / features.size,
                varianceBinCount = varianceCount,
                varianceMean = if (varianceCount > 0) varianceSum / varianceCount else null,
                varianceMin = if (varianceCount > 0) varianceMin else null,
                varianceMax = if (varianceCount > 0) varianceMax else null,
                nearConstantBinFraction = nearConstant.toDouble() / BINS,
            )
        } finally {
            // The feature array is overwritten on both success and failure, after the stats have
            // been built.
            features.fill(0f)
        }
    }

    fun referenceCenter(refs: List<FloatArray>): ReferenceStats {
        // Each require throws IllegalArgumentException before any array is allocated.
        require(refs.size == 3)
        refs.forEach { ref ->
            require(ref.size == REFERENCE_DIMENSIONS)
            for (value in ref) require(value.isFinite())
        }

        val normalized = ArrayList<FloatArray>(refs.size)
        var center: FloatArray? = null
        return try {
            for (ref in refs) {
                var squared = 0.0
                for (value in ref) squared += value.toDouble() * value.toDouble()
                val norm = sqrt(squared)
                // A norm at or below 1e-8 is rejected, so the division below cannot blow up.
                require(norm.isFinite() && norm > 1e-8)
                normalized.add(FloatArray(REFERENCE_DIMENSIONS) { index -> (ref[index] / norm).toFloat() })
            }

            center = FloatArray(REFERENCE_DIMENSIONS) { index ->
                var sum = 0.0
                for (vector in normalized) sum += vector[index].toDouble()
                // The fixed divisor of 3 relies on the exactly-three check above.
                sum.toFloat() / 3
            }
            var centerSquared = 0.0
            for (value in center) centerSquared += value.toDouble() * value.toDouble()
            // The norm is 1 when all three unit vectors coincide and shrinks as they diverge. For
            // example, three mutually orthogonal vectors give sqrt(3)/3 ≈ 0.577.
            val centerNorm = sqrt(centerSquared)

            var pairCount = 0
            var min = Double.POSITIVE_INFINITY
            var max = Double.NEGATIVE_INFINITY
            var sum = 0.0
            for (left in 0 until normalized.size) {
                for (right in left + 1 until normalized.size) {
                    var dot = 0.0
                    for (index in normalized[left].indices) {
                        dot += normalized[left][index].toDouble() *
                            normalized[right][index].toDouble()
                    }
                    // Clamping removes rounding drift just outside the valid cosine range.
                    dot = dot.coerceIn(-1.0, 1.0)
                    if (dot < min) min = dot
                    if (dot > max) max = dot
                    sum += dot
                    pairCount++
                }
            }
            ReferenceStats(
                referenceCount = refs.size,
                dimensions = REFERENCE_DIMENSIONS,
                centerPreUnitNorm = centerNorm,
                pairCount = pairCount,
                pairCosineMin = min,
                pairCosineMean = sum / pairCount,
                pairCosineMax = max,
            )
        } finally {
            // center is nullable so the finally block only clears it once it has been built.
            center?.fill(0f)
            normalized.forEach { it.fill(0f) }
            normalized.clear()
        }
    }

    data class FeatureStats(
        val frameCount: Int,
        val valueCount: Int,
        val nonFiniteFraction: Double,
        val varianceBinCount: Int,
        val varianceMean: Double?,
        val varianceMin: Double?,
        val varianceMax: Double?,
        val nearConstantBinFraction: Double,
    ) {
        fun fields(): Map<String, Any> = buildMap {
            put("fbankFrames", frameCount)
            put("fbankValues", valueCount)
            put("fbankNonFiniteFraction", nonFiniteFraction)
            put("fbankVarianceBins", varianceBinCount)
            // Null statistics are left out of the map instead of being stored as null.
            varianceMean?.let { put("fbankVarianceMean", it) }
            varianceMin?.let { put("fbankVarianceMin", it) }
            varianceMax?.let { put("fbankVarianceMax", it) }
            put("fbankNearConstantBinFraction", nearConstantBinFraction)
            put("fbankNearConstantVariance", NEAR_CONSTANT_VARIANCE)
            // Always reported as unavailable.
            put("fbankPreCmnFloorAvailable", false)
        }
    }

    data class ReferenceStats(
        val referenceCount: Int,
        val dimensions: Int,
        val centerPreUnitNorm: Double,
        val pairCount: Int,
        val pairCosineMin: Double,
        val pairCosineMean: Double,
        val pairCosineMax: Double,
    ) {
        fun fields(): Map<String, Any> = mapOf(
            "referenceCount" to referenceCount,
            "referenceDimensions" to dimensions,
            "referenceCenterPreUnitNorm" to centerPreUnitNorm,
            "referencePairCount" to pairCount,
            "referencePairCosineMin" to pairCosineMin,
            "referencePairCosineMean" to pairCosineMean,
            "referencePairCosineMax" to pairCosineMax,
        )
    }

    private const val BINS = 80
    private const val NEAR_CONSTANT_VARIANCE = 1.0e-8
    private const val REFERENCE_DIMENSIONS = 192
}
