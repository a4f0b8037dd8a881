/*
 * Runs an eight-step local speaker measurement: steps 0–2 record the owner's references, steps 3–5
 * record new owner replies, and steps 6–7 record another person. Each step captures four seconds
 * of 16 kHz PCM on one background thread. beginSample reserves a step through the busy flag,
 * record captures with platform effects held off, the quality policy trims the sample, and the
 * encoder embeds it. Under vectorsLock the first three embeddings become a center, and later
 * embeddings are scored against it by cosine. Results reach the UI through the main handler,
 * guarded by closed; closeLocal clears vectors, then closes the encoder on the executor.
 */
package com.example.cvadeal_mobile.orki

import android.app.Activity
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AudioEffect
import android.media.audiofx.NoiseSuppressor
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Local measurement screen that records short PCM samples with the platform
 * noise suppressor and echo canceller turned off, embeds them on the device and
 * compares later samples against a center built from three references. The
 * results are only traced and shown; they do not enable any action.
 */
class OrkiLocalCamDiagnosticActivity : Activity() {
    /**
     * UI updates from the worker thread are posted here; closeLocal removes every pending post so
     * nothing touches views after closing.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * A single thread runs captures and encoder cleanup in submission order, so the encoder close
     * queued by closeLocal or renderStep waits for any sample already running.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Set once by closeLocal; every later requireLive throws, and posted UI blocks check it before
     * touching views.
     */
    private val closed = AtomicBoolean(false)
    /**
     * Allows only one sample in flight: beginSample claims it with compareAndSet, and the worker's
     * finally block releases it.
     */
    private val busy = AtomicBoolean(false)
    /**
     * Becomes true only after the executor has closed the encoder; finishAfterCleanup refuses to
     * finish until then.
     */
    private val cleanupComplete = AtomicBoolean(false)
    /**
     * Guards step, references and center, which both the worker thread and the main thread read or
     * clear.
     */
    private val vectorsLock = Any()
    /**
     * Holds the embeddings of steps 0 to 2 until the third one arrives; they are then zeroed and
     * cleared.
     */
    private val references = ArrayList<FloatArray>(3)

    /**
     * Closed and set to null only on the executor thread, so it is never closed while a sample is
     * embedding.
     */
    private var encoder: OrkiCamShortReplyEncoder? = null
    /**
     * Built from the three references when step 2 completes; steps 3 to 7 require it, and
     * checkNotNull throws if it is missing.
     */
    private var center: FloatArray? = null
    /**
     * Index of the next step, 0 to 8; it advances only after a successful measurement, so a failed
     * sample leaves it unchanged for a repeat.
     */
    private var step = 0
    /**
     * Counts every started sample, including repeats of the same step; for example, a step retried
     * twice shows intento 3.
     */
    private var attempt = 0
    /**
     * Published for closeLocal, which stops an in-progress recording from the main thread; record
     * sets it to null in its finally block.
     */
    @Volatile
    private var activeRecorder: AudioRecord? = null
    /**
     * Base time in elapsedRealtime for the TTL check in requireLive, and also the group value in
     * every trace event.
     */
    private var openedAt = 0L
    /**
     * Snapshot of the voice-enabled preference; any later difference makes requireLive throw.
     */
    private var wasEnabled = false
    /**
     * Snapshot hash of the stored token; requireLive compares it with the current hash, so a
     * changed, added or removed token ends the session.
     */
    private var credentialFingerprint: String? = null
    /**
     * Set by requestClose so that the cleanup task finishes the activity once the encoder is
     * closed.
     */
    private var closeRequested = false

