/*
 * Outcome of a playback attempt: whether audio started and whether it finished.
 */
package com.example.cvadeal_mobile.orki

internal data class OrkiSpeechPlayback(val started: Boolean = false, val complete: Boolean = false)
