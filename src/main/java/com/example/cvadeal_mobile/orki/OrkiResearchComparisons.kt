/*
 * Scores embedding pairs from two models against a reference built from the first three pairs of a
 * session. Both state and observe clear the stored vectors whenever the binding changes, so a
 * session is tied to one binding and numbered by group. observe stores unit-length copies,
 * compares later pairs with the renormalized mean of the first three, and zeroes its temporary
 * arrays once they are used.
 */
package com.example.cvadeal_mobile.orki

import kotlin.math.sqrt

/**
 * Local comparison for a single research session.
 *
 * The legacy and camp branches are independent. Their three reference vectors
 * are averaged and renormalized before each branch cosine is computed.
 */
class OrkiResearchComparisons {
    private val legacy = mutableListOf<FloatArray>()
    private val camp = mutableListOf<FloatArray>()
    /**
     * Group starts at the current nanoTime in milliseconds, and clear always moves it strictly
     * forward.
     */
    private var group = System.nanoTime() / 1_000_000
    private var scope: String? = null

    data class State(val group: Long, val samples: Int)

    data class Comparison(
        val group: Long,
        val index: Int,
        val declaredRole: String,
        val references: Int,
        val legacyCosine: Double?,
        val campCosine: Double?,
    )

    @Synchronized
    fun state(binding: String): State {
        require(binding.isNotBlank())
        if (scope != binding) {
            clear()
            scope = binding
        }
        return State(group, legacy.size)
    }

    @Synchronized
    fun observe(
        binding: String,
        role: String,
        legacyVector: FloatArray,
        campVector: FloatArray,
    ): Comparison {
        require(binding.isNotBlank())
        if (scope != binding) {
            clear()
            scope = binding
        }
        val index = legacy.size
        // A session holds twelve pairs: indices 0 to 2 must be references and indices 3 to 11 must
        // be owner or other. Any call after twelve stored pairs fails until clear runs or the
        // binding changes.
        check(index < 12) { "Terminó el grupo. Cerrá y volvé a abrir esta pantalla." }
        require(if (index < 3) role == "reference" else role == "owner" || role == "other")
        val l = legacyVector.unit(256)
        // If the camp vector is rejected, the legacy copy already made is zeroed before the error
        // propagates.
        val c = try {
            campVector.unit(OrkiCamShortReplyPolicy.DIMENSIONS)
        } catch (e: Throwable) {
            l.fill(0f)
            throw e
        }
        return try {
            val result = Comparison(
                group = group,
                index = index,
                declaredRole = role,
                references = minOf(3, index + 1),
                legacyCosine = if (index >= 3) score(legacy, l) else null,
                campCosine = if (index >= 3) score(camp, c) else null,
            )
            // Append only after both branches have been scored successfully.
            legacy += l.copyOf()
            camp += c.copyOf()
            result
        } finally {
            c.fill(0f)
            l.fill(0f)
        }
    }

    @Synchronized
    fun clear() {
        legacy.forEach { it.fill(0f) }
        camp.forEach { it.fill(0f) }
        legacy.clear()
        camp.clear()
        scope = null
        group = maxOf(group + 1, System.nanoTime() / 1_000_000)
    }

    private fun score(samples: List<FloatArray>, probe: FloatArray): Double {
        val centroid = FloatArray(probe.size) { d ->
            var sum = 0.0
            // Only the first three stored vectors, the references, form the centroid. Dividing by
            // 3 does not change the result, because the centroid is renormalized.
            for (sample in samples.take(3)) sum += sample[d]
            sum.toFloat() / 3
        }
        val reference = try {
            centroid.unit(probe.size)
        } finally {
            centroid.fill(0f)
        }
        return try {
            var dot = 0.0
            for (i in reference.indices) dot += reference[i].toDouble() * probe[i]
            // Both vectors have unit length, so the dot product is the cosine, and clamping
            // absorbs float rounding just past ±1.
            dot.coerceIn(-1.0, 1.0)
        } finally {
            reference.fill(0f)
        }
    }

    private fun FloatArray.unit(dimensions: Int): FloatArray {
        require(size == dimensions && all { it.isFinite() })
        var norm = 0.0
        for (v in this) norm += v.toDouble() * v
        norm = sqrt(norm)
        // Zero or near-zero vectors, including references that cancel each other out, are rejected
        // with IllegalArgumentException.
        require(norm > 1.0e-8)
        return FloatArray(dimensions) { index -> (this[index] / norm).toFloat() }
    }
}
