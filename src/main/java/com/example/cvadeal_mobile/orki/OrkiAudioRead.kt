/*
 * Reads microphone PCM through injected clock, wait and read callbacks. fully keeps reading until
 * the buffer is full, retrying every 5 ms on empty reads. It returns true only if the buffer is
 * full and still active.
 */
package com.example.cvadeal_mobile.orki

/** Bounded, cancellable PCM reads. */
internal object OrkiAudioRead {
  private const val READ_TIMEOUT_MS = 750L
  private const val RETRY_MS = 5L

  @Throws(OrkiMicrophoneFailure::class)
  fun fully(
    buffer: ShortArray,
    active: () -> Boolean,
    now: () -> Long,
    wait: (Long) -> Unit,
    read: (ShortArray, Int, Int) -> Int,
  ): Boolean {
    val deadline = now() + READ_TIMEOUT_MS
    var offset = 0
    while (offset < buffer.size && active()) {
      // Passing the 750 ms deadline throws a failure with code 0.
      if (now() >= deadline) throw OrkiMicrophoneFailure(0)
      val chunk = read(buffer, offset, buffer.size - offset)
      when {
        // Negative error codes and oversized counts fail the read.
        chunk < 0 || chunk > buffer.size - offset -> throw OrkiMicrophoneFailure(chunk)
        chunk == 0 -> wait(RETRY_MS)
        else -> offset += chunk
      }
    }
    return offset == buffer.size && active()
  }

  data class Drain(val samplesDiscarded: Int, val elapsedMs: Long)

  /**
   * Discards pending samples with non-blocking reads until a read returns none,
   * failing after 100 ms, 64 reads or 32000 samples, or once [active] turns false.
   */
  fun discardPlayback(
    active: () -> Boolean,
    now: () -> Long,
    readNonBlocking: (ShortArray) -> Int,
  ): Drain {
    val scratch = ShortArray(1280)
    try {
      val startedAt = now()
      var discarded = 0
      repeat(64) {
        // Checking now() < startedAt catches a clock that moves backwards.
        if (!active() || now() < startedAt || now() - startedAt >= 100) {
          throw OrkiMicrophoneFailure(0)
        }
        val chunk = readNonBlocking(scratch)
        if (chunk < 0 || chunk > scratch.size) throw OrkiMicrophoneFailure(chunk)
        if (!active() || now() < startedAt || now() - startedAt >= 100) {
          throw OrkiMicrophoneFailure(0)
        }
        // An empty read means the input is drained.
        if (chunk == 0) return Drain(discarded, now() - startedAt)
        discarded += chunk
        // The limit is 32,000 samples: 25 full reads of 1280 reach exactly 32,000 and pass, and a
        // 26th full read fails.
        if (discarded > 16_000 * 2) throw OrkiMicrophoneFailure(0)
      }
      throw OrkiMicrophoneFailure(0)
    } finally {
      // Zeroing in finally keeps discarded audio from staying in memory.
      scratch.fill(0)
    }
  }
}
