/*
 * Hands out catalog entries in shuffled-bag order, so no entry repeats until the bag empties and a
 * fresh shuffle never opens with the last played entry. reserve picks an entry and holds it for an
 * owner; played removes it from the bag, records it as last and persists order and last; cancel
 * releases it without consuming it. A saved order is reused only if it has no duplicates and every
 * entry is in the catalog. All three methods synchronize on the instance.
 */
package com.example.cvadeal_mobile.orki

internal class OrkiReceiptBag(
    catalog: List<String>,
    savedOrder: List<String>?,
    lastPlayed: String?,
    private val shuffle: (List<String>) -> List<String> = List<String>::shuffled,
    private val persist: (List<String>, String?) -> Unit
) {
    private val files = catalog.distinct()
    /**
     * An invalid saved order becomes null, which forces a reshuffle on the first reserve.
     */
    private var order = savedOrder
        ?.takeIf { it.distinct().size == it.size && files.containsAll(it) }
        ?.toMutableList()
    private var last = lastPlayed?.takeIf(files::contains)
    private val reservations = linkedMapOf<Any, String>()

    @Synchronized
    fun reserve(owner: Any, excluded: Set<String> = emptySet()): String? {
        // An owner gets its held entry again unless that entry is now excluded, in which case it
        // must pick afresh.
        reservations[owner]?.let { reserved ->
            if (reserved !in excluded) return reserved
            reservations.remove(owner)
        }
        if (files.isEmpty()) return null
        val bag = order?.takeIf(MutableList<String>::isNotEmpty) ?: run {
            // A refill throws IllegalStateException while any owner still holds a reservation.
            check(reservations.isEmpty())
            val shuffled = shuffle(files)
            check(shuffled.size == files.size && shuffled.toSet() == files.toSet())
            order = shuffled.toMutableList()
            // With last "a", the shuffle [a, b, c] becomes [b, a, c].
            if (files.size > 1 && order!!.first() == last) {
                val swapAt = order!!.indexOfFirst { it != last }
                val first = order!![0]
                order!![0] = order!![swapAt]
                order!![swapAt] = first
            }
            persist(order!!.toList(), last)
            order!!
        }
        val reserved = reservations.values.toSet()
        val selected = bag.firstOrNull {
            it !in excluded && it !in reserved &&
                (files.size == 1 || it != last)
        } ?: return null
        reservations[owner] = selected
        return selected
    }

    @Synchronized
    fun played(owner: Any): Boolean {
        val selected = reservations.remove(owner) ?: return false
        // Throws if the reserved entry is no longer in the bag.
        check(checkNotNull(order).remove(selected))
        last = selected
        persist(order!!.toList(), last)
        return true
    }

    @Synchronized
    fun cancel(owner: Any) { reservations.remove(owner) }
}
