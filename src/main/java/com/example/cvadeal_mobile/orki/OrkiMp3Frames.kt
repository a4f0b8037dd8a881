/*
 * Reassembles MPEG Layer III frames from input that is split at arbitrary points. append joins the
 * bytes left over from the previous call to the new chunk and scans for a valid header. It hands
 * every complete frame to the callback and keeps the incomplete tail for the next call. finish
 * checks that no partial frame was left behind. Bytes that do not start a valid header are skipped
 * one at a time.
 */
package com.example.cvadeal_mobile.orki

/** Splits an MPEG audio Layer III stream, arriving in chunks of any size, into whole frames. */
internal class OrkiMp3Frames {
    class Frame(val sampleRate: Int, val channels: Int, val bytes: ByteArray)

    private var pending = ByteArray(0)

    fun append(bytes: ByteArray, onFrame: (Frame) -> Unit) {
        val data = pending + bytes
        var offset = 0
        while (data.size - offset >= 4) {
            val size = frameSize(data, offset)
            // There is no header at this offset, so the scan advances one byte and tries again,
            // which drops junk between frames.
            if (size == null) { offset += 1; continue }
            // A header was found but the frame is not complete yet, so the scan stops and the
            // frame stays pending.
            if (data.size - offset < size) break
            val header = header(data, offset)
            // Channel mode 3 in bits 6–7 means single channel, and every other mode counts as two
            // channels.
            onFrame(Frame(sampleRate(header), if ((header shr 6) and 3 == 3) 1 else 2, data.copyOfRange(offset, offset + size)))
            offset += size
        }
        /**
         * pending is either shorter than 4 bytes or starts exactly at a valid header, because the
         * loop stops only in those two cases.
         */
        pending = data.copyOfRange(offset, data.size)
    }

    /** Throws when the stream ended inside a frame. */
    fun finish() {
        val rest = pending
        pending = ByteArray(0)
        // Fewer than 4 leftover bytes cannot hold a header, so only a leftover that starts with a
        // valid header counts as truncated.
        check(rest.size < 4 || frameSize(rest, 0) == null) { "Truncated MPEG frame" }
    }

    private fun header(data: ByteArray, offset: Int): Int =
        (0 until 4).fold(0) { value, index -> (value shl 8) or (data[offset + index].toInt() and 0xff) }

    private fun sampleRate(header: Int): Int {
        // Index 3 would run past this array, but frameSize rejects it before any call. Version 3
        // (MPEG-1) keeps the base rate, version 2 halves it and version 0 quarters it.
        val base = intArrayOf(44_100, 48_000, 32_000)[(header shr 10) and 3]
        return when ((header shr 19) and 3) { 3 -> base; 2 -> base / 2; else -> base / 4 }
    }

    /** The frame's length in bytes, or null when no valid Layer III header starts here. */
    private fun frameSize(data: ByteArray, offset: Int): Int? {
        val header = header(data, offset)
        val version = (header shr 19) and 3
        val bitrateIndex = (header shr 12) and 15
        // Rejects a header that lacks the 11-bit sync, uses reserved version 1, is not Layer III
        // (bits 17–18 must equal 1), has a free or invalid bitrate index, or has the reserved
        // sample-rate index.
        if ((header ushr 21) != 0x7ff || version == 1 || (header shr 17) and 3 != 1 ||
            bitrateIndex == 0 || bitrateIndex == 15 || (header shr 10) and 3 == 3) return null
        val mpeg1 = version == 3
        val kbps = (if (mpeg1) MPEG1_KBPS else MPEG2_KBPS)[bitrateIndex]
        val padding = (header shr 9) and 1
        // Example: MPEG-1 at 128 kbps and 44,100 Hz gives 144,000 × 128 / 44,100 = 417 by integer
        // division, or 418 with the padding bit set.
        return (if (mpeg1) 144_000 else 72_000) * kbps / sampleRate(header) + padding
    }

    private companion object {
        val MPEG1_KBPS = intArrayOf(0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320)
        val MPEG2_KBPS = intArrayOf(0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160)
    }
}
