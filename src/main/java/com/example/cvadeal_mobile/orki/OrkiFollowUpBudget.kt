/*
 * Limits follow-up turns to six normally. While a contact creation waits for confirmation, the
 * limit becomes twenty turns, all within five minutes of the first such turn.
 */
package com.example.cvadeal_mobile.orki

class OrkiFollowUpBudget {
    private var turns = 0
    private var phoneSince: Long? = null

    fun next(pendingPhone: Boolean, now: Long): Boolean {
        turns += 1
        if (!pendingPhone) return turns <= NORMAL_TURNS
        if (phoneSince == null) phoneSince = now
        return turns <= MAX_TURNS && now - phoneSince!! < MAX_MILLIS
    }

    companion object {
        private const val NORMAL_TURNS = 6
        private const val MAX_TURNS = 20
        private const val MAX_MILLIS = 5 * 60_000L

        fun pendingPhone(name: String?, pending: Any?, confirmed: Boolean): Boolean =
            name == "crear_contacto" && pending == true && !confirmed
    }
}
