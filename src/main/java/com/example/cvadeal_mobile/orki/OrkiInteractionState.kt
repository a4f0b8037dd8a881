/*
 * Tracks whether an interaction is running and whether its current capture may be given up.
 * requestPause refuses only when active and not yieldable, and each granted pause clears
 * yieldable.
 */
package com.example.cvadeal_mobile.orki

class OrkiInteractionState {
    @Volatile var active = false
        private set
    @Volatile var yieldable = false
        private set

    fun begin() { active = true; yieldable = false }
    fun end() { active = false; yieldable = false }

    fun beginCapture(idleContinuation: Boolean) { yieldable = active && idleContinuation }
    fun observeSpeech() { yieldable = false }
    fun endCapture() { yieldable = false }

    fun requestPause(): Boolean {
        if (active && !yieldable) return false
        yieldable = false
        return true
    }
}
