package com.example.cvadeal_mobile.orki

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.SystemClock
import android.util.Log
import org.json.JSONArray

/**
 * The waiting cue of a panel turn: a short clip from `assets/orki/cue/`, picked by a shuffle bag
 * kept in the "orki_cue" preferences so that no cue repeats the clip heard last, even after a
 * restart. prewarm() reserves and prepares the clip; it starts once armed, prepared and alive
 * (OrkiCueLifecycle). settle() ends the cue's control: a clip already playing plays out, anything
 * else stops.
 */
internal class OrkiWaitingCue(
    private val context: Context,
    private val createdAt: Long,
    val trace: OrkiTurnTrace,
    private val alive: () -> Boolean,
) {
    private val lifecycle = OrkiCueLifecycle()
    private var bag: OrkiReceiptBag? = null
    private var player: MediaPlayer? = null
    private var prepared = false

    /** Reserves the next clip and prepares it without blocking; no clip leaves the cue silent. */
    @Synchronized
    fun prewarm() {
        if (lifecycle.closed || player != null) return
        val bag = bag(context).also { bag = it }
        val file = bag.reserve(this) ?: return
        val next = MediaPlayer()
        player = next
        try {
            context.assets.openFd("$DIR/$file").use {
                next.setDataSource(it.fileDescriptor, it.startOffset, it.length)
            }
            next.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build(),
            )
            next.setOnPreparedListener { prepared(it) }
            // A clip that ends or fails releases its player, also after settle detached the cue.
            next.setOnCompletionListener { ended(it) }
            next.setOnErrorListener { failed, _, _ -> ended(failed); true }
            next.prepareAsync()
        } catch (exception: Exception) {
            Log.w(TAG, "No se pudo preparar $file", exception)
            stop()
        }
    }

    @Synchronized
    fun arm(now: Long) {
        if (!lifecycle.arm()) return
        trace.event("cue.armed", "sincePrepareMs" to now - createdAt)
        startIfReady()
    }

    /**
     * Milliseconds the playing clip still needs to finish, which it is left to do; 0 when nothing
     * plays, and then the cue stops. Either way nothing starts any more.
     */
    @Synchronized
    fun settle(): Long {
        // A clip that ended or failed has already let its player go.
        val remaining = player?.takeIf { lifecycle.started }
            ?.let { (it.duration - it.currentPosition).coerceAtLeast(0).toLong() } ?: 0L
        lifecycle.close()
        if (remaining == 0L) stop()
        trace.event("cue.settled", "remainingMs" to remaining)
        return remaining
    }

    @Synchronized
    fun close() {
        lifecycle.close()
        stop()
    }

    @Synchronized
    private fun prepared(ready: MediaPlayer) {
        if (ready !== player) return
        prepared = true
        startIfReady()
    }

    private fun startIfReady() {
        val ready = player ?: return
        if (!lifecycle.start(prepared, alive())) return
        try {
            ready.start()
            bag?.played(this)
            trace.event(
                "cue.started",
                "sincePrepareMs" to SystemClock.elapsedRealtime() - createdAt,
                "clipMs" to ready.duration,
            )
        } catch (exception: IllegalStateException) {
            Log.w(TAG, "No se pudo reproducir la señal de espera", exception)
            stop()
        }
    }

    @Synchronized
    private fun ended(ended: MediaPlayer) {
        if (ended === player) stop()
    }

    /** Releases the player and gives back a clip that was reserved but never started. */
    private fun stop() {
        bag?.cancel(this)
        player?.let { runCatching { it.release() } }
        player = null
    }

    private companion object {
        const val TAG = "OrkiWaitingCue"
        const val DIR = "orki/cue"

        /** The bag over the clips in the assets, from and back to its preferences. */
        fun bag(context: Context): OrkiReceiptBag {
            val prefs = context.getSharedPreferences("orki_cue", Context.MODE_PRIVATE)
            val order = prefs.getString("order", null)?.let { saved ->
                runCatching { JSONArray(saved).let { a -> List(a.length()) { a.getString(it) } } }
                    .getOrNull()
            }
            return OrkiReceiptBag(
                catalog = context.assets.list(DIR).orEmpty().filter { it.endsWith(".mp3") }.sorted(),
                savedOrder = order,
                lastPlayed = prefs.getString("last", null),
            ) { next, last ->
                prefs.edit().putString("order", JSONArray(next).toString()).putString("last", last).apply()
            }
        }
    }
}
