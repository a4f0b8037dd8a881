/*
 * Decides for each audio frame whether a turn has started, is still going or has ended, and
 * returns a Result from every feed call. Both feed overloads drive the same step, which keeps a
 * frame count and, before speech, a 5-bit onset history. After speech it keeps a 3-bit activity
 * history and a silence count instead. Thresholds are fixed at construction from the noise floor,
 * and OrkiNearVoice gathers the levels of voiced frames to supply a floor that can veto activity.
 * No state is reset, so every frame adds to one running turn.
 */
package com.example.cvadeal_mobile.orki

import kotlin.math.max
import kotlin.math.sqrt

class OrkiVad(
    noiseFloor: Double,
    private val firstTurn: Boolean,
    silenceEnd: Int,
    private val startTimeoutMs: Int = if (firstTurn) 5000 else 7040,
) {
    private val noise = noiseFloor.coerceAtLeast(0.0)
    /**
     * With noise 0 this is 45, and with noise 100 the 1.8 factor wins, giving 180. The other three
     * thresholds use the same max-of-three pattern with smaller terms, so each is lower than this
     * one.
     */
    val threshold = max(1.8 * noise,
        max(noise + 24.0, 45.0))
    private val holdThreshold = max(1.3 * noise,
        max(noise + 12.0, 32.0))
    val voicedThreshold = max(1.4 * noise,
        max(noise + 6.0, 12.0))
    private val voicedHold = max(1.15 * noise,
        max(noise + 3.0, 8.0))
    /**
     * Integer math: silenceEnd 10 gives 800 / 20 = 40 quiet frames before DONE.
     */
    private val silenceFrames = silenceEnd * 80 / FRAME_MS
    /**
     * A first turn ignores its first 12 frames when looking for onset.
     */
    private val guardFrames = if (firstTurn) GUARD_MS /
        FRAME_MS else 0
    private val voicing = OrkiVoicing()
    private val near = OrkiNearVoice()
    private var frames = 0
    private var onset = 0
    private var recent = 0
    private var silent = 0
    var spoke = false
        private set
    var lastSpeechFrame = 0
        private set
    var speechActive = false
        private set

    enum class Result { CONTINUE, DONE, NOTHING, LIMIT }

    companion object {
        const val FRAME_MS = 20
        const val FRAME_SAMPLES = 320
        const val CONTINUATION_MS = 6000
        const val MAX_MS = 60000
        const val GUARD_MS = 240

        /**
         * An empty frame gives 0/0, which is NaN and fails every comparison in step.
         */
        fun rms(frame: ShortArray): Double {
            var sum = 0.0
            for (value in frame) {
                val sample = value.toDouble()
                sum += sample * sample
            }
            return sqrt(sum / frame.size)
        }
    }

    fun feed(frame: ShortArray): Result {
        voicing.push(frame)
        return step(rms(frame)) { voicing.voiced() }
    }

    /**
     * Without samples, voiced() is false, so only the energy thresholds apply.
     */
    fun feed(rms: Double): Result = step(rms) { false }

    private fun step(rms: Double, voiced: () -> Boolean): Result {
        frames++
        speechActive = false
        // The && means voiced() is called only when the level clears voicedHold.
        val voice = rms > voicedHold && voiced()
        if (!spoke) {
            val over = frames > guardFrames && (rms > threshold || (rms > voicedThreshold && voice))
            if (over && voice) near.add(rms)
            if (over) {
                lastSpeechFrame = frames
                speechActive = true
            }
            // Speech starts once 3 of the last 5 frames were over the threshold.
            onset = ((onset shl 1) or if (over) 1 else 0) and 31
            if (Integer.bitCount(onset) >= 3) {
                spoke = true
                // Setting all three bits lets an active frame right after onset reset the silence
                // count at once, rather than waiting for a second active frame.
                recent = 7
            }
        } else {
            if (voice) near.add(rms)
            // Once a near floor is known, frames below it do not extend the turn.
            val nearFloor = near.floor(noise)
            val active = (rms > holdThreshold || voice) &&
                (nearFloor == null || rms >= nearFloor)
            recent = ((recent shl 1) or if (active) 1 else 0) and 7
            // The silence count resets only while 2 of the last 3 frames were active.
            silent = if (active && Integer.bitCount(recent) >= 2) 0 else silent + 1
            if (silent == 0) {
                lastSpeechFrame = frames
                speechActive = true
            }
            // This check comes before the length limit, so a turn that ends on the final frame
            // returns DONE, not LIMIT.
            if (silent >= silenceFrames) return Result.DONE
        }
        // 60000 / 20 means this fires on frame 3000.
        if (frames * FRAME_MS >= MAX_MS) return if (spoke) Result.LIMIT else Result.NOTHING
        // A nonzero onset means a loud frame among the last five, so a partial onset keeps waiting
        // past the start timeout. With the default 5000 ms, a first turn can time out from frame
        // 250.
        return if (!spoke && frames * FRAME_MS >= startTimeoutMs && onset == 0) Result.NOTHING else Result.CONTINUE
    }

    val elapsedMs: Int get() = frames * FRAME_MS
    val estimatedSpeechEndMs: Int get() = lastSpeechFrame * FRAME_MS
    val nearReference: Double? get() = near.reference()
    val nearFloor: Double? get() = near.floor(noise)
    // True on a first turn that has heard no onset for a full silence period.
    fun prerollSettled(): Boolean =
        firstTurn && !spoke && onset == 0 && frames >= silenceFrames
}