    private lateinit var status: TextView
    private lateinit var level: ProgressBar
    private lateinit var capture: Button
    private lateinit var rows: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Every launch closes right away, before any capture or model runs.
        finish()
    }

    /**
     * Starts one sample on the executor. It returns quietly when already closed, already busy, or
     * past step 7, releasing busy in that last case.
     */
    private fun beginSample() {
        if (closed.get() || !busy.compareAndSet(false, true)) return
        // The step is read under the lock and checked again before committing, so a concurrent
        // change makes the commit fail rather than record the wrong slot.
        val reservedStep = synchronized(vectorsLock) { step }
        if (reservedStep >= 8) {
            busy.set(false)
            return
        }
        val reservedAttempt = attempt + 1
        attempt = reservedAttempt
        val trace = OrkiTurnTrace("cam-dsp-off-local")
        // Shared trace fields: steps below 3 are references, below 6 are owner samples, and 6 and
        // 7 are the other person.
        val base = arrayOf<Pair<String, Any>>(
            "group" to openedAt,
            "index" to reservedStep,
            "attempt" to reservedAttempt,
            "reference" to (reservedStep < 3),
            "declaredOwner" to (reservedStep < 6),
            "declaredOther" to (reservedStep >= 6),
            "measurementOnly" to true,
            "executionEnabled" to false,
        )
        // The button stays disabled until renderStep or the repeat branch re-enables it.
        capture.isEnabled = false
        status.text = "Preparando el micrófono. Esperá a ver Grabando."
        executor.execute {
            var pcm: ShortArray? = null
            var selectedPcm: ShortArray? = null
            var embedding: FloatArray? = null
            var qualityPassed = false
            try {
                // Liveness is checked before and after the recording, and again before and inside
                // the commit, so a change during the slow steps aborts the sample.
                requireLive()
                val recorded = record().also { pcm = it.pcm }
                requireLive()
                // Scalar stats of the untrimmed four-second buffer, for the capture trace only.
                val audioFields = scalarAudio(pcm!!)
                trace.event(
                    "speaker.local_capture",
                    *base,
                    *audioFields.toList().toTypedArray(),
                    "nsAvailable" to recorded.nsAvailable,
                    "aecAvailable" to recorded.aecAvailable,
                    "nsEnabled" to false,
                    "aecEnabled" to false,
                    "effectControlVerified" to true,
                )
                // Throws when the sample fails quality; that path is the only one that lets the
                // same step be repeated.
                val preparation =
                    OrkiShortReplyPolicy.quality(
                        pcm!!,
                        reservedStep < 3,
                    )
                // Reached only if quality returned, so the failure handler can tell a quality
                // rejection from a later error.
                qualityPassed = true
                // start and end form a half-open range, so end - start samples are kept; at 16
                // kHz, 8,000 samples is 500 ms.
                val selected = pcm!!.copyOfRange(
                    preparation.start,
                    preparation.end,
                )
                selectedPcm = selected
                val selectedFields =
                    OrkiCamFeatureDiagnostics.selected(selected).fields()
                trace.event(
                    "speaker.local_quality",
                    *base,
                    "qualityPassed" to true,
                    "startSample" to preparation.start,
                    "endSample" to preparation.end,
                    "durationMs" to preparation.metrics.durationMs,
                    "voicedMs" to preparation.metrics.voicedMs,
                    "rms" to preparation.metrics.rms,
                    "clippedRatio" to preparation.metrics.clippedRatio,
                    "largestGapMs" to preparation.metrics.largestGapMs,
                    "bursts" to preparation.metrics.bursts,
                    *selectedFields.toList().toTypedArray(),
                )
                val analysisStarted = SystemClock.elapsedRealtime()
                // Timed with elapsedRealtime so the analysisMs trace value is not affected by
                // wall-clock changes.
                embedding = checkNotNull(encoder).embedSelected(selected)
                val elapsed =
                    SystemClock.elapsedRealtime() -
                        analysisStarted
                requireLive()
                var row = "Referencia registrada"
                synchronized(vectorsLock) {
                    requireLive()
                    // Throws IllegalStateException if step moved since reservation; that ends the
                    // session rather than allowing a repeat.
                    check(step == reservedStep)
                    if (reservedStep < 3) {
                        // Stored as a copy because the worker's finally block zeroes embedding.
                        references.add(embedding!!.copyOf())
                        val completesReferences = reservedStep == 2
                        if (completesReferences) {
                            val stats =
                                OrkiCamFeatureDiagnostics.referenceCenter(
                                    references,
                                ).fields()
                            center = OrkiCamShortReplyPolicy.center(
                                references,
                            )
                            trace.event(
                                "speaker.local_reference_center",
                                *base,
                                *stats.toList().toTypedArray(),
                            )
                            // Reference vectors are zeroed and dropped once the center and its
                            // statistics exist, so only center remains for steps 3 to 7.
                            references.forEach { it.fill(0f) }
                            references.clear()
                        }
                        trace.event(
                            "speaker.local_reference",
                            *base,
                            "samples" to reservedStep + 1,
                            "analysisMs" to elapsed,
                        )
                    } else {
                        // Steps 3 to 7 score the new embedding against the center; the result is
                        // traced and shown but gates nothing.
                        val target = checkNotNull(center)
                        val cosine = OrkiCamShortReplyPolicy.cosine(
                            target,
                            embedding!!,
                        )
                        val reachedCriterion =
                            OrkiCamShortReplyPolicy.accepts(cosine)
                        trace.event(
                            "speaker.local_probe",
                            *base,
                            "cosine" to cosine,
                            "criterion" to OrkiCamShortReplyPolicy.ACCEPT_COSINE,
                            "aboveCriterion" to reachedCriterion,
                            "analysisMs" to elapsed,
                        )
                        // For example, a cosine of 0.8123456 prints as Coseno 0.812346 followed by
                        // the above or below wording.
                        row =
                            "Coseno ${number(cosine)} · " +
                                if (reachedCriterion) {
                                    "sobre el criterio " +
                                        "(medición)"
                                } else {
                                    "bajo el criterio " +
                                        "(medición)"
                                }
                    }
                    // At step 8 the center is cleared under the same lock, leaving no vectors in
                    // memory.
                    step++
                    if (step == 8) {
                        clearVectorsLocked()
                    }
                }
                // The row and the next prompt are posted only while the screen is open; closeLocal
                // also removes posts that have not run yet.
                main.post {
                    if (!closed.get()) {
                        appendRow("${reservedStep + 1}/8 · ${kind(reservedStep)}: $row")
                        renderStep()
                    }
                }
            } catch (error: Exception) {
                // Records whether the session was still valid when the error surfaced, because a
                // closed or changed session must not offer a repeat.
                val stillLive = try {
                    requireLive()
                    true
                } catch (_: Exception) {
                    false
                }
                // Only the exception type class is traced, not its message.
                trace.event(
                    "speaker.local_failure",
                    *base,
                    "qualityPassed" to qualityPassed,
                    "reservationValid" to stillLive,
                    "illegalArgument" to
                        (error is IllegalArgumentException),
                    "illegalState" to
                        (error is IllegalStateException),
                )
                main.post {
                    if (!closed.get()) {
                        appendRow(
                            "${reservedStep + 1}/8 · ${kind(reservedStep)} " +
                                "· intento $reservedAttempt\n" +
                                "Sin medición: ${safeError(error)}"
                        )
                        if (stillLive &&
                            !qualityPassed &&
                            error is IllegalArgumentException
                        ) {
                            // A sample that fails the quality check keeps the same
                            // step so it can be repeated; any other failure ends
                            // the session.
                            status.text =
                                "La muestra no se pudo medir. " +
                                    "Esperá Grabando y decí sólo Sí."
                            capture.text = "Repetir ${kind(reservedStep)}"
                            capture.isEnabled = daemonQuiet()
                        } else {
                            terminal(
                                "No se pudo completar esta tanda local. " +
                                    "Cerrala y revisemos el diagnóstico."
                            )
                        }
                    }
                }
            } finally {
                // Runs on success and failure alike: every buffer this sample touched is zeroed
                // before busy is released.
                embedding?.fill(0f)
                selectedPcm?.fill(0)
                pcm?.fill(0)
                busy.set(false)
            }
        }
    }

    /**
     * Captures exactly 64,000 samples, which is 4 seconds at 16 kHz, within a 6-second deadline.
     * On success the caller owns the returned buffer and must zero it; on failure it is zeroed
     * here.
     */
    private fun record(): Recorded {
        requireLive()
        val minimum = AudioRecord.getMinBufferSize(
            16_000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
        )
        // getMinBufferSize returns a negative error code when the format is unsupported.
        if (minimum <= 0) throw IllegalStateException(
            "El dispositivo no ofrece PCM16 mono a 16 kHz."
        )
        // The recorder is stopped and released on every path below; the
        // samples stay in memory only.
        val recorder = AudioRecord(
            MediaRecorder.AudioSource.VOICE_RECOGNITION,
            16_000,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            maxOf(minimum, 16_000),
        )
        // Fixed size: the loop below does not return until 64,000 samples are read.
        val pcm = ShortArray(64_000)
        var success = false
        var processing: DisabledProcessing? = null
        try {
            if (recorder.state != AudioRecord.STATE_INITIALIZED) {
                throw IllegalStateException("No se pudo preparar el micrófono.")
            }
            // Platform effects must accept control and stay disabled before any
            // audio is read.
            processing =
                DisabledProcessing(recorder.audioSessionId)
            processing.verifyOff()
            // Exposed only while recording so that closeLocal can stop it.
            activeRecorder = recorder
            requireLive()
            recorder.startRecording()
            // startRecording can fail silently, so the state is checked explicitly.
            if (recorder.recordingState !=
                AudioRecord.RECORDSTATE_RECORDING
            ) {
                throw IllegalStateException("Check failed.")
            }
            main.post { if (!closed.get()) { status.text = "Grabando · decí sólo Sí una vez"; level.progress = 0 } }
            var offset = 0
            // Allows 2 seconds of slack over the 4 seconds of audio before giving up.
            val deadline = SystemClock.elapsedRealtime() + 6_000
            while (offset < pcm.size) {
                requireLive()
                if (SystemClock.elapsedRealtime() >= deadline) {
                    throw IllegalStateException("La grabación no terminó a tiempo.")
                }
                // Non-blocking reads of at most 1,280 samples (80 ms) keep the loop returning
                // often enough to run requireLive and check the deadline.
                val read = recorder.read(
                    pcm, offset, minOf(1_280,
                        pcm.size - offset), AudioRecord.READ_NON_BLOCKING,
                )
                if (read < 0) throw IllegalStateException(
                    "Android interrumpió la grabación."
                )
                // Zero means no data is ready yet; the loop sleeps 10 ms instead of spinning.
                if (read == 0) {
                    Thread.sleep(10)
                    continue
                }
                if (read > 0) {
                    var sum = 0.0
                    for (i in offset until
                        offset + read) sum += pcm[i].toDouble() *
                        pcm[i].toDouble()
                    val rms = sqrt(sum / read)
                    // The meter maps RMS linearly, so an RMS of 4,000 gives 50 and anything from
                    // 8,000 upward is clamped to 100.
                    val levelPercent = (rms / 80).toInt().coerceIn(0, 100)
                    main.post { if (!closed.get()) level.progress = levelPercent }
                }
                offset += read
            }
            // Checked again after capture to confirm the effects stayed disabled for the whole
            // recording.
            processing.verifyOff()
            requireLive()
            main.post {
                if (!closed.get()) {
                    status.text = "Comparando localmente…"
                }
            }
            success = true
            return Recorded(
                pcm = pcm,
                nsAvailable = processing.nsAvailable,
                aecAvailable = processing.aecAvailable,
            )
        } finally {
            // The samples are zeroed only on failure; a successful result hands the buffer to
            // beginSample, which zeroes it later.
            if (!success) pcm.fill(0)
            activeRecorder = null
            try { recorder.stop() } catch (_: Exception) {}
            // If releasing the effects throws, the recorder is still released before the error
            // propagates.
            processing?.let {
                try {
                    it.close()
                } catch (error: Throwable) {
                    try { recorder.release() } catch (_: Exception) {}
                    throw error
                }
            }
            try { recorder.release() } catch (_: Exception) {}
        }
    }

    /**
     * True only when all five OrkiVoiceService flags are false; it gates both requireLive and
     * re-enabling the repeat button.
     */
    private fun daemonQuiet(): Boolean =
        !OrkiVoiceService.isRunning &&
            !OrkiVoiceService.isStarting &&
            !OrkiVoiceService.hasMicrophone &&
            !OrkiVoiceService.isInteracting &&
            !OrkiVoiceService.isPresentationPaused

    /**
     * Throws IllegalStateException when the screen is closing or unfocused, the voice service is
     * active, a call is active, 30 minutes have passed since openedAt, or the enabled flag or
     * token hash differs from its snapshot.
     */
    private fun requireLive(requireFocus: Boolean = true) {
        val elapsed = SystemClock
            .elapsedRealtime() - openedAt
        if (closed.get() ||
            isFinishing ||
            isDestroyed ||
            requireFocus &&
            !hasWindowFocus() ||
            !daemonQuiet() ||
            inCall() ||
            elapsed !in 0 until TTL_MS ||
            voiceEnabled() != wasEnabled ||
            currentCredentialFingerprint() !=
            credentialFingerprint
        ) {
            throw IllegalStateException(
                "La pantalla, sesión o escucha cambió. " +
                    "Cerrá esta tanda."
            )
        }
    }

    /**
     * Result of record; the effect availability flags feed the capture trace.
     */
    private data class Recorded(
        val pcm: ShortArray,
        val nsAvailable: Boolean,
        val aecAvailable: Boolean,
    )

    /**
     * Creates noise suppression and echo cancellation on the capture session when the platform
     * offers them and forces both off. Construction throws if either cannot be controlled or
     * disabled, releasing whatever was already created.
     */
    private class DisabledProcessing(session: Int) :
        AutoCloseable {
        /**
         * Recorded before creation, so availability is traced even when the platform offers
         * neither effect.
         */
        val nsAvailable = NoiseSuppressor
            .isAvailable()
        val aecAvailable = AcousticEchoCanceler
            .isAvailable()
        private val effects =
            ArrayList<AudioEffect>(2)

        init {
            try {
                if (nsAvailable) {
                    add(
                        NoiseSuppressor.create(
                            session
                        )
                    )
                }
                if (aecAvailable) {
                    add(
                        AcousticEchoCanceler.create(
                            session
                        )
                    )
                }
                verifyOff()
            } catch (error: Exception) {
                close()
                throw error
            }
        }

        /**
         * A null effect throws; the effect is added to the list before the checks, so close
         * releases it even when disabling fails.
         */
        private fun add(effect: AudioEffect ?) {
            if (effect == null) {
                throw IllegalStateException(
                    "No se pudo controlar " +
                        "el procesamiento " +
                        "disponible."
                )
            }
            effects.add(effect)
            if (!effect
                    .hasControl()
                    ||
                    effect.setEnabled(false)
                    != AudioEffect
                    .SUCCESS ||
                effect.enabled
            ) {
                throw IllegalStateException(
                    "Android no permitió " +
                        "apagar el " +
                        "procesamiento de esta" +
                        " captura."
                )
            }
        }

        /**
         * Fails if any effect has lost control or been re-enabled; with no effects available it
         * always passes.
         */
        fun verifyOff() {
            if (effects.any {
                    !it.hasControl() ||
                        it.enabled
                }
            ) {
                throw IllegalStateException(
                    "Cambió el procesamiento " +
                        "durante la captura."
                )
            }
        }

        /**
         * Release errors are swallowed so that every effect gets released.
         */
        override fun close() {
            effects.forEach {
                try {
                    it.release()
                } catch (_: Exception) {
                }
            }
            effects.clear()
        }
    }

    /**
     * Both telephony calls and VoIP communication mode count as an active call.
     */
    private fun inCall(): Boolean {
        val audio = getSystemService(
            AUDIO_SERVICE) as AudioManager
        return audio.mode == AudioManager
            .MODE_IN_CALL ||
            audio.mode == AudioManager
                .MODE_IN_COMMUNICATION
    }

    /**
     * Reads the enabled flag, defaulting to false, from the orki_voice preferences.
     */
    private fun voiceEnabled(): Boolean =
        getSharedPreferences(
            "orki_voice", MODE_PRIVATE
        ).getBoolean("enabled", false)

    /**
     * Returns the lowercase hex SHA-256 of the stored token, 64 characters long, or null when no
     * token is stored.
     */
    private fun currentCredentialFingerprint():
        String ? {
        val token = getSharedPreferences(
            "orki_voice", MODE_PRIVATE
        ).getString("token", null) ?: return null
        val bytes = token.toByteArray(
            Charsets.UTF_8)
        return try {
            MessageDigest
                .getInstance("SHA-256")
                .digest(bytes)
                .joinToString("") {
                    "%02x".format(it)
                }
        } finally {
            // Clear the raw token bytes once they are hashed.
            java.util.Arrays
                .fill(bytes, 0)
        }
    }

    /**
     * For a full 64,000-sample buffer, fullMs is 64,000 / 16 = 4,000. Samples with a magnitude of
     * at least 32,700 count as clipped.
     */
    private fun scalarAudio(
        pcm: ShortArray,
    ): Map<String, Any> {
        var sum = 0.0
        pcm.forEach {
            sum += it.toDouble() *
                it.toDouble()
        }
        var clipped = 0
        pcm.forEach {
            if (abs(it.toInt())
                >= 32_700
            ) {
                clipped++
            }
        }
        return mapOf(
            "fullMs" to pcm.size / 16,
            "fullRms" to sqrt(
                sum / pcm.size
            ),
            "fullClippedRatio" to
                clipped.toDouble() /
                pcm.size,
        )
    }

    /**
     * Uses Locale.ROOT so the decimal separator is always a dot.
     */
    private fun number(value: Double): String =
        String.format(Locale.ROOT,
            "%.6f", value)


    /**
     * Each row is followed by a blank line.
     */
    private fun appendRow(value: String) {
        rows.append("$value\n\n")
    }

    /**
     * Marks the close as user-requested so the cleanup task calls finishAfterCleanup. A repeated
     * request after cleanup has finished finishes at once.
     */
    private fun requestClose() {
        closeRequested = true
        if (::status.isInitialized) {
            status.text = "Cerrando el micrófono y borrando las referencias…"
            capture.isEnabled = false
        }
        closeLocal()
        // Finishing waits until the background cleanup has completed.
        if (cleanupComplete.get()) finishAfterCleanup()
    }

    /**
     * Does nothing until cleanup has completed; only then does it trace the close and finish.
     */
    private fun finishAfterCleanup() {
        if (!cleanupComplete.get()) return
        credentialFingerprint = null
        OrkiTurnTrace("cam-dsp-off-local").event(
            "speaker.local_closed",
            "group" to openedAt,
            "cleanupComplete" to true,
            "daemonStateMutated" to false,
            "measurementOnly" to true,
            "executionEnabled" to false,
        )
        super.finish()
    }

    @Deprecated(message = "Local QA closes its own capture before leaving this screen")
    override fun onBackPressed() { requestClose() }

    override fun onStop() {
        // Unlike requestClose, it finishes without waiting for cleanupComplete.
        closeLocal()
        super.onStop()
        // Leaving the screen ends the session.
        finish()
    }

    /**
     * Runs its body only once. It stops any live recording, clears vectors synchronously, and then
     * closes the encoder on the executor, after any running sample.
     */
    private fun closeLocal() {
        if (!closed.compareAndSet(false, true)) return
        main.removeCallbacksAndMessages(null)
        try { activeRecorder?.stop() } catch (_: Exception) {}
        synchronized(vectorsLock) { clearVectorsLocked() }
        executor.execute {
            try {
                encoder?.close()
                encoder = null
            } finally {
                // Drop the stored credential fingerprint.
                credentialFingerprint = null
                cleanupComplete.set(true)
                main.post {
                    if (closeRequested) finishAfterCleanup()
                }
                // Shutdown comes after this task was queued, so the cleanup still runs to
                // completion.
                executor.shutdown()
            }
        }
    }

    private fun clearVectorsLocked() {
        references.forEach { it.fill(0f) }
        references.clear()
        center?.fill(0f)
        center = null
    }

    /**
     * Shows the prompt for the current step. At step 8 it disables capture and queues the encoder
     * close on the executor.
     */
    private fun renderStep() {
        val current = synchronized(vectorsLock) { step }
        level.progress = 0
        if (current >= 8) {
            status.text = "Grupo completo. Referencias borradas de RAM. Estos valores no habilitan pedidos."
            capture.text = "Grupo completo"
            capture.isEnabled = false
            executor.execute { encoder?.close(); encoder = null }
            return
        }
        status.text = "Paso ${current + 1} de 8 · ${kind(current)}. " +
            if (current < 6) "La otra persona espera en silencio." else
                "Vos permanecé en silencio."
        capture.text = "Grabar ${kind(current)}"
        capture.isEnabled = true
    }

    /**
     * Maps step index to label: 0 to 2 give references 1 to 3, 3 to 5 give new replies 1 to 3, and
     * 6 or 7 give the other person's 1 or 2.
     */
    private fun kind(index: Int): String = when {
        index in 0..2 -> "Mi referencia ${index + 1} de 3"
        index in 3..5 -> "Mi Sí nuevo ${index - 2} de 3"
        else -> "Otra persona: Sí ${index - 5} de 2"
    }

    /**
     * Messages from argument or state errors are capped at 220 characters; any other exception is
     * reported by class name only.
     */
    private fun safeError(error: Exception): String = if (error is IllegalArgumentException ||
        error is IllegalStateException) error.message?.take(220) ?: "No se pudo medir." else
        "Falló la medición local (${error.javaClass.simpleName})."

    /**
     * Shows a final message, disables capture, and closes the session without finishing the
     * activity.
     */
    private fun terminal(message: String) {
        if (::status.isInitialized) {
            status.text = message
            capture.isEnabled = false
        }
        closeLocal()
    }

    companion object {
        private const val QA_PACKAGE = "com.example.crm.qa34"
        /**
         * 30 minutes, which is 1,800,000 ms after openedAt.
         */
        private const val TTL_MS = 30 * 60_000L
    }
}
