/*
 * Turns raw token start and end values into whole-millisecond bounds, plus flags that describe the
 * raw input. Values are rejected unless both are numbers, and rejected timings get -1 bounds.
 */
package com.example.cvadeal_mobile.orki

internal object OrkiSonioxTiming {
    data class Timing(
        val startMs: Int,
        val endMs: Int,
        val rawStartMs: Double,
        val rawEndMs: Double,
        val startIsNumber: Boolean,
        val endIsNumber: Boolean,
        val rawZero: Boolean,
        val rawReversed: Boolean,
        val roundedZeroPrevented: Boolean
    )

    fun decode(start: Any?, end: Any?): Timing {
        val startIsNumber = start is Number
        val endIsNumber = end is Number
        val startValue = (start as? Number)?.toDouble()
        val endValue = (end as? Number)?.toDouble()
        /**
         * A value is accepted only if it is a finite, non-negative number no larger than
         * Int.MAX_VALUE - 1. Null, non-numeric, NaN and negative values all fail.
         */
        val startAccepted = startValue != null && startValue.isFinite() && startValue >= 0.0 && startValue <= Int.MAX_VALUE - 1
        val endAccepted = endValue != null && endValue.isFinite() && endValue >= 0.0 && endValue <= Int.MAX_VALUE - 1
        /**
         * rawZero and rawReversed stay false unless both values were accepted.
         */
        val zero = startAccepted && endAccepted && startValue == endValue
        val reversed = startAccepted && endAccepted && endValue!! < startValue!!
        /**
         * If either side is rejected, both bounds are -1 and roundedZeroPrevented is false. A
         * missing or non-finite raw value is reported as -1.0.
         */
        if (!startAccepted || !endAccepted) {
            return Timing(
                startMs = -1,
                endMs = -1,
                rawStartMs = startValue?.takeIf { it.isFinite() } ?: -1.0,
                rawEndMs = endValue?.takeIf { it.isFinite() } ?: -1.0,
                startIsNumber = startIsNumber,
                endIsNumber = endIsNumber,
                rawZero = zero,
                rawReversed = reversed,
                roundedZeroPrevented = false
            )
        }
        val startMs = kotlin.math.floor(startValue!!).toInt()
        /**
         * When the end comes after the start, the end is rounded up. For example, 10.2..10.7
         * becomes 10..11 rather than the zero-length 10..10. Equal or reversed ends are floored.
         */
        val endMs = if (endValue!! > startValue) kotlin.math.ceil(endValue).toInt() else kotlin.math.floor(endValue).toInt()
        return Timing(
            startMs = startMs,
            endMs = endMs,
            rawStartMs = startValue,
            rawEndMs = endValue,
            startIsNumber = true,
            endIsNumber = true,
            rawZero = zero,
            rawReversed = reversed,
            roundedZeroPrevented = endValue > startValue && kotlin.math.floor(endValue) == kotlin.math.floor(startValue)
        )
    }
}
