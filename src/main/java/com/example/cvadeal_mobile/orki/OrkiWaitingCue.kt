package com.example.cvadeal_mobile.orki

import android.content.Context

/** The waiting cue of a panel turn. */
internal class OrkiWaitingCue(
    private val context: Context,
    private val createdAt: Long,
    val trace: OrkiTurnTrace,
    private val alive: () -> Boolean,
) {
    fun prewarm() {}
    fun arm(now: Long) {}
    fun settle(): Long = 0L
    fun close() {}
}
