/*
 * Hands each owner a ticket from an increasing counter, kept until removal, so holds detects an
 * owner that was removed and acquired again.
 */
package com.example.cvadeal_mobile.orki

class OrkiPresentationOwners {
    private var sequence = 0L
    private val owners = LinkedHashMap<String, Long>()

    fun isEmpty(): Boolean = owners.isEmpty()

    fun acquire(owner: String): Long = owners.getOrPut(owner) { ++sequence }

    fun holds(owner: String, ticket: Long) = owners[owner] == ticket

    fun remove(owner: String) {
        owners.remove(owner)
    }

    fun clear() = owners.clear()
}
