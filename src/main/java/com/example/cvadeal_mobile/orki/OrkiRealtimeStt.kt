/*
 * Streams 16 kHz mono PCM to a realtime speech-to-text WebSocket and returns the final transcript,
 * taking one of two provider paths chosen from the ticket. Callers push samples through append().
 * These are packed into 6,400-byte chunks on a bounded queue. A single daemon worker thread
 * fetches the ticket, connects, waits for readiness and drains the queue into the socket. The
 * socket listener parses replies into committed text, partial text, speech marks and speaker
 * tokens. finish() enqueues an empty end marker and blocks on a latch until the final transcript
 * arrives. fail() and close() release every latch so no waiter hangs.
 */
package com.example.cvadeal_mobile.orki

import android.os.SystemClock
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.util.Locale
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString.Companion.toByteString
import org.json.JSONArray
import org.json.JSONObject

/**
 * The token lambda is invoked on the worker thread, not the caller's. When startImmediately is
 * false, nothing connects until start() is called. finish() refuses to run until then.
 */
internal class OrkiRealtimeStt(
    private val trace: OrkiTurnTrace? = null,
    startImmediately: Boolean = true,
    captureId: String = "",
    token: () -> OrkiRealtimeTicket,
) : Closeable {
    /**
     * On the soniox path, each audio chunk is recorded here as it is sent. After the final
     * transcript, seal() binds that audio to the transcript and speaker tokens.
     */
    private val audioBinding = OrkiSttAudioBinding(captureId)
    /**
     * Flips to true only once, in close(). Almost every entry point checks it first, so late
     * callbacks become no-ops.
     */
    private val closed = AtomicBoolean(false)
    private val workerStarted = AtomicBoolean(false)
    /**
     * Holds the first error only. fail() uses compareAndSet, so later errors never replace it.
     */
    private val failed = AtomicReference<Exception?>()
    /**
     * Released by the soniox config send or a session_started message. fail() and close() also
     * release it, so the worker must check failed after waking.
     */
    private val ready = CountDownLatch(1)
    /**
     * Released when the final transcript is stored, or by fail() or close(). finish() polls it in
     * 50 ms steps.
     */
    private val done = CountDownLatch(1)
    /**
     * Set once the socket exists, so fail() and close() can cancel it from any thread.
     */
    private val socket = AtomicReference<WebSocket?>()
    /**
     * 320 chunks of 6,400 bytes hold 2,048,000 bytes. That is 64 s of 16-bit audio at 16 kHz. If
     * the worker falls that far behind, flushPending() fails the session.
     */
    private val queue = ArrayBlockingQueue<ByteArray>(320)
    /**
     * Collects little-endian bytes until it holds 6,400 (3,200 samples, 200 ms at 16 kHz). It is
     * then moved to the queue as one chunk.
     */
    private val pending = ByteArrayOutputStream(6_400)
    /**
     * Time base for readyMs and the 75 s session limit in the worker loop.
     */
    private val started = SystemClock.elapsedRealtime()
    /**
     * Committed transcript text, written only from listener callbacks. It is capped at 16,000
     * characters by require() checks, which fail the session.
     */
    private val segments = StringBuilder()
    /**
     * Guarded by synchronizing on the list itself. It is appended from the listener and copied out
     * by finalSpeakerTokens().
     */
    private val speakerTokens = mutableListOf<OrkiSpeakerPolicy.Token>()
    private val endpoint = OrkiSonioxEndpoint()

    /**
     * Written once, when the provider reports the end of the final commit. A non-null value is
     * what finish() returns.
     */
    @Volatile
    private var finalText: String? = null

    /**
     * Set by the worker just before the last commit is sent. It tells the committed_transcript
     * handler that the next commit is the final one.
     */
    @Volatile
    private var committed = false

    /**
     * Non-null only while the worker waits for a mid-stream segment commit on the non-soniox path.
     */
    @Volatile
    private var segmentDone: CountDownLatch? = null

    /**
     * Snapshot of committed text, kept separate from the builder so heardSoFar() can read it from
     * another thread.
     */
    @Volatile
    private var committedSoFar = ""

    @Volatile
    private var partial = ""

    /**
     * Measured from the finish() call to the arrival of the final text, not from construction.
     */
    @Volatile
    var finalMs = 0L
        private set

    /**
     * Milliseconds from construction until the session is usable. This is either when the soniox
     * config is sent or when session_started arrives.
     */
    @Volatile
    var readyMs = 0L
        private set

    /**
     * Replaced by the worker once the ticket names the provider. endpointReached() compares it
     * against the soniox model name.
     */
    @Volatile var model: String = "scribe_v2_realtime"
        private set

    // Position inside the provider's processed stream, not a clock estimate.
    @Volatile private var processedMs = -1

    // Final marks accumulate; provisional marks are replaced by every message.
    private val finalMarks = mutableListOf<OrkiOwnerEndpoint.Mark>()

    /**
     * Each message builds a fresh list and swaps the reference. A reader never sees a list being
     * filled.
     */
    @Volatile
    private var provisionalMarks:
        List<OrkiOwnerEndpoint.Mark> =
        emptyList()

    /**
     * Ensures the stt.first_partial trace event fires at most once per session.
     */
    private var firstPartial = false
    /**
     * Worker body: fetch the ticket, open the socket, wait up to 6 s for readiness, then pump
     * queued chunks until the empty end marker. On the non-soniox path it also forces a commit
     * every 768,000 bytes.
     */
    private val worker =
        Thread(
            {
                try {
                    // close() or fail() may run before the thread gets here. In that case no
                    // ticket is requested.
                    if (closed.get()) return@Thread
                    if (failed.get() != null) return@Thread
                    trace?.event("stt.token_requested")
                    // This may block for a network round trip. The closed check afterwards catches
                    // a close that happened meanwhile.
                    val ticket = token()
                    val soniox = ticket.provider == "soniox"
                    model = if (soniox) "stt-rt-v5" else "scribe_v2_realtime"
                    trace?.event(
                        "stt.connect_requested",
                        "keyterms" to ticket.keyterms.size,
                    )
                    if (closed.get()) return@Thread
                    // The soniox path carries the key in its first JSON message rather than the
                    // URL. The other path builds the URL from the ticket's token and keyterms.
                    val url =
                        if (soniox) {
                            "https://stt-rt.soniox.com/transcribe-websocket"
                        } else {
                            OrkiScribeRequest.url(
                                ticket.token,
                                ticket.keyterms,
                                ticket.filterBackgroundAudio,
                            )
                        }
                    val openedSocket =
                        client.newWebSocket(
                            Request.Builder().url(url).build(),
                            object : WebSocketListener() {
                                override fun onOpen(
                                    webSocket: WebSocket,
                                    response: Response,
                                ) {
                                    // close() may land between newWebSocket and this callback.
                                    // Cancelling here keeps a socket from staying open after
                                    // close.
                                    if (closed.get()) {
                                        webSocket.cancel()
                                        return
                                    }
                                    // Only the soniox path sends a config message and marks itself
                                    // ready here. The other path stays unready until its
                                    // session_started message arrives.
                                    if (soniox) {
                                        val sent =
                                            webSocket.send(
                                                JSONObject()
                                                    .put("api_key", ticket.token)
                                                    .put("model", model)
                                                    .put(
                                                        "audio_format",
                                                        "pcm_s16le",
                                                    )
                                                    .put("sample_rate", 16_000)
                                                    .put("num_channels", 1)
                                                    .put(
                                                        "language_hints",
                                                        JSONArray(listOf("es")),
                                                    )
                                                    .put(
                                                        "enable_endpoint_detection",
                                                        false,
                                                    )
                                                    .put(
                                                        "enable_speaker_diarization",
                                                        OrkiVoiceProfile.enabled,
                                                    )
                                                    .put(
                                                        "context",
                                                        JSONObject().put(
                                                            "terms",
                                                            JSONArray(
                                                                (
                                                                    listOf(
                                                                        WAKE_TERM,
                                                                    ) +
                                                                        ticket.keyterms
                                                                ).distinctBy {
                                                                    // Deduplicates case-insensitively, keeping the first
                                                                    // spelling. WAKE_TERM is listed first, so it always
                                                                    // survives take(50). For example, WAKE_TERM plus
                                                                    // keyterms "orki" and "Deal" yields "Orki" and
                                                                    // "Deal".
                                                                    it.lowercase(Locale.ROOT)
                                                                }.take(50),
                                                            ),
                                                        ),
                                                    ).toString(),
                                            )
                                        // A false return means the socket will not transmit the
                                        // config. Failing here releases the worker's ready wait
                                        // with an error.
                                        if (!sent) {
                                            fail(Exception("STT config failed"))
                                            return
                                        }
                                        readyMs = SystemClock.elapsedRealtime() - started
                                        trace?.event("stt.config_sent")
                                        ready.countDown()
                                    }
                                }

                                override fun onMessage(
                                    webSocket: WebSocket,
                                    text: String,
                                ) {
                                    // Messages arriving after close are dropped without parsing.
                                    if (closed.get()) return
                                    try {
                                        // Oversized frames throw IllegalArgumentException. The
                                        // catch below turns that into "Invalid STT response", as
                                        // it does for every require or check failure in this
                                        // handler.
                                        require(text.length <= 100_000)
                                        val json = JSONObject(text)
                                        if (soniox) {
                                            // Either error field fails the session. The provider's
                                            // error_type is mapped to a typed error.
                                            if (
                                                json.has("error_code") ||
                                                json.has("error_type")
                                            ) {
                                                fail(
                                                    OrkiSttError.fromProvider(
                                                        json.optString("error_type"),
                                                    ),
                                                )
                                                return
                                            }
                                            val tokens =
                                                json.optJSONArray("tokens")
                                                    ?: JSONArray()
                                            val tentative = StringBuilder()
                                            val tentativeMarks =
                                                mutableListOf<
                                                    OrkiOwnerEndpoint.Mark,
                                                >()
                                            // Snapshot taken before this message's tokens are
                                            // observed. The check after the loop can then trace
                                            // only the false-to-true transition.
                                            val finalsReached = endpoint.reached()
                                            for (index in 0 until tokens.length()) {
                                                // Non-object entries in the token array are skipped
                                                // rather than failing the message.
                                                val token = tokens.optJSONObject(index) ?: continue
                                                val text = token.optString("text")
                                                // The endpoint tracker sees every token, including
                                                // the end markers skipped just below.
                                                endpoint.observeToken(
                                                    text,
                                                    token.optBoolean("is_final"),
                                                )
                                                // These markers reach the endpoint tracker only.
                                                // They never enter text, marks or speaker tokens.
                                                if (
                                                    text in
                                                        listOf("<end>", "<fin>")
                                                ) {
                                                    continue
                                                }
                                                // Only tokens with a letter or digit produce speech
                                                // marks, so punctuation and spaces add no timing.
                                                if (text.any { it.isLetterOrDigit() }) {
                                                    val decoded =
                                                        OrkiSonioxTiming.decode(
                                                            token.opt("start_ms"),
                                                            token.opt("end_ms"),
                                                        )
                                                    // A mark is kept only when the decoded start is
                                                    // non-negative. Tokens with unusable timing still
                                                    // contribute text.
                                                    if (decoded.startMs >= 0) {
                                                        val mark =
                                                            OrkiOwnerEndpoint.Mark(
                                                                speaker =
                                                                    if (
                                                                        token.isNull(
                                                                            "speaker",
                                                                        )
                                                                    ) {
                                                                        null
                                                                    } else {
                                                                        token
                                                                            .optString(
                                                                                "speaker",
                                                                            ).ifBlank { null }
                                                                    },
                                                                startMs = decoded.startMs,
                                                                endMs = decoded.endMs,
                                                            )
                                                        // Final marks accumulate for the whole session.
                                                        // Non-final marks live only until the next message
                                                        // replaces them.
                                                        if (
                                                            token.optBoolean(
                                                                "is_final",
                                                            )
                                                        ) {
                                                            synchronized(finalMarks) {
                                                                // At 8,000 final marks, further marks are silently
                                                                // dropped. This differs from the speaker-token cap
                                                                // below, which fails the session.
                                                                if (
                                                                    finalMarks.size <
                                                                    8_000
                                                                ) {
                                                                    finalMarks +=
                                                                        mark
                                                                }
                                                            }
                                                        } else {
                                                            tentativeMarks +=
                                                                mark
                                                        }
                                                    }
                                                }
                                                // Any non-blank token counts, final or not,
                                                // including punctuation.
                                                if (!firstPartial && text.isNotBlank()) {
                                                    firstPartial = true
                                                    trace?.event("stt.first_partial")
                                                }
                                                // Final token text is appended as-is with no
                                                // separator. The committed_transcript path below
                                                // inserts a space between segments.
                                                if (token.optBoolean("is_final")) {
                                                    segments.append(text)
                                                    // Speaker tokens are collected only when the voice
                                                    // profile is enabled. Otherwise finalSpeakerTokens()
                                                    // stays empty.
                                                    if (OrkiVoiceProfile.enabled) {
                                                        synchronized(speakerTokens) {
                                                            // Reaching 8,000 throws, which the handler's catch
                                                            // converts into a session failure.
                                                            require(
                                                                speakerTokens.size <
                                                                    8_000,
                                                            )
                                                            val decoded =
                                                                OrkiSonioxTiming.decode(
                                                                    token.opt(
                                                                        "start_ms",
                                                                    ),
                                                                    token.opt(
                                                                        "end_ms",
                                                                    ),
                                                                )
                                                            // Only word tokens are traced. Every final token,
                                                            // punctuation included, is still added to
                                                            // speakerTokens below.
                                                            if (
                                                                text.any {
                                                                    it.isLetterOrDigit()
                                                                }
                                                            ) {
                                                                trace?.event(
                                                                    "stt.token_timing",
                                                                    "index" to
                                                                        speakerTokens.size,
                                                                    "rawStartMs" to
                                                                        decoded.rawStartMs,
                                                                    "rawEndMs" to
                                                                        decoded.rawEndMs,
                                                                    "startIsNumber" to
                                                                        decoded.startIsNumber,
                                                                    "endIsNumber" to
                                                                        decoded.endIsNumber,
                                                                    "rawZero" to
                                                                        decoded.rawZero,
                                                                    "rawReversed" to
                                                                        decoded.rawReversed,
                                                                    "roundedZeroPrevented" to
                                                                        decoded.roundedZeroPrevented,
                                                                    "decodedStartMs" to
                                                                        decoded.startMs,
                                                                    "decodedEndMs" to
                                                                        decoded.endMs,
                                                                )
                                                            }
                                                            // Speaker is null when the field is JSON null or
                                                            // blank, the same rule used for marks.
                                                            speakerTokens +=
                                                                OrkiSpeakerPolicy.Token(
                                                                    text = text,
                                                                    speaker =
                                                                        if (
                                                                            token.isNull(
                                                                                "speaker",
                                                                            )
                                                                        ) {
                                                                            null
                                                                        } else {
                                                                            token
                                                                                .optString(
                                                                                    "speaker",
                                                                                ).ifBlank { null }
                                                                        },
                                                                    startMs = decoded.startMs,
                                                                    endMs = decoded.endMs,
                                                                )
                                                        }
                                                    }
                                                } else {
                                                    // Non-final text is rebuilt from scratch on every
                                                    // message, so partial reflects only the latest
                                                    // message.
                                                    tentative.append(text)
                                                }
                                            }
                                            provisionalMarks = tentativeMarks
                                            // Advance only when the provider
                                            // reports its processed position.
                                            if (json.has("total_audio_proc_ms")) {
                                                // optInt falls back to the current value if the
                                                // field is not numeric. processedMs therefore never
                                                // moves backwards to the default.
                                                processedMs =
                                                    json.optInt(
                                                        "total_audio_proc_ms",
                                                        processedMs,
                                                    )
                                            }
                                            // Tells the tracker whether this message left any word
                                            // content pending. The tracker uses that to decide
                                            // whether an endpoint has been reached.
                                            endpoint.finishMessage(
                                                tentative.any { it.isLetterOrDigit() },
                                            )
                                            // This only emits a trace. Nothing is sent to the
                                            // provider here, and endpointReached() reads the
                                            // tracker directly.
                                            if (
                                                !finalsReached &&
                                                endpoint.reached()
                                            ) {
                                                // Purely local boundary bookkeeping;
                                                // nothing is sent to the provider here.
                                                trace?.event("stt.endpoint_observed")
                                            }
                                            // Caps committed plus pending text at 16,000
                                            // characters. Beyond that the session fails through
                                            // the catch.
                                            require(
                                                segments.length +
                                                    tentative.length <=
                                                    16_000,
                                            )
                                            committedSoFar = segments.toString()
                                            partial = tentative.toString()
                                            // The provider's finished flag ends the soniox
                                            // session. It is accepted only after the worker sent
                                            // the final commit, and only once.
                                            if (json.optBoolean("finished")) {
                                                check(committed && finalText == null)
                                                // Trimmed because final tokens were concatenated
                                                // raw. The non-soniox final is stored untrimmed.
                                                finalText =
                                                    segments
                                                        .toString()
                                                        .trim()
                                                trace?.event("stt.final")
                                                done.countDown()
                                            }
                                            return
                                        }
                                        // Non-soniox path: messages are routed by message_type.
                                        // Unknown types are ignored unless they look like errors.
                                        when (val type = json.optString("message_type")) {
                                            "committed_transcript" -> {
                                                // Read once into a local, so the check and the later
                                                // countDown use the same latch even if the worker
                                                // resets the field meanwhile.
                                                val expectedSegment =
                                                    segmentDone
                                                // A commit is accepted only while a final or segment
                                                // commit is outstanding and before the final text
                                                // exists. Any other commit fails the session.
                                                check(
                                                    (committed || expectedSegment != null) &&
                                                        finalText == null,
                                                ) { "Unexpected STT commit" }
                                                val segment = json.optString("text")
                                                require(
                                                    segments.length +
                                                        segment.length <=
                                                        16_000,
                                                )
                                                // Blank segments add nothing. Non-blank ones are
                                                // joined with a single space, so "hola" then "mundo"
                                                // become "hola mundo".
                                                if (segment.isNotBlank()) {
                                                    if (segments.isNotEmpty()) {
                                                        segments.append(' ')
                                                    }
                                                    segments.append(segment)
                                                }
                                                committedSoFar = segments.toString()
                                                partial = ""
                                                // After the final commit, this segment completes the
                                                // transcript. Otherwise it only releases the worker
                                                // waiting on a mid-stream segment commit.
                                                if (committed) {
                                                    finalText = segments.toString()
                                                    trace?.event("stt.final")
                                                    done.countDown()
                                                } else {
                                                    expectedSegment?.countDown()
                                                }
                                            }

                                            "session_started" -> {
                                                readyMs = SystemClock.elapsedRealtime() - started
                                                trace?.event("stt.ready")
                                                ready.countDown()
                                            }

                                            "partial_transcript" -> {
                                                // Each partial replaces the previous one entirely
                                                // and is capped at 16,000 characters.
                                                partial = json.optString("text").take(16_000)
                                                if (!firstPartial && partial.isNotBlank()) {
                                                    firstPartial = true
                                                    trace?.event("stt.first_partial")
                                                }
                                            }

                                            else -> {
                                                // Any error-like field or type fails the session, as
                                                // do the named throttling types.
                                                if (
                                                    json.has("error") ||
                                                    type.contains("error") ||
                                                    type.contains("exceeded") ||
                                                    type.contains("insufficient") ||
                                                    type in
                                                    listOf(
                                                        "rate_limited",
                                                        "commit_throttled",
                                                        "resource_exhausted",
                                                    )
                                                ) fail(Exception("STT provider error"))
                                            }
                                        }
                                    } catch (_: Exception) {
                                        // Parsing errors, exceeded caps and unexpected commits all
                                        // land here as one generic failure.
                                        fail(Exception("Invalid STT response"))
                                    }
                                }

                                override fun onFailure(
                                    webSocket: WebSocket,
                                    t: Throwable,
                                    response: Response?,
                                ) {
                                    // Transport failures, including cancellation, are routed
                                    // through fail().
                                    fail(Exception("STT connection failed"))
                                }

                                override fun onClosed(
                                    webSocket: WebSocket,
                                    code: Int,
                                    reason: String,
                                ) {
                                    // A server close before the final transcript fails the
                                    // session. A close that follows our own close() is ignored.
                                    if (finalText == null && !closed.get()) {
                                        fail(Exception("STT closed before final"))
                                    }
                                }
                            },
                        )
                    // Published before waiting, so fail() and close() can cancel it from now on.
                    socket.set(openedSocket)
                    // Covers a close() that ran after the callback check but before the socket was
                    // stored.
                    if (closed.get()) openedSocket.cancel()
                    // ready is also released by fail() and close(), so a true result alone does
                    // not mean success. The failed check below decides that.
                    check(ready.await(6, TimeUnit.SECONDS)) { "STT connection timeout" }
                    failed.get()?.let {
                        throw it
                    }
                    // Bytes sent since the last commit. It drives both the 768,000-byte segment
                    // split and the padding before the final commit.
                    var segmentAudioBytes = 0
                    while (!closed.get()) {
                        // Hard cap of 75 s per session measured from construction. Exceeding it
                        // throws, which fails the session.
                        check(
                            SystemClock.elapsedRealtime() - started < 75_000L,
                        ) { "STT session limit" }
                        // The 100 ms timeout lets the loop re-check closed and the session limit
                        // while no audio arrives.
                        val chunk =
                            queue.poll(
                                100,
                                TimeUnit.MILLISECONDS,
                            ) ?: continue
                        // An empty array is the end marker queued by finish(). Real chunks from
                        // flushPending() are never empty.
                        if (chunk.isEmpty()) {
                            // Pads the last non-soniox segment with silence up to 16,000 bytes
                            // (0.5 s). For example, 10,000 bytes already sent adds 6,000 zero
                            // bytes.
                            if (!soniox && segmentAudioBytes < 16_000) {
                                send(
                                    soniox,
                                    openedSocket,
                                    ByteArray(16_000 - segmentAudioBytes),
                                )
                            }
                            // Must be set before the commit is sent. Otherwise a fast reply would
                            // hit the commit handler with committed still false.
                            committed = true
                            // The final commit ends the worker. Replies are handled by the
                            // listener, and finish() waits on done.
                            return@Thread send(soniox, openedSocket, chunk, commit = true)
                        }
                        send(soniox, openedSocket, chunk)
                        segmentAudioBytes += chunk.size
                        // Every 768,000 bytes (24 s of audio), the non-soniox path forces a
                        // commit. It waits up to 5 s for the matching committed_transcript before
                        // sending more audio.
                        if (!soniox && segmentAudioBytes >= 768_000) {
                            val committedThisSegment =
                                CountDownLatch(
                                    1,
                                )
                            // Published before the commit is sent, so the handler finds the latch
                            // when the reply arrives.
                            segmentDone = committedThisSegment
                            send(soniox, openedSocket, ByteArray(0), commit = true)
                            check(
                                committedThisSegment.await(5, TimeUnit.SECONDS),
                            ) { "STT segment timeout" }
                            // fail() also releases the latch, so the error is checked before
                            // treating the segment as committed.
                            failed.get()?.let {
                                throw it
                            }
                            segmentDone = null
                            segmentAudioBytes = 0
                        }
                    }
                } catch (exception: Exception) {
                    // Errors caused by close(), such as interruption or a cancelled socket, are
                    // not reported as failures.
                    if (!closed.get()) fail(exception)
                }
            },
            "orki-realtime-stt",
        )

    init {
        // A daemon thread does not keep the process alive if the session is abandoned.
        worker.isDaemon = true
        if (startImmediately) start()
    }

    /**
     * True only on the soniox model with the voice profile enabled, while the session is open, not
     * failed, and the tracker has seen an endpoint.
     */
    fun endpointReached(): Boolean =
        OrkiVoiceProfile.enabled &&
            model == "stt-rt-v5" &&
            !closed.get() &&
            failed.get() == null &&
            endpoint.reached()

    /**
     * Returns a copy taken under the lock, so callers can iterate while the listener keeps
     * appending.
     */
    fun finalSpeakerTokens(): List<OrkiSpeakerPolicy.Token> =
        synchronized(speakerTokens) { speakerTokens.toList() }

    // Null until the provider has reported a processed position, or once
    // the session is closed or failed.
    fun speechMarks(): OrkiOwnerEndpoint.Heard? {
        // The -1 sentinel marks "no position reported yet". That case, along with closed and
        // failed sessions, yields null.
        val processed =
            processedMs
                .takeIf {
                    it >= 0 &&
                        !closed.get() &&
                        failed.get() == null
                } ?: return null
        // Holding the finalMarks lock while concatenating keeps the listener from appending
        // mid-copy. provisionalMarks is read once.
        synchronized(finalMarks) {
            return OrkiOwnerEndpoint.Heard(
                finalMarks + provisionalMarks,
                processed,
            )
        }
    }

    /**
     * Starts the worker at most once. It does nothing after close or failure, so a thread is never
     * started for a dead session.
     */
    fun start() {
        if (
            !closed.get() &&
            failed.get() == null &&
            workerStarted.compareAndSet(false, true)
        ) {
            worker.start()
        }
    }

    /**
     * Sends one chunk or a commit in the form each provider expects. Any refusal throws from the
     * worker thread.
     */
    private fun send(
        soniox: Boolean,
        openedSocket: WebSocket,
        chunk: ByteArray,
        commit: Boolean = false,
    ) {
        if (soniox) {
            if (commit) trace?.event("stt.commit_sent")
            // Refuses to send once OkHttp has 3,000,000 bytes queued and unsent. The &&
            // short-circuit means the frame is not even enqueued.
            val sent =
                openedSocket.queueSize() < 3_000_000L &&
                    if (commit) {
                        // On the soniox path an empty text frame acts as the commit, and no audio
                        // accompanies it.
                        openedSocket.send("")
                    } else {
                        openedSocket.send(chunk.toByteString())
                    }
            check(sent) { "STT send failed" }
            // Only audio frames are recorded, in send order, so the binding matches exactly what
            // the provider received.
            if (!commit) audioBinding.sent(chunk)
            return
        }
        // The non-soniox path wraps every chunk, including the empty commit chunk, as base64
        // inside JSON. Each message carries the sample rate.
        val message =
            JSONObject()
                .put("message_type", "input_audio_chunk")
                .put("audio_base_64", Base64.encodeToString(chunk, Base64.NO_WRAP))
                .put("sample_rate", 16_000)
        if (commit) message.put("commit", true)
        if (commit) {
            trace?.event(
                "stt.commit_sent",
                "final" to committed,
                "queuedBytes" to openedSocket.queueSize(),
            )
        }
        check(
            openedSocket.queueSize() < 3_000_000L &&
                openedSocket.send(message.toString()),
        ) {
            "STT send failed"
        }
    }

    /**
     * Records the first error and unblocks every waiter: ready, done and any segment latch. It
     * then cancels the socket. Safe to call repeatedly.
     */
    private fun fail(error: Exception) {
        if (!closed.get()) trace?.event("stt.error")
        // compareAndSet keeps the earliest error. A later cancellation failure cannot mask the
        // real cause.
        failed.compareAndSet(null, error)
        ready.countDown()
        done.countDown()
        segmentDone?.countDown()
        socket.get()?.cancel()
    }

    /**
     * Accepts samples from any caller thread until close or failure. Each sample is split into two
     * bytes, and every full 6,400-byte buffer goes onto the worker's queue.
     */
    fun append(pcm: ShortArray) {
        if (closed.get() || failed.get() != null) return
        // Every sample goes to the audio binding before the limit check, so it sees the full input
        // up to the failing call.
        audioBinding.append(pcm)
        samples += pcm.size
        // 1,008,000 samples is 63 s at 16 kHz. Crossing it fails the session instead of silently
        // dropping audio.
        if (samples > 1_008_000) return fail(Exception("STT recording limit"))
        // Little-endian order, low byte first, matching pcm_s16le. For example, -2 (0xFFFE) writes
        // 0xFE then 0xFF.
        pcm.forEach { sample ->
            pending.write(sample.toInt() and 0xff)
            pending.write(
                sample.toInt() shr
                    8 and 0xff,
            )
            // Flushing at exactly 6,400 bytes makes every queued chunk 200 ms, except the partial
            // one flushed by finish().
            if (pending.size() == 6_400) flushPending()
        }
    }

    private var samples = 0

    /**
     * Called from append() at full size and from finish() for the remainder. An empty buffer
     * queues nothing, so no premature end marker is created.
     */
    private fun flushPending() {
        if (pending.size() == 0) return
        val chunk = pending.toByteArray()
        pending.reset()
        // A non-blocking offer keeps the caller's audio thread from stalling. A full queue fails
        // the session instead.
        if (!queue.offer(chunk)) fail(Exception("STT queue full"))
    }

    /**
     * Committed text followed by the current partial, with blanks dropped. For example, "hola" and
     * "mun" become "hola mun", and an empty partial leaves "hola".
     */
    fun heardSoFar(): String =
        listOf(committedSoFar, partial)
            .filter {
                it.isNotBlank()
            }.joinToString(" ")

    /**
     * After close(), failures are hidden, since they may simply stem from the cancellation.
     */
    fun captureFailure(): Exception? = if (closed.get()) null else failed.get()

    /**
     * Flushes leftover audio, queues the end marker, then waits up to 8 s for the final
     * transcript. It stops early if alive() turns false or the session closes.
     */
    fun finish(alive: () -> Boolean): String {
        // Without a started worker nothing would drain the queue, so waiting would only time out.
        check(workerStarted.get()) { "STT has no authorized onset" }
        trace?.event("stt.finish_requested")
        // Shadows the construction time. finalMs counts only the wait for the final transcript.
        val started = SystemClock.elapsedRealtime()
        // The remainder must be queued before the end marker, or the last audio would be dropped
        // after the final commit.
        flushPending()
        if (!queue.offer(ByteArray(0))) fail(Exception("STT queue full"))
        // Wait for the final transcript, bounded by time and the caller's liveness.
        while (alive() &&
            !closed.get() &&
            SystemClock.elapsedRealtime() - started < 8_000L
        ) {
            failed.get()?.let { throw it }
            // done is released both by success and by fail() or close(), so the error is checked
            // again before reading finalText.
            if (done.await(50, TimeUnit.MILLISECONDS)) {
                failed.get()?.let { throw it }
                // Reached when close() released the latch without a transcript.
                val text = finalText ?: throw Exception("Missing STT final")
                finalMs = SystemClock.elapsedRealtime() - started
                return text
            }
        }
        // Reached when the 8 s budget runs out, alive() turns false, or the session closes during
        // the wait.
        throw Exception("STT final timeout or cancelled")
    }

    /* Valid only after finish(): seals the audio against the provider's
      final transcript and speaker tokens. */
    fun verifiedFinalAudio(pcm: ShortArray): OrkiSttAudioBinding.Proof? {
        val text = finalText ?: return null
        // Sealing requires a completed final commit with no failure or close. done.count of zero
        // confirms the final latch was released.
        if (
            closed.get() ||
            !committed ||
            failed.get() != null ||
            done.count != 0L
        ) {
            return null
        }
        // Binds the given samples to the recorded sent audio, the speaker-token copy and the final
        // text. seal() decides whether they match.
        return audioBinding.seal(
            pcm,
            finalSpeakerTokens(),
            text,
        )
    }

    /**
     * Idempotent shutdown. It cancels the socket, releases all latches so finish() and the worker
     * wake, drops queued audio and interrupts the worker.
     */
    override fun close() {
        if (!closed.compareAndSet(false, true)) return
        socket.get()?.cancel()
        ready.countDown()
        done.countDown()
        segmentDone?.countDown()
        queue.clear()
        // Interrupting wakes the worker from queue.poll or a latch await. Its resulting exception
        // is suppressed because closed is already set.
        worker.interrupt()
    }

    companion object {
        /**
         * Always sent first in the soniox context terms, ahead of the ticket keyterms.
         */
        const val WAKE_TERM = "Orki"
        /**
         * One client shared by every session. A read timeout of zero disables read timeouts for
         * the long-lived socket, and 10 s pings keep the connection checked.
         */
        private val client =
            OkHttpClient
                .Builder()
                .connectTimeout(
                    5,
                    TimeUnit.SECONDS,
                ).readTimeout(
                    0,
                    TimeUnit.MILLISECONDS,
                ).pingInterval(
                    10,
                    TimeUnit.SECONDS,
                ).build()
    }
}
