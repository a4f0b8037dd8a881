package com.example.cvadeal_mobile.orki

/**
 * Transiciones observables del ciclo de vida: arm y start ocurren una sola
 * vez, y cerrar impide cualquier transición pendiente.
 */
internal class OrkiCueLifecycle {
    var armed = false
        private set
    var started = false
        private set
    var closed = false
        private set

    fun arm(): Boolean {
        if (closed || armed) return false
        armed = true
        return true
    }

    fun start(prepared: Boolean, alive: Boolean): Boolean {
        // A refused start changes no state, so it can succeed later once armed, prepared and
        // alive.
        if (closed || !armed || started || !prepared || !alive) return false
        started = true
        return true
    }

    /**
     * Closing is permanent and can be repeated.
     */
    fun close() {
        closed = true
    }
}
