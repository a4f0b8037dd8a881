/*
 * Plays a stream of MP3 bytes as speech while the bytes are still arriving. Incoming chunks go to
 * OrkiMp3Frames, which calls back with each complete frame. The first frame sets the rate and
 * channel count for an audio/mpeg MediaCodec decoder. Each frame is queued with a running
 * timestamp, and decoded PCM is drained into a streaming AudioTrack that is built on the decoder's
 * first format change. Callers append chunks, then call finish once to send end of stream and wait
 * for playback, and close releases both objects. Every wait polls alive(), so a cancelled player
 * throws from whatever call is running.
 */
package com.example.cvadeal_mobile.orki

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.media.MediaCodec
import android.media.MediaFormat
import android.os.SystemClock
import java.io.Closeable

/**
 * alive is polled between blocking steps, beforeOutput runs just before the track starts playing,
 * and onStarted fires once, when the playback head first moves.
 */
internal class OrkiStreamingPlayer(
    private val alive: () -> Boolean,
    private val beforeOutput: () -> Unit = {},
    private val onStarted: () -> Unit,
) : Closeable {
    private val frames = OrkiMp3Frames()
    private var codec: MediaCodec? = null
    private var track: AudioTrack? = null
    // Presentation time of the next queued frame in microseconds, advanced by each frame's
    // duration.
    private var queuedUs = 0L
    // Counts PCM frames (one 16-bit sample per channel) handed to the track; finish waits until
    // playbackHeadPosition reaches it.
    private var writtenFrames = 0L
    private var channels = 1
    private var outputEnded = false
    @Volatile var started = false
        private set

    fun append(bytes: ByteArray) {
        check(alive())
        frames.append(bytes) { frame ->
            val decoder = codec ?: MediaCodec.createDecoderByType("audio/mpeg").also {
                it.configure(
                    MediaFormat.createAudioFormat("audio/mpeg", frame.sampleRate, frame.channels),
                    null,
                    null,
                    0,
                )
                it.start()
                codec = it
            }
            // Each frame gets 3 seconds to obtain a free input buffer, and draining inside the
            // loop lets the decoder hand input buffers back.
            val decodeDeadline = SystemClock.elapsedRealtime() + 3_000L
            var input: Int
            do {
                drain()
                input = decoder.dequeueInputBuffer(5_000L)
                check(alive() && SystemClock.elapsedRealtime() < decodeDeadline)
            } while (input < 0)
            checkNotNull(decoder.getInputBuffer(input)).run {
                clear()
                put(frame.bytes)
            }
            decoder.queueInputBuffer(input, 0, frame.bytes.size, queuedUs, 0)
            // Frame duration is 1152 samples at 32 kHz and above, 576 below; for example, 1152 ×
            // 1,000,000 / 44,100 = 26,122 µs and 576 × 1,000,000 / 24,000 = 24,000 µs. Multiplying
            // before dividing keeps the precision.
            queuedUs += (if (frame.sampleRate >= 32_000) 1_152L else 576L) * 1_000_000L / frame.sampleRate
            drain()
        }
    }

    // Pulls decoded output until a 1 ms dequeue times out, then returns; if alive() turns false
    // first, the loop exits and throws.
    private fun drain() {
        val decoder = codec ?: return
        val info = MediaCodec.BufferInfo()
        while (alive()) {
            val index = decoder.dequeueOutputBuffer(info, 1_000L)
            when {
                index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                    // Only one format change is accepted, so a mid-stream change aborts playback.
                    check(track == null) { "Unexpected audio format change" }
                    val format = decoder.outputFormat
                    val sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                    channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                    require(channels in 1..2)
                    val mask = if (channels == 1) AudioFormat.CHANNEL_OUT_MONO else AudioFormat.CHANNEL_OUT_STEREO
                    // The track gets the smallest buffer the platform reports for this format, and
                    // a non-positive result means the format is unsupported.
                    val bufferSize = AudioTrack.getMinBufferSize(sampleRate, mask, AudioFormat.ENCODING_PCM_16BIT)
                    check(bufferSize > 0)
                    track = AudioTrack.Builder()
                        .setAudioAttributes(
                            AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_ASSISTANT)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                .build(),
                        )
                        .setAudioFormat(
                            AudioFormat.Builder()
                                .setSampleRate(sampleRate)
                                .setChannelMask(mask)
                                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                .build(),
                        )
                        .setBufferSizeInBytes(bufferSize)
                        .setTransferMode(AudioTrack.MODE_STREAM)
                        .build()
                    // alive() is checked again after beforeOutput, because cancellation may happen
                    // while it runs.
                    beforeOutput()
                    check(alive())
                    track!!.play()
                }
                // Try-again and other negative indexes end this pass, which is also a chance to
                // report that playback has started.
                index < 0 -> {
                    markStarted()
                    return
                }
                else -> try {
                    if (info.size > 0) {
                        val output = checkNotNull(decoder.getOutputBuffer(index))
                        output.position(info.offset)
                        output.limit(info.offset + info.size)
                        // PCM that arrives before any format change has no track to go to and
                        // fails here.
                        val audioTrack = checkNotNull(track) { "No output format" }
                        var left = info.size
                        while (left > 0 && alive()) {
                            // The blocking write waits for room in the track and advances the
                            // buffer's position, so a partial write loops until done. Each write
                            // must make progress.
                            val written = audioTrack.write(output, left, AudioTrack.WRITE_BLOCKING)
                            check(written > 0)
                            left -= written
                            // Bytes become frames at 2 bytes per sample per channel; for example,
                            // 4096 stereo bytes are 1024 frames.
                            writtenFrames += written / (channels * 2)
                            markStarted()
                        }
                    }
                    // This flag appears only after finish has queued the empty end-of-stream
                    // input.
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) outputEnded = true
                } finally {
                    // The buffer is released in finally, so it returns to the codec even when a
                    // write check throws.
                    decoder.releaseOutputBuffer(index, false)
                }
            }
        }
        error("Playback cancelled")
    }

    // Started means the playback head has moved, so sound has actually rendered, not merely been
    // written.
    private fun markStarted() {
        if (!started && (track?.playbackHeadPosition ?: 0) > 0) {
            started = true
            onStarted()
        }
    }

    fun finish() {
        frames.finish()
        // Calling finish before any complete frame has decoded throws.
        val decoder = checkNotNull(codec) { "No MPEG frames" }
        // One 35-second deadline covers the end-of-stream queueing, the final drain and the
        // playback wait together.
        val finishDeadline = SystemClock.elapsedRealtime() + 35_000L
        var input: Int
        do {
            drain()
            input = decoder.dequeueInputBuffer(5_000L)
            check(alive() && SystemClock.elapsedRealtime() < finishDeadline)
        } while (input < 0)
        // An empty input buffer carries the end-of-stream flag at the final timestamp.
        decoder.queueInputBuffer(input, 0, 0, queuedUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
        while (!outputEnded && alive() && SystemClock.elapsedRealtime() < finishDeadline) drain()
        // Wait until the track has rendered every frame written to it.
        while (
            alive() &&
            (track?.playbackHeadPosition?.toLong() ?: 0L) < writtenFrames &&
            SystemClock.elapsedRealtime() < finishDeadline
        ) {
            markStarted()
            Thread.sleep(10L)
        }
        markStarted()
        // The timed-out loops above fall through to here instead of throwing, and the final state
        // is handed over as values.
        requireOrkiPlaybackDrained(
            alive = alive(),
            ended = outputEnded,
            started = started,
            written = writtenFrames,
            played = track?.playbackHeadPosition?.toLong() ?: 0L,
        )
    }

    // Each step is guarded so that a failing pause, flush or stop still reaches release. The
    // fields are nulled, so a second close does nothing.
    override fun close() {
        try {
            track?.pause()
            track?.flush()
        } catch (_: Exception) {
        }
        track?.release()
        track = null
        try {
            codec?.stop()
        } catch (_: Exception) {
        }
        codec?.release()
        codec = null
    }
}
