/*
 * Keeps up to 12 unit-length voice vectors for one binding and reports how similar each new vector
 * is to the ones already stored. A different binding, or a call to clear(), wipes the stored
 * vectors and starts a new group id.
 */
package com.example.cvadeal_mobile.orki

class OrkiShortVoiceReferences {
    data class Comparison(
        val group: Long,
        val index: Int,
        val previous: List<Double>
    )

    private var scope: String? = null
    private var group = System.nanoTime() / 1_000_000
    private val vectors = mutableListOf<FloatArray>()

    @Synchronized
    fun observe(binding: String, vector: FloatArray): Comparison {
        require(binding.isNotBlank())
        if (scope != binding) {
            clear()
            scope = binding
        }
        // A group holds at most 12 vectors, so the 13th observe throws until clear() runs or the
        // binding changes.
        check(vectors.size < 12) {
            "Terminó el grupo de medición. Cerrá y volvé a abrir esta pantalla."
        }
        val normalized = OrkiSpeakerPolicy.unit(vector)
        try {
            // Cosines are computed before appending, so the third call gets index 2 and two
            // similarity values.
            val previous = vectors.map { OrkiSpeakerPolicy.cosine(it, normalized) }
            val comparison = Comparison(group, vectors.size, previous)
            // A copy is stored because the finally block zeroes the normalized array.
            vectors += normalized.copyOf()
            return comparison
        } finally {
            normalized.fill(0f)
        }
    }

    @Synchronized
    fun clear() {
        vectors.forEach { it.fill(0f) }
        vectors.clear()
        scope = null
        // The group id rises by at least 1 even if the millisecond clock has not moved.
        group = maxOf(group + 1, System.nanoTime() / 1_000_000)
    }
}
