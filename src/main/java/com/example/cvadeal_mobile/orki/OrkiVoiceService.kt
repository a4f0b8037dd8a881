/*
 * Runs the Orki assistant as a foreground microphone service. The companion object holds
 * process-wide run state guarded by lock, and each onStartCommand starts a Loop tied to the
 * current runId. A stop, or a loop ending its own run, moves runId on through finish or stop. Any
 * loop whose run no longer matches then sees alive() turn false and unwinds through its finally.
 * Inside a loop, listen feeds the wake detector and converse drives the turns. Each turn goes
 * capture → transcript → route (main owner check, registered short "Sí", or adoption) → respond or
 * voiceTurn → say. Screen receipts reach the loop only through the receipts queue.
 */
package com.example.cvadeal_mobile.orki

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Build
import android.os.IBinder
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Log
import com.example.cvadeal_mobile.BuildConfig
import com.example.cvadeal_mobile.R
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * The Orki listening service: a foreground service (microphone type) whose one background thread
 * runs idle (wake word) → turn(s) → idle until it is stopped, then closes everything it opened.
 *
 * The microphone is held for the whole run, except while a presentation pause holds it. A turn is
 * capture (VAD, realtime speech-to-text) → owner voice check → voice turn on the backend → the
 * spoken reply; a reply that expects an answer opens the next turn without the wake word.
 */
class OrkiVoiceService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    /** The current loop thread of this instance and the run it serves. */
    private var worker: Thread? = null
    @Volatile private var workerRun = -1

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // runId is read under lock together with the flag change, so the new loop is tied to
        // exactly the run that is current when this start lands.
        val run = synchronized(lock) {
            isRunning = true
            isStarting = false
            runId
        }
        // A repeated start for a run that is already being served does nothing. START_NOT_STICKY
        // keeps Android from recreating the service on its own after the process is killed.
        if (worker?.isAlive == true && workerRun == run) return START_NOT_STICKY
        try {
            goForeground()
        } catch (error: Exception) {
            Log.w(TAG, "Foreground start refused", error)
            // finish returns false when a stop has already ended this run; that stop has already
            // called stopService, so the service is not stopped a second time here.
            if (finish(run, "foreground")) stopSelf()
            return START_NOT_STICKY
        }
        // A loop of an earlier run may still be closing; the new one waits for it.
        val previous = worker
        workerRun = run
        // The new thread first joins previous, so the old loop's finally has released the
        // microphone before this one opens it. The thread is a daemon, so it never keeps the
        // process alive by itself.
        worker = Thread({ Loop(run, previous).run() }, "orki-voice").apply {
            isDaemon = true
            start()
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Android (or a stop) destroyed the service: a loop still serving its run ends.
        finish(workerRun, "destroyed")
        super.onDestroy()
    }

    private fun goForeground() {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Android 8 and later need a notification channel before a foreground notification can be
        // posted. IMPORTANCE_LOW keeps that notification silent.
        val builder = if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Orki", NotificationManager.IMPORTANCE_LOW),
            )
            Notification.Builder(this, CHANNEL_ID)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(this)
        }
        val notification = builder
            .setSmallIcon(R.drawable.ic_stat_quarotor)
            .setContentTitle("Orki")
            .setContentText("Orki está escuchando.")
            .setOngoing(true)
            .build()
        // Android 10 and later take the foreground service type at start, and the microphone type
        // is what lets this service keep recording while in the background.
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    /** Ends a run for its own reason; false when the run was already over. */
    private fun finish(run: Int, reason: String): Boolean = synchronized(lock) {
        // Only the run that is still current can end itself, and raising runId makes every loop of
        // that run see alive() as false. Example: run 3 ends with "microphone" and runId becomes
        // 4. A later finish(3, "destroyed") from onDestroy then returns false and leaves
        // lastStopReason as it was.
        if (run != runId) return false
        runId++
        isRunning = false
        isStarting = false
        lastStopReason = reason
        true
    }

    /**
     * Thrown inside the loop to end the run, and reason becomes lastStopReason.
     */
    private class Stop(val reason: String) : Exception(reason)

    /** What one backend session is: the client, the enrolled profile and its scope. */
    private class Session(val api: OrkiVoiceApi, val profile: OrkiVoiceProfile.Profile, val scope: OrkiShortRequestRecovery.Scope)

    /** One conversation: the turns after one wake word. */
    private class Conversation(val session: Session, val startedAt: Long) {
        /**
         * Sent with every regular voice turn, and each turn appends the user text and the line
         * that was spoken back.
         */
        val history = JSONArray()
        val budget = OrkiFollowUpBudget()
        /**
         * The elapsedRealtime of the last accepted owner check. respond derives the time since
         * then for its follow-up trust rules.
         */
        var verifiedAt: Long? = null
        /**
         * Whether the previous turn ended on an ASK_USER readback, which nearReplyTrusted reads.
         */
        var readback = false
        /** The backend client of this conversation; an adopted request moves it to its own conversation id. */
        var api = session.api
        /** Whether the armed readback offered the registered short "Sí". */
        var shortYes = false
        val adoption = OrkiRequestAdoption()
        /** A request offered for adoption whose readback played to the end: the next capture may adopt it. */
        var offer: OrkiRequestAdoption.Offer? = null
    }

    /** A confirmation readback to arm once it has been spoken. */
    private class Readback(
        val scope: OrkiBriefConfirmation.Scope?,
        val proposal: OrkiBriefConfirmation.Proposal?,
        val mode: OrkiBriefConfirmation.ReplyMode,
        val shortYes: Boolean,
    )

    /** What a turn leaves to do: a line to speak and whether the next turn follows. */
    private class Outcome(
        val line: String?,
        val next: Boolean = false,
        val pendingPhone: Boolean = false,
        val readback: Readback? = null,
        val offer: OrkiRequestAdoption.Offer? = null,
    )

    /**
     * Pairs the receipt that tracks utterance callbacks with a latch that the callbacks release
     * when the utterance ends or fails.
     */
    private class LocalSpeech(val receipt: OrkiLocalSpeechReceipt, val finished: CountDownLatch)

    /** The loop of one run; everything it opens it closes in [run]'s finally. */
    private inner class Loop(private val run: Int, private val previous: Thread?) {
        private val context: Context = this@OrkiVoiceService
        private val prefs = OrkiVoicePrefs(context)
        private val noise = OrkiNoiseFloor()
        private val recovery = OrkiMicrophoneRecovery()
        private val guard = OrkiVoiceGuard()
        private val shortRequests = OrkiShortRequestRecovery()
        private val boundary = OrkiReplyAudioBoundary()
        /**
         * A ring buffer of idle audio. prerollEnd is the next slot to write and prerollSize is how
         * many slots hold real samples.
         */
        private val preroll = ShortArray(PREROLL_SAMPLES)
        private var prerollSize = 0
        private var prerollEnd = 0
        private var recorder: AudioRecord? = null
        private var preprocessing: OrkiAudioPreprocessing? = null
        private var wake: OrkiWakeWord? = null
        private var encoder: OrkiSpeakerEncoder? = null
        private var tts: TextToSpeech? = null
        @Volatile private var localSpeech: LocalSpeech? = null
        private val confirmation = OrkiBriefConfirmation()
        /**
         * Fixed for the life of this loop: the build flags and contract readiness that decide
         * whether the short-"Sí" path can be used at all.
         */
        private val gates = OrkiCamDaemonPolicy.Gates(
            OrkiVoiceProfile.enabled, OrkiCamShortReplyProfile.enabled, OrkiBriefConfirmation.REMOTE_BINDING_CONTRACT_READY,
        )
        private var camVerifier: OrkiCamShortReplyVerifier? = null
        private var adoptionVerifier: OrkiRequestAdoptionVerifier? = null
        /** Whether the last capture ended at the VAD's length limit. */
        private var captureLimited = false

        /**
         * alive means this loop's run is still current. free also requires that no presentation
         * pause is active, and that is the condition the capture and conversation loops test.
         */
        private fun alive() = runId == run
        private fun free() = alive() && !isPresentationPaused
        private fun now() = SystemClock.elapsedRealtime()

        fun run() {
            var stoppedItself = false
            try {
                // Waits for the previous run's loop to close everything it opened before anything
                // is opened here.
                previous?.join()
                // A stop that arrived during the wait ends the loop at once, and the finally still
                // runs.
                if (!alive()) return
                // Checks up front that a profile and a usable backend exist, throwing Stop
                // otherwise. The loaded embedding is zeroed because each wake loads a fresh
                // session anyway.
                session().profile.embedding.fill(0f)
                wake = OrkiWakeWord(context)
                encoder = try {
                    OrkiSpeakerEncoder(context)
                } catch (error: Exception) {
                    // Without the model every turn is refused with Failure.MODEL.
                    Log.w(TAG, "Speaker model unavailable", error)
                    null
                }
                camVerifier = OrkiCamShortReplyVerifier(context)
                adoptionVerifier = OrkiRequestAdoptionVerifier(context) { BuildConfig.ORKI_REQUEST_ADOPTION }
                // The language is set only after the engine reports successful initialisation, and
                // the listener routes utterance events to local().
                tts = TextToSpeech(context) { status ->
                    if (status == TextToSpeech.SUCCESS) tts?.language = Locale("es")
                }.also { it.setOnUtteranceProgressListener(utterances) }
                while (alive()) {
                    // A pause releases the microphone so the presentation can take it, but screen
                    // receipts are still spoken while the loop waits.
                    if (isPresentationPaused) {
                        releaseMicrophone()
                        while (alive() && isPresentationPaused) {
                            serveReceipts()
                            Thread.sleep(50)
                        }
                        continue
                    }
                    try {
                        // The recorder is reopened lazily after a pause or a microphone failure
                        // has released it.
                        if (recorder == null) openMicrophone()
                        listen()
                    } catch (failure: OrkiMicrophoneFailure) {
                        Log.w(TAG, "Microphone failed", failure)
                        releaseMicrophone()
                        // recovery.retry decides from the failure time whether another open is
                        // allowed. When it refuses, the run ends with reason "microphone".
                        if (!recovery.retry(now())) throw Stop("microphone")
                    }
                }
            } catch (stop: Stop) {
                // Each ending path calls finish. The service stops itself only when finish really
                // ended the current run, not when an outside stop had already ended it.
                stoppedItself = finish(run, stop.reason)
            } catch (expired: OrkiSessionExpired) {
                stoppedItself = finish(run, "session_expired")
            } catch (error: Throwable) {
                Log.e(TAG, "Orki stopped", error)
                stoppedItself = finish(run, "error")
            } finally {
                releaseMicrophone()
                // Pending receipts are answered with false so their callers are not left waiting,
                // and then every resource opened by this loop is closed.
                generateSequence { receipts.poll() }.forEach { it.done(false) }
                wake?.close()
                encoder?.close()
                camVerifier?.close()
                adoptionVerifier?.close()
                tts?.stop()
                tts?.shutdown()
                // A newer run of this service keeps its notification.
                if (workerRun == run) stopForeground(STOP_FOREGROUND_REMOVE)
                if (stoppedItself) stopSelf()
            }
        }

        // ------------------------------------------------------------------ session

        /** The current settings' backend client and enrolled profile, or a [Stop]. */
        private fun session(): Session {
            // account is null without a backend key or a token subject. load(null) returns null,
            // which becomes Stop("voice_profile").
            val account = OrkiVoiceProfile.account(prefs.baseUrl, prefs.token)
            val profile = OrkiVoiceProfile(context).load(account) ?: throw Stop("voice_profile")
            val api = try {
                OrkiVoiceApi(prefs.baseUrl.orEmpty(), prefs.token.orEmpty())
            } catch (error: IllegalArgumentException) {
                // The profile's embedding is zeroed before giving up, since nothing else holds it.
                profile.embedding.fill(0f)
                throw Stop("backend")
            }
            // The recovery scope ties short-request recovery to this account, this profile
            // revision and this run.
            return Session(api, profile, OrkiShortRequestRecovery.Scope(profile.account, profile.revision, run))
        }

        /** Whether the stored profile and the session's account are still the ones this session began with. */
        private fun current(session: Session): Boolean {
            // Settings are read again, so a changed token, a changed backend or a re-enrollment
            // makes this false. The reloaded embedding is zeroed at once because only the revision
            // is compared.
            val stored = OrkiVoiceProfile(context).load(OrkiVoiceProfile.account(prefs.baseUrl, prefs.token))
            stored?.embedding?.fill(0f)
            return stored?.revision == session.profile.revision
        }

        // ------------------------------------------------------------------ microphone

        private fun openMicrophone() {
            // Records 16 kHz mono 16-bit PCM. The buffer is at least 16,000 bytes, which is half a
            // second at 2 bytes per sample, or the device minimum if that is larger.
            val minimum = AudioRecord.getMinBufferSize(16_000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
            val opened = AudioRecord(
                MediaRecorder.AudioSource.VOICE_RECOGNITION,
                16_000,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                maxOf(minimum, 16_000),
            )
            recorder = opened
            // hasMicrophone is set before the checks. If starting fails, the loop's catch calls
            // releaseMicrophone, which clears it again.
            hasMicrophone = true
            try {
                preprocessing = OrkiAudioPreprocessing(opened.audioSessionId)
                // An uninitialised AudioRecord cannot record. Raising OrkiMicrophoneFailure sends
                // this case through the recovery retry instead of ending the run.
                if (opened.state != AudioRecord.STATE_INITIALIZED) throw OrkiMicrophoneFailure(AudioRecord.ERROR_INVALID_OPERATION)
                opened.startRecording()
            } catch (failure: OrkiMicrophoneFailure) {
                throw failure
            } catch (error: Exception) {
                // Any other exception from preprocessing or startRecording is wrapped the same
                // way, so every open failure goes through the same retry path.
                throw OrkiMicrophoneFailure(AudioRecord.ERROR)
            }
        }

        private fun releaseMicrophone() {
            preprocessing?.close()
            preprocessing = null
            recorder?.let {
                try {
                    // AudioRecord.stop throws IllegalStateException on a recorder that is not
                    // recording, and release must still run after it.
                    it.stop()
                } catch (_: Exception) {
                }
                it.release()
            }
            recorder = null
            // Preroll is dropped so that a later wake cannot pick up audio from before the gap.
            prerollSize = 0
            hasMicrophone = false
        }

        private fun read(buffer: ShortArray, active: () -> Boolean): Boolean {
            val source = recorder ?: throw OrkiMicrophoneFailure(AudioRecord.ERROR_INVALID_OPERATION)
            // Fills buffer from the recorder while active() holds. Callers treat a false result as
            // cancellation and abandon the read.
            return OrkiAudioRead.fully(buffer, active, ::now, { Thread.sleep(it) }) { data, offset, size ->
                source.read(data, offset, size)
            }
        }

        // ------------------------------------------------------------------ idle

        /** Listens for the wake word until stopped or paused; each wake runs a conversation. */
        private fun listen() {
            // Wake detection reads CHUNK-sized blocks, and each block is also split into VAD
            // frames to keep the noise floor current. CHUNK must therefore be a multiple of
            // FRAME_SAMPLES, or the last copyInto would run past the chunk.
            val chunk = ShortArray(OrkiWakeWord.CHUNK)
            val frame = ShortArray(OrkiVad.FRAME_SAMPLES)
            val detector = checkNotNull(wake)
            detector.reset()
            while (free()) {
                serveReceipts()
                if (!read(chunk, ::free)) return
                for (start in chunk.indices step frame.size) {
                    chunk.copyInto(frame, 0, start, start + frame.size)
                    noise.add(OrkiVad.rms(frame))
                }
                keep(chunk)
                // feed returns null until it has a score to give. A score below the user's
                // threshold, 0.55 by default, is ignored.
                val score = detector.feed(chunk) ?: continue
                if (score < prefs.threshold) continue
                val trace = OrkiTurnTrace("voice")
                trace.event("wake.detected", "score" to score, "threshold" to prefs.threshold)
                // session() reads the settings again for each wake, so a token or profile change
                // takes effect here, and a missing profile ends the run.
                val session = session()
                try {
                    // heard() passes the idle audio that contains the wake word, so the first
                    // turn's transcript includes it.
                    converse(session, heard())
                } finally {
                    // Zeroes this session's copy of the embedding and drops any inline speech the
                    // client held, even when the conversation threw.
                    session.profile.embedding.fill(0f)
                    session.api.discardInlineSpeech()
                }
                // Clears the preroll so the next wake cannot reuse audio from before or during
                // this conversation.
                prerollSize = 0
                detector.reset()
            }
        }

        /** Keeps the last [PREROLL_SAMPLES] of idle audio: the wake word and what came with it. */
        private fun keep(chunk: ShortArray) {
            for (sample in chunk) {
                preroll[prerollEnd] = sample
                // Example: with 48,000 slots, prerollEnd at 47,990 and a 20-sample chunk, the
                // writes fill slots 47,990–47,999 and 0–9, leaving prerollEnd at 10.
                prerollEnd = (prerollEnd + 1) % preroll.size
            }
            prerollSize = minOf(prerollSize + chunk.size, preroll.size)
        }

        /**
         * Copies the last prerollSize samples, oldest first. With a size of 48,000 and prerollEnd
         * at 10, index 0 maps to (10 − 48,000 + 0 + 48,000) % 48,000 = 10, which is the oldest
         * slot.
         */
        private fun heard(): ShortArray = ShortArray(prerollSize) {
            preroll[(prerollEnd - prerollSize + it + preroll.size) % preroll.size]
        }

        // ------------------------------------------------------------------ conversation

        private fun converse(session: Session, wakeAudio: ShortArray) {
            // Marks the conversation as active so that pauseForPresentation consults it, and the
            // finally always ends the mark.
            interaction.begin()
            val conversation = Conversation(session, now())
            try {
                var first = true
                while (free()) {
                    // Only the first turn gets the wake audio, and that audio is zeroed right
                    // after, whatever the turn did with it.
                    val outcome = turn(conversation, first, wakeAudio.takeIf { first })
                    if (first) wakeAudio.fill(0)
                    // complete is true only when a line was played to the end. A missing line or
                    // an interrupted playback gives false.
                    val complete = outcome.line?.let { say(it, conversation.api, ::free) }?.complete == true
                    // A readback is armed only after it has been spoken, and complete tells the
                    // confirmation whether the owner heard all of it.
                    outcome.readback?.let {
                        conversation.shortYes = it.shortYes
                        confirmation.arm(it.scope, it.proposal, it.mode, complete, now())
                    }
                    // An adoption offer stays open only if its scope still resolves and
                    // completeReadback accepts the readback as played; otherwise the offer becomes
                    // null.
                    conversation.offer = outcome.offer?.takeIf { offer ->
                        adoptionScope(conversation)?.let { conversation.adoption.completeReadback(offer, it, now(), complete) } == true
                    }
                    // The conversation ends unless the reply expects an answer, the loop is still
                    // free and the follow-up budget grants another turn.
                    if (!outcome.next || !free() ||
                        !conversation.budget.next(outcome.pendingPhone, now())
                    ) break
                    // Records when the reply audio was drained, so that the next turn's
                    // boundary.consume can require the follow-up to start right after it.
                    if (outcome.line != null) boundary.completedDrain(now())
                    first = false
                }
            } finally {
                // Clears all per-conversation state so that nothing armed in one conversation
                // carries over into the next.
                interaction.end()
                boundary.clear()
                confirmation.clear()
                camVerifier?.finishConversation()
                conversation.adoption.cancel()
                // An adopted client replaced session.api. listen only discards the session's own
                // client, so this one is discarded here.
                if (conversation.api !== session.api) conversation.api.discardInlineSpeech()
            }
        }

        private fun turn(conversation: Conversation, first: Boolean, wakeAudio: ShortArray?): Outcome {
            val session = conversation.session
            val trace = OrkiTurnTrace("voice")
            preprocessing?.trace(trace)
            try {
                // A follow-up capture must follow the reply's drained audio at once.
                if (!first) boundary.consume(now(), eligibleBoundCapture = true)
            } catch (changed: IllegalStateException) {
                // boundary.consume signals a changed state with IllegalStateException, and its
                // message is spoken as the reply.
                return Outcome(changed.message)
            }
            // The adopted client presents its request once; the conversation goes on under its id.
            if (conversation.api.requestInputOnly) {
                conversation.api.discardInlineSpeech()
                // The new client keeps the conversation id, so this turn and later turns stay in
                // the same server conversation.
                conversation.api = OrkiVoiceApi(prefs.baseUrl.orEmpty(), prefs.token.orEmpty(), conversation.api.conversationId)
            }
            val captureId = UUID.randomUUID().toString()
            // This capture uses up the armed readback; a registered "Sí" or an adoption reply records with the DSP off.
            val scope = briefScope(conversation)
            // The readback is consumed before capture, so an armed readback serves at most this
            // one capture, whatever happens next.
            val binding = confirmation.consumeForCapture(scope, captureId, now())
            var camScope: OrkiCamShortReplyPolicy.CaptureScope? = null
            // A pending offer is used only once: it is cleared here and becomes a reply ticket
            // only if the adoption scope still holds.
            val adoptionTicket = conversation.offer?.let { offer ->
                conversation.offer = null
                adoptionScope(conversation)?.let { conversation.adoption.openReply(offer, it, captureId, now()) }
            }
            var pcm = ShortArray(0)
            try {
                // scopeForCapture gets the binding only when the armed readback offered the short
                // "Sí". Otherwise no CAM scope can come from this capture.
                camScope = OrkiCamDaemonPolicy.scopeForCapture(
                    gates, first, binding?.takeIf { conversation.shortYes }, scope, captureId, now(),
                )
                val ticket = try {
                    // Either special capture switches preprocessing into its raw capture mode
                    // before recording starts, as the comment above requires for DSP-off audio.
                    if (camScope != null || adoptionTicket != null) checkNotNull(preprocessing).beginCamCapture(captureId)
                    camScope?.let { checkNotNull(camVerifier).open(it, captureId) }
                } catch (changed: IllegalStateException) {
                    return Outcome(changed.message)
                }
                // The speech-to-text stream starts at once only on the wake turn. A follow-up
                // starts it when the VAD first hears speech.
                val (text, tokens, proof) = OrkiRealtimeStt(trace, startImmediately = first, captureId) {
                    session.api.realtimeToken()
                }.use { stt ->
                    pcm = capture(stt, trace, first, wakeAudio) ?: return Outcome(null)
                    val text = try {
                        stt.finish(::free)
                    } catch (expired: OrkiSessionExpired) {
                        // A session expiry must reach the loop so that the run ends. Other
                        // failures become a spoken retry line, or silence once the loop is no
                        // longer free.
                        throw expired
                    } catch (error: OrkiSttError) {
                        return Outcome(error.userMessage)
                    } catch (error: Exception) {
                        Log.w(TAG, "Speech-to-text failed", error)
                        return Outcome(if (free()) OrkiReplyAudioBoundary.RETRY_MESSAGE else null)
                    }
                    if (text.isBlank()) return Outcome(OrkiReplyAudioBoundary.emptyTranscriptMessage(first))
                    // The proof that the transcript came from exactly this audio.
                    Triple(text, stt.finalSpeakerTokens(), stt.verifiedFinalAudio(pcm))
                }
                // An open adoption ticket sends this capture down the adoption path, ahead of any
                // routing.
                if (adoptionTicket != null) return adopt(conversation, trace, adoptionTicket, captureId, pcm, tokens, proof)
                // route chooses between the main owner check, the registered short reply and
                // outright rejection. It decides from the gates, the binding, whether a CAM ticket
                // opened and the tokens.
                val route = OrkiCamDaemonPolicy.route(gates, first, binding != null && conversation.shortYes, camScope, ticket != null, tokens)
                trace.event("speaker.route", "route" to route.ordinal)
                when (route) {
                    OrkiCamDaemonPolicy.Route.REJECT -> return Outcome(OrkiSpeakerPolicy.message(OrkiSpeakerPolicy.Failure.ATTRIBUTION))
                    OrkiCamDaemonPolicy.Route.CAM -> return confirmWithShortYes(
                        conversation, trace, checkNotNull(binding), checkNotNull(camScope), checkNotNull(ticket), captureId, text, tokens, pcm, proof,
                    )
                    // The main path cancels any raw capture begun for the short reply, so only the
                    // CAM path ever completes one.
                    OrkiCamDaemonPolicy.Route.MAIN -> preprocessing?.cancelActiveCapture()
                }
                // The verified audio must be exactly the audio the transcript came from.
                val decision = if (proof?.consume(captureId, pcm, tokens) == true) {
                    verifyOwner(tokens, pcm, session.profile.embedding, trace)
                } else {
                    OrkiSpeakerPolicy.Decision(OrkiSpeakerPolicy.Failure.ATTRIBUTION)
                }
                trace.event("speaker.decision", "accepted" to decision.accepted, "reason" to (decision.failure?.ordinal ?: -1))
                return respond(conversation, trace, first, text, tokens, pcm.size, decision, captureId, binding)
            } catch (stale: OrkiBriefConfirmation.StaleReadback) {
                // A readback that is no longer current is refused, and nothing bound to it is sent.
                return Outcome(OrkiSpeakerPolicy.message(OrkiSpeakerPolicy.Failure.SESSION))
            } finally {
                // The capture audio is zeroed after every outcome, and preprocessing goes back to
                // legacy mode whenever a raw capture was begun.
                pcm.fill(0)
                if (camScope != null || adoptionTicket != null) runCatching { preprocessing?.restoreLegacy() }
            }
        }

        /** Records one capture into [stt]; null when it heard nothing worth transcribing. */
        private fun capture(stt: OrkiRealtimeStt, trace: OrkiTurnTrace, first: Boolean, wakeAudio: ShortArray?): ShortArray? {
            // idleContinuation tells the interaction state that this is a follow-up without a wake
            // word.
            interaction.beginCapture(idleContinuation = !first)
            // SILENCE_END frames of 80 ms make 800 ms, the same silence the VAD uses.
            val endpoint = OrkiOwnerEndpoint(SILENCE_END * 80)
            val vad = OrkiVad(noise.value(), first, SILENCE_END)
            // Room for 8 s at 16 kHz, and add grows the buffer when more is needed.
            var audio = ShortArray(16_000 * 8)
            var size = 0
            fun add(samples: ShortArray) {
                if (size + samples.size > audio.size) {
                    // The buffer at least doubles when it grows. For example, a 128,000-sample
                    // buffer holding 127,000 samples that receives a 1,000-sample block becomes
                    // 256,000. The old buffer is zeroed before it is dropped.
                    val grown = audio.copyOf(maxOf(audio.size * 2, size + samples.size))
                    audio.fill(0)
                    audio = grown
                }
                samples.copyInto(audio, size)
                size += samples.size
                // Every sample also goes to the speech-to-text stream, so the transcript and the
                // kept audio come from the same samples.
                stt.append(samples)
            }
            try {
                trace.event("capture.begin", "first" to first)
                // The wake audio leads the first capture, so a request said together with the wake
                // word is transcribed, and its levels prime the endpoint.
                wakeAudio?.let {
                    add(it)
                    endpoint.levels(it)
                }
                val frame = ShortArray(OrkiVad.FRAME_SAMPLES)
                var result: OrkiVad.Result
                while (true) {
                    if (!read(frame, ::free)) {
                        trace.event("capture.cancel")
                        return null
                    }
                    add(frame)
                    endpoint.level(OrkiVad.rms(frame))
                    result = vad.feed(frame)
                    // Once the VAD has heard speech, stt.start is called on every later frame too,
                    // so it has to tolerate repeated calls.
                    if (vad.spoke) {
                        interaction.observeSpeech()
                        stt.start()
                    }
                    // LIMIT, NOTHING or the end of silence stops the capture, and only CONTINUE
                    // keeps reading.
                    if (result != OrkiVad.Result.CONTINUE) break
                    // The request already came with the wake word and nothing followed it.
                    if (first && vad.prerollSettled() && OrkiRules.hasRequestAfterWake(stt.heardSoFar())) break
                    // After speech, the capture also ends when the stream reports an endpoint, or
                    // when the owner endpoint finds the end in the speech marks near the noise
                    // floor.
                    if (vad.spoke && (stt.endpointReached() ||
                            stt.speechMarks()?.let { endpoint.end(it, vad.nearFloor) } != null)
                    ) break
                }
                // Remembered for offerAdoption, which passes it on as limitReached.
                captureLimited = result == OrkiVad.Result.LIMIT
                trace.event(
                    when (result) {
                        OrkiVad.Result.LIMIT -> "capture.closed_limit"
                        OrkiVad.Result.NOTHING -> "capture.cancel"
                        else -> "capture.closed_silence"
                    },
                    "estimatedSpeechEndMs" to vad.estimatedSpeechEndMs,
                    "sampleMs" to size / 16,
                )
                // A follow-up that heard nobody ends the conversation; a wake turn still has its wake audio.
                if (result == OrkiVad.Result.NOTHING && !first) return null
                // Returns a trimmed copy, and the finally then zeroes the working buffer.
                return audio.copyOf(size)
            } finally {
                audio.fill(0)
                interaction.endCapture()
            }
        }

        /** The owner-voice decision over the final tokens, per [OrkiSpeakerPolicy] and [OrkiSpeakerVerifier]. */
        private fun verifyOwner(
            tokens: List<OrkiSpeakerPolicy.Token>,
            pcm: ShortArray,
            embedding: FloatArray,
            trace: OrkiTurnTrace,
        ): OrkiSpeakerPolicy.Decision {
            // Without the speaker model, every request is refused with MODEL.
            val model = encoder ?: return OrkiSpeakerPolicy.Decision(OrkiSpeakerPolicy.Failure.MODEL)
            fun score(words: List<OrkiSpeakerPolicy.Token>): OrkiSpeakerPolicy.Decision {
                val (failure, spans) = OrkiSpeakerPolicy.spans(words, pcm.size, OrkiSpeakerPolicy.REQUEST_MINIMUM)
                if (failure != null) return OrkiSpeakerPolicy.Decision(failure)
                // The lowest window cosine is kept and used as the score when the verifier's
                // decision carries none.
                var lowest: Double? = null
                val decision = OrkiSpeakerVerifier.verify(
                    embedding, pcm, spans,
                    { model.embed(it, OrkiSpeakerPolicy.REQUEST_MINIMUM) },
                    OrkiSpeakerPolicy.REQUEST_MINIMUM,
                ) { window ->
                    window.trace(trace)
                    window.cosine?.let { lowest = minOf(lowest ?: it, it) }
                }
                return decision.copy(cosine = decision.cosine ?: lowest)
            }
            return try {
                val groups = OrkiSpeakerPolicy.speakerGroups(tokens)
                when {
                    // With one voice, or no diarised speakers, the whole token list is scored, and
                    // the owner is the speaker key only when exactly one key exists.
                    OrkiSpeakerPolicy.singleVoice(tokens) || groups.isEmpty() ->
                        score(tokens).copy(owner = groups.keys.singleOrNull())
                    // More speakers than MAX_COMPARED_VOICES are refused without any scoring.
                    groups.size > OrkiSpeakerPolicy.MAX_COMPARED_VOICES ->
                        OrkiSpeakerPolicy.Decision(OrkiSpeakerPolicy.Failure.MULTIPLE_VOICES)
                    else -> {
                        // Otherwise each speaker's words are scored on their own, and chooseOwner
                        // picks among those scores using the full tokens and the audio.
                        val scores = groups.map { (speaker, words) ->
                            score(words).let { OrkiSpeakerPolicy.VoiceScore(speaker, it.cosine, it.failure) }
                        }
                        val choice = OrkiSpeakerPolicy.chooseOwner(tokens, scores, pcm)
                        OrkiSpeakerPolicy.Decision(choice.failure, choice.cosine, choice.speaker, choice.alone)
                    }
                }
            } catch (error: Exception) {
                // Any exception during the check refuses the turn as MODEL rather than ending the
                // run.
                Log.w(TAG, "Speaker check failed", error)
                OrkiSpeakerPolicy.Decision(OrkiSpeakerPolicy.Failure.MODEL)
            }
        }

        /** Everything after the owner check: refusal lines, or the voice turn and its reply. */
        private fun respond(
            conversation: Conversation,
            trace: OrkiTurnTrace,
            first: Boolean,
            text: String,
            tokens: List<OrkiSpeakerPolicy.Token>,
            sampleCount: Int,
            decision: OrkiSpeakerPolicy.Decision,
            captureId: String,
            binding: OrkiBriefConfirmation.CaptureBinding?,
        ): Outcome {
            val session = conversation.session
            val now = now()
            val singleVoice = OrkiSpeakerPolicy.singleVoice(tokens)
            // Milliseconds since the last accepted check, or null if none has happened in this
            // conversation.
            val sinceVerified = conversation.verifiedAt?.let { now - it }
            val conversationMs = now - conversation.startedAt
            // The chosen owner's own words, or an empty list when no owner speaker was chosen.
            val ownerTokens = decision.owner?.let { OrkiSpeakerPolicy.speakerGroups(tokens)[it] }.orEmpty()
            // A turn is trusted on full acceptance, or through one of the follow-up rules that
            // rely on a recent verification within this conversation.
            val trusted = decision.accepted ||
                OrkiSpeakerPolicy.followUpTrusted(decision.failure, decision.cosine, first, sinceVerified, singleVoice, conversationMs) ||
                OrkiSpeakerPolicy.nearReplyTrusted(decision, first, conversation.readback, ownerTokens, sinceVerified, conversationMs)
            // Computed before the trust branch, so a change of account or profile since the
            // session began is caught on both paths.
            val current = current(session)
            if (!trusted) {
                val failure = checkNotNull(decision.failure)
                val greeting = OrkiPublicWakeGreeting.shortFailure(text, first, tokens, sampleCount)
                // An untrusted wake may still get the public greeting, which keeps the
                // conversation open without sending a voice turn.
                if (OrkiPublicWakeGreeting.allowed(text, first, greeting, singleVoice, current)) {
                    return Outcome(OrkiPublicWakeGreeting.RESPONSE, next = true)
                }
                // The rejected capture is reported with the failure ordinal before the refusal
                // line is chosen.
                session.api.rejectSpeakerCapture(failure.ordinal)
                offerAdoption(conversation, first, text, tokens, sampleCount, failure, captureId, now)?.let { return it }
                // A first request that was cut short after the wake word is parked for recovery
                // instead of being refused, and offer returns the line to speak.
                val line = if (first && failure == OrkiSpeakerPolicy.Failure.SHORT && OrkiRules.hasRequestAfterWake(text)) {
                    shortRequests.offer(OrkiRules.stripWakeWord(text), session.scope, now)
                } else {
                    // Otherwise the guard picks a rejection line, given the owner name and a check
                    // of whether a personal clip exists for a candidate line.
                    guard.rejection(failure, first, now, prefs.ownerName) { OrkiPersonalPhrases.find(context, it) != null }
                }
                return Outcome(line ?: OrkiSpeakerPolicy.message(failure))
            }
            // A trusted turn under a profile that is no longer current is refused with SESSION.
            if (!current) return Outcome(OrkiSpeakerPolicy.message(OrkiSpeakerPolicy.Failure.SESSION))
            if (decision.accepted) {
                guard.accepted()
                conversation.verifiedAt = now
            }
            // With several voices, only the owner's words are sent; with a single voice, the full
            // transcript is sent.
            val spoken = decision.owner?.takeIf { !singleVoice }?.let { OrkiSpeakerPolicy.ownerText(tokens, it) } ?: text
            // verifiedTranscript may substitute a recovered earlier request. Without one, the
            // spoken text is sent as is, with prefaceRemoved false.
            val request = shortRequests.verifiedTranscript(spoken, OrkiRules.stripWakeWord(spoken), session.scope, now, decision)
                ?: OrkiShortRequestRecovery.VerifiedTranscript(spoken, false)
            // Only a turn that consumed an armed binding carries expected proposal fields to the
            // backend.
            val expected = binding?.expectedForRequest(briefScope(conversation), captureId, now(), OrkiBriefConfirmation.REMOTE_BINDING_CONTRACT_READY)
            return voiceTurn(conversation, trace, first, request, verified = decision.accepted, expected, captureId)
        }

        // ------------------------------------------------------------------ bound replies and adoption

        /** The scope a readback is bound to: the stored profile, this run and the conversation; null without a profile. */
        private fun briefScope(conversation: Conversation): OrkiBriefConfirmation.Scope? {
            // Loads the profile for the current settings and zeroes its embedding at once, since
            // only the account and revision are needed.
            val stored = OrkiVoiceProfile(context).load(OrkiVoiceProfile.account(prefs.baseUrl, prefs.token)) ?: return null
            stored.embedding.fill(0f)
            return OrkiBriefConfirmation.Scope(stored.account, stored.revision, runId, conversation.api.conversationId)
        }

        /** The adoption scope; null without a registered "Sí" reply for the stored profile. */
        private fun adoptionScope(conversation: Conversation): OrkiRequestAdoption.Scope? {
            val scope = briefScope(conversation) ?: return null
            val reply = OrkiCamShortReplyProfile(context).load(OrkiCamShortReplyPolicy.Scope(scope.account, scope.profileRevision))
                ?: return null
            // Only the revision is kept, and close zeroes the loaded vector.
            reply.close()
            return OrkiRequestAdoption.Scope(
                OrkiRequestAdoptionHttp.digest(prefs.token.orEmpty()), scope.account, scope.profileRevision, reply.revision,
                scope.generation, scope.conversation,
            )
        }

        /** The "Sí" after a bound readback, checked against the registered reply; only then is the bound turn sent. */
        private fun confirmWithShortYes(
            conversation: Conversation,
            trace: OrkiTurnTrace,
            binding: OrkiBriefConfirmation.CaptureBinding,
            scope: OrkiCamShortReplyPolicy.CaptureScope,
            ticket: OrkiCamShortReplyPolicy.FreshCaptures.Ticket,
            captureId: String,
            text: String,
            tokens: List<OrkiSpeakerPolicy.Token>,
            pcm: ShortArray,
            proof: OrkiSttAudioBinding.Proof?,
        ): Outcome {
            val verifier = checkNotNull(camVerifier)
            // The scope is recomputed at each check. When the profile scope is gone, generation −1
            // is used, which matches no run because runId starts at 0 and only increases.
            val current = {
                briefScope(conversation)?.let {
                    OrkiCamShortReplyPolicy.CaptureScope(
                        OrkiCamShortReplyPolicy.Scope(it.account, it.profileRevision), it.generation.toLong(), it.conversation,
                        binding.proposal.token, binding.proposal.serverArgsDigest,
                    )
                } ?: scope.copy(generation = -1L)
            }
            val processed = try {
                // Completes the raw capture for this id, and a changed state is spoken as the
                // reply line.
                checkNotNull(preprocessing).completeCamCapture(captureId, pcm)
            } catch (changed: IllegalStateException) {
                return Outcome(changed.message)
            }
            // The comparison gets the raw and processed audio, the tokens, the transcript proof
            // and the live scope function.
            val comparison = verifier.verifyFresh(ticket, scope, captureId, pcm, tokens, trace, processed, proof, current)
            val decision = comparison.decision
            trace.event("speaker.decision", "accepted" to decision.accepted, "reason" to (decision.failure?.ordinal ?: -1))
            decision.failure?.let { return Outcome(OrkiSpeakerPolicy.message(it)) }
            // A null release refuses the turn with SESSION, and the bound turn is not sent.
            val http = verifier.releaseForHttp(comparison, ticket, scope, captureId, current)
                ?: return Outcome(OrkiSpeakerPolicy.message(OrkiSpeakerPolicy.Failure.SESSION))
            guard.accepted()
            conversation.verifiedAt = now()
            val expected = binding.expectedForRequest(briefScope(conversation), captureId, now(), OrkiBriefConfirmation.REMOTE_BINDING_CONTRACT_READY)
            // The bound turn goes out without a wake word, and permitted re-validates the release
            // just before a confirmed action runs.
            return voiceTurn(
                conversation, trace, false, OrkiShortRequestRecovery.VerifiedTranscript(text, false), verified = true, expected, captureId,
                permitted = { verifier.revalidateForHttp(http, current(), captureId) },
            )
        }

        /** Offers a refused first request for adoption when the owner has a registered "Sí"; null leaves the usual refusal. */
        private fun offerAdoption(
            conversation: Conversation,
            first: Boolean,
            text: String,
            tokens: List<OrkiSpeakerPolicy.Token>,
            sampleCount: Int,
            failure: OrkiSpeakerPolicy.Failure,
            captureId: String,
            decidedAt: Long,
        ): Outcome? {
            // Adoption needs the build flag, every gate, and a backend that is allowed for it.
            if (!BuildConfig.ORKI_REQUEST_ADOPTION || !gates.ready ||
                !OrkiPrivateVoiceCapabilities.adoptionBackendAllowed(prefs.baseUrl)
            ) return null
            val scope = adoptionScope(conversation) ?: return null
            val initial = OrkiRequestAdoption.InitialCapture(
                scope, captureId, text, tokens, sampleCount, failure, first,
                finalComplete = true, limitReached = captureLimited, decisionAtMs = decidedAt,
            )
            // The backend is told about the offer. If that fails, the adoption is dropped and the
            // usual refusal follows.
            val offer = conversation.adoption.offer(initial, scope, now()) ?: return null
            try {
                conversation.api.reportRequestAdoptionOffer()
            } catch (failed: OrkiQaAdoptionOfferFailed) {
                conversation.adoption.cancel()
                return null
            }
            // The readback line is spoken with next set, so that the following capture can answer
            // it.
            val line = conversation.adoption.readback(offer, scope, now()) ?: return null
            return Outcome(line, next = true, offer = offer)
        }

        /** The reply to an adoption readback: the owner's registered "Sí" adopts the request, anything else drops it. */
        private fun adopt(
            conversation: Conversation,
            trace: OrkiTurnTrace,
            ticket: OrkiRequestAdoption.ReplyTicket,
            captureId: String,
            pcm: ShortArray,
            tokens: List<OrkiSpeakerPolicy.Token>,
            proof: OrkiSttAudioBinding.Proof?,
        ): Outcome {
            // Anything other than the fixed "Sí" drops the offer silently, and next is false, so
            // the conversation ends.
            if (!OrkiCamShortReplyPolicy.isReplyYes(tokens)) {
                conversation.adoption.cancel()
                return Outcome(null)
            }
            val processed = try {
                checkNotNull(preprocessing).completeCamCapture(captureId, pcm)
            } catch (changed: IllegalStateException) {
                conversation.adoption.cancel()
                return Outcome(changed.message)
            }
            // The scope function falls back to generation −1 once the adoption scope is gone.
            val comparison = checkNotNull(adoptionVerifier).verifyFreshAdoption(
                conversation.adoption, ticket, ticket.scope, pcm, tokens, trace, processed, proof,
            ) { adoptionScope(conversation) ?: ticket.scope.copy(generation = -1) }
            trace.event("speaker.decision", "accepted" to comparison.decision.accepted, "reason" to (comparison.decision.failure?.ordinal ?: -1))
            val request = comparison.newRequest
                ?: return Outcome(OrkiSpeakerPolicy.message(comparison.decision.failure ?: OrkiSpeakerPolicy.Failure.SESSION))
            // The owner's voice was verified through the registered reply.
            guard.accepted()
            conversation.verifiedAt = now()
            // The conversation switches to the adopted client, and turn() replaces it with a plain
            // client under the same id while its requestInputOnly holds.
            val adopted = conversation.api.adoptingNewRequest(request)
            conversation.api = adopted
            // An adopted request carries no consent: a write it proposes is read back again.
            return voiceTurn(
                conversation, trace, false, OrkiShortRequestRecovery.VerifiedTranscript(request.body, false), verified = false,
                send = { adopted.voiceTurn(request.body, JSONArray(), null, false) },
            )
        }

        private fun voiceTurn(
            conversation: Conversation,
            trace: OrkiTurnTrace,
            first: Boolean,
            request: OrkiShortRequestRecovery.VerifiedTranscript,
            verified: Boolean,
            expected: OrkiBriefConfirmation.CaptureBinding? = null,
            captureId: String = "",
            permitted: () -> Boolean = { true },
            send: (() -> JSONObject)? = null,
        ): Outcome {
            // Captured once, so that reassigning conversation.api later cannot mix two clients
            // within this turn.
            val api = conversation.api
            try {
                val data = try {
                    // A custom send replaces the regular voice turn, as adoption does with an
                    // empty history.
                    send?.invoke() ?: api.voiceTurn(
                        request.text,
                        conversation.history,
                        null,
                        // A recovered request was verified with its wake word; its payload has none.
                        requireWakeWord = first && !request.prefaceRemoved,
                        expectedProposalToken = expected?.proposal?.token,
                        expectedProposalDigest = expected?.proposal?.serverArgsDigest,
                        confirmationBindingVersion = expected?.proposal?.serverBindingVersion,
                        onAccepted = { trace.event("turn.accepted") },
                    )
                } catch (expired: OrkiSessionExpired) {
                    throw expired
                } catch (error: OrkiApiError) {
                    return Outcome(error.message)
                } catch (error: Exception) {
                    Log.w(TAG, "Voice turn failed", error)
                    return Outcome(CONNECTION_MESSAGE)
                }
                // A bound reply's answer must repeat the binding; anything else runs nothing.
                if (expected != null && !api.isBoundNoEffectFinal(data, expected) && !api.echoesConfirmationBinding(data, expected)) {
                    return Outcome(NOT_DONE_MESSAGE)
                }
                OrkiScreenHandoff.offer(data, api.screenHandoffSessionKey, traceId = api.traceId, conversationId = api.conversationId)
                val proposal = OrkiProposal.from(data.optJSONObject("action"))
                // The plan depends on whether the voice was verified, and an adopted request goes
                // in as unverified.
                val plan = OrkiRules.plan(proposal, request.text, verifiedVoice = verified)
                trace.event("turn.plan", "plan" to plan.ordinal)
                val scope = briefScope(conversation)
                val brief = proposal?.let { p ->
                    data.optJSONObject("confirmationBinding")?.let {
                        OrkiBriefConfirmation.Proposal(
                            p.name, p.args.toString(), p.token.orEmpty(), p.prompt, p.capability, p.actionClass, p.confirm, p.needsScreen,
                            it.optInt("version"), it.optString("proposalDigest"), it.optString("conversationId"),
                        )
                    }
                }
                confirmation.observeProposal(scope, brief)
                // A confirmed run for a bound reply needs the same reply scope and another
                // permitted() check; otherwise nothing runs and SESSION is spoken.
                if (plan == OrkiActionPlan.RUN_CONFIRMED && expected != null &&
                    !(OrkiExecutionReceipt.sameReplyScope(expected, scope, captureId) && permitted())
                ) return Outcome(OrkiSpeakerPolicy.message(OrkiSpeakerPolicy.Failure.SESSION))
                var reported = data
                val said = when (plan) {
                    OrkiActionPlan.RUN_READ, OrkiActionPlan.RUN_CONFIRMED -> try {
                        val confirmed = plan == OrkiActionPlan.RUN_CONFIRMED
                        // obtain takes a receipt already present in the turn's answer or calls
                        // doAction, and the action result replaces data for the next-turn
                        // decision.
                        val (status, result) = OrkiExecutionReceipt.obtain(OrkiExecutionReceipt.fromTurn(data), confirmed) {
                            api.doAction(checkNotNull(proposal), confirmed, proposal.token, request.text, null, expected)
                        }
                        reported = result
                        OrkiExecutionReceipt.parse(status, result).line
                    } catch (expired: OrkiSessionExpired) {
                        throw expired
                    } catch (error: Exception) {
                        // A failed action is reported as terminal, and the UNVERIFIED line is
                        // spoken.
                        reported = JSONObject().put("terminal", true)
                        OrkiExecutionReceipt.UNVERIFIED
                    }
                    else -> text(data, "say") ?: text(data, "summary") ?: proposal?.prompt?.takeIf(String::isNotBlank)
                }
                // A readback is spoken with the short "Sí" hint where it may be offered, and armed once spoken.
                val readback = proposal?.takeIf { plan == OrkiActionPlan.ASK_USER }?.let {
                    // A pending phone number gives PHONE mode, and anything else is a normal
                    // confirmation.
                    val mode = if (pendingPhone(it)) OrkiBriefConfirmation.ReplyMode.PHONE else OrkiBriefConfirmation.ReplyMode.CONFIRMATION
                    // The short "Sí" can only be offered when an adoption scope exists, which
                    // requires a registered reply for the current profile.
                    val shortYes = confirmation.canOfferShortYes(adoptionScope(conversation) != null, scope, brief, mode, now())
                    Readback(scope, brief, mode, shortYes)
                }
                // The hint is added only when both a readback and a line exist and
                // confirmationHintAllowed accepts them.
                val line = if (readback != null && said != null && confirmation.confirmationHintAllowed(
                        OrkiVoiceProfile.enabled, true, checkNotNull(proposal).confirm, proposal.needsScreen, readback.mode,
                    )
                ) OrkiReplyPrompt.confirmation(said, readback.shortYes) else said
                // nearReplyTrusted reads this on the next turn.
                conversation.readback = plan == OrkiActionPlan.ASK_USER
                // History records the line that was actually spoken, or an empty string when there
                // was none.
                conversation.history
                    .put(JSONObject().put("role", "user").put("content", request.text))
                    .put(JSONObject().put("role", "assistant").put("content", line.orEmpty()))
                // next comes from the action result when an action ran, and otherwise from the
                // turn's answer.
                return Outcome(line, next = OrkiRules.nextRequiresReply(reported), pendingPhone = pendingPhone(proposal), readback = readback)
            } finally {
                // Timings are reported however the turn ended, including early returns and
                // exceptions.
                api.reportTimings()
            }
        }

        private fun pendingPhone(proposal: OrkiProposal?): Boolean = OrkiFollowUpBudget.pendingPhone(
            proposal?.name, proposal?.args?.opt("telefonoPendiente"), proposal?.userConfirmation == true,
        )

        /**
         * An empty value or the literal string "null" counts as missing, since optString returns
         * "null" for a JSON null.
         */
        private fun text(data: JSONObject, key: String): String? =
            data.optString(key).trim().takeIf { it.isNotEmpty() && it != "null" }

        // ------------------------------------------------------------------ speaking

        /** Speaks [line], then discards what the microphone heard meanwhile. */
        private fun say(line: String, api: OrkiVoiceApi?, alive: () -> Boolean): OrkiSpeechPlayback =
            speak(line, api, alive).also { drain(alive) }

        private fun drain(alive: () -> Boolean) {
            // Reads without blocking and throws away what the microphone picked up of the reply,
            // so the next capture does not transcribe it.
            recorder?.let { source ->
                OrkiAudioRead.discardPlayback(alive, ::now) { source.read(it, 0, it.size, AudioRecord.READ_NON_BLOCKING) }
            }
        }

        /** The first source that plays [line]: fixed clip, personal clip, the server's voice, Android's. */
        private fun speak(line: String, api: OrkiVoiceApi?, alive: () -> Boolean): OrkiSpeechPlayback {
            val attributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANT)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build()
            val trace = OrkiTurnTrace("voice")
            // deliverOrkiSpeech tries these sources in order, and each one returns an empty
            // playback when it cannot play.
            val playback = deliverOrkiSpeech(
                alive,
                {
                    OrkiFixedPhrases.find(context, line)?.let { OrkiFixedPhrases.play(context, it, attributes, alive) }
                        ?: OrkiSpeechPlayback()
                },
                {
                    OrkiPersonalPhrases.find(context, line)?.let { OrkiFixedPhrases.playFile(it, attributes, alive) }
                        ?: OrkiSpeechPlayback()
                },
                { api?.let { stream(it, line, alive) } ?: OrkiSpeechPlayback() },
                { local(line, alive) },
            )
            trace.event("reply.spoken", "started" to playback.started, "complete" to playback.complete)
            return playback
        }

        private fun stream(api: OrkiVoiceApi, line: String, alive: () -> Boolean): OrkiSpeechPlayback =
            OrkiStreamingPlayer(alive) {}.use { player ->
                val complete = try {
                    api.streamSpeech(line, player, alive)
                } catch (expired: OrkiSessionExpired) {
                    throw expired
                } catch (error: Exception) {
                    Log.w(TAG, "Streamed speech failed", error)
                    false
                }
                // started tells whether audio reached the player, and complete tells whether the
                // stream finished.
                OrkiSpeechPlayback(started = player.started, complete = complete)
            }

        private val utterances = object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String?) {
                // Callbacks only reach the utterance in flight, because localSpeech is null
                // between utterances.
                localSpeech?.receipt?.onStart(utteranceId)
            }

            override fun onDone(utteranceId: String?) {
                localSpeech?.let { if (it.receipt.onDone(utteranceId)) it.finished.countDown() }
            }

            @Deprecated("Deprecated in Java")
            override fun onError(utteranceId: String?) {
                localSpeech?.let { if (it.receipt.onFailure(utteranceId)) it.finished.countDown() }
            }

            // An error with a code goes through the older onError, so it releases the waiter like
            // any other failure.
            override fun onError(utteranceId: String?, errorCode: Int) {
                @Suppress("DEPRECATION")
                onError(utteranceId)
            }

            // A stop is also treated as a failure, which releases the waiter.
            override fun onStop(utteranceId: String?, interrupted: Boolean) {
                @Suppress("DEPRECATION")
                onError(utteranceId)
            }
        }

        /** Android's own TextToSpeech, the last source. */
        private fun local(line: String, alive: () -> Boolean): OrkiSpeechPlayback {
            val engine = tts ?: return OrkiSpeechPlayback()
            // Each utterance gets a fresh receipt and latch, and the callbacks above reach them
            // through localSpeech.
            val speech = LocalSpeech(OrkiLocalSpeechReceipt(), CountDownLatch(1))
            localSpeech = speech
            try {
                // QUEUE_FLUSH drops anything still queued, and a refused speak returns an empty
                // playback.
                if (engine.speak(line, TextToSpeech.QUEUE_FLUSH, null, speech.receipt.utteranceId) != TextToSpeech.SUCCESS) {
                    return OrkiSpeechPlayback()
                }
                val deadline = now() + LOCAL_SPEECH_MS
                // Waits in 50 ms steps for up to LOCAL_SPEECH_MS while the run lives, and the
                // latch opens on done or error.
                while (alive() && now() < deadline && !speech.finished.await(50, TimeUnit.MILLISECONDS)) {}
                // Stops the engine when the wait ended without a finishing callback.
                if (speech.finished.count > 0) engine.stop()
                val seen = speech.receipt.snapshot()
                return OrkiSpeechPlayback(seen.started, seen.complete)
            } finally {
                speech.receipt.close()
                // Cleared so that late callbacks from this utterance reach nothing.
                localSpeech = null
            }
        }

        /** Speaks the screen receipts handed over by [speakScreenReceipt]. */
        private fun serveReceipts() {
            while (true) {
                // Runs on the loop thread between reads, so receipts are never spoken during a
                // capture.
                val receipt = receipts.poll() ?: return
                val playback = try {
                    val api = try {
                        // A missing or invalid backend still allows playback from the other
                        // sources, and api just becomes null.
                        OrkiVoiceApi(prefs.baseUrl.orEmpty(), prefs.token.orEmpty())
                    } catch (_: IllegalArgumentException) {
                        null
                    }
                    speak(receipt.text, api, ::alive)
                } catch (error: Exception) {
                    // The caller hears false before the error ends the run.
                    receipt.done(false)
                    throw error
                }
                // done(true) means some audio started or the speech finished.
                receipt.done(playback.started || playback.complete)
                drain(::alive)
            }
        }
    }

    private class Receipt(val text: String, val done: (Boolean) -> Unit)

    companion object {
        private const val TAG = "OrkiVoice"
        private const val CHANNEL_ID = "orki_voice"
        private const val NOTIFICATION_ID = 4_107
        /** Idle audio kept for speech-to-text: the wake word and whatever came with it. */
        private const val PREROLL_SAMPLES = 3 * 16_000
        /** VAD silence end, in its 80 ms units (800 ms); the owner endpoint uses the same silence. */
        private const val SILENCE_END = 10
        /**
         * The upper limit on waiting for Android's TextToSpeech to finish one line.
         */
        private const val LOCAL_SPEECH_MS = 30_000L
        private const val CONNECTION_MESSAGE = "No pude conectarme con el CRM."
        private const val NOT_DONE_MESSAGE = "La respuesta no correspondía a lo que confirmaste. No ejecuté la orden."

        /**
         * Guards runId and the start and stop flags across threads and service instances.
         */
        private val lock = Any()
        /** Each stop (and each run's own end) moves to the next run; a loop serves only its own. */
        private var runId = 0
        /**
         * Shared by all instances, so the companion's pause and interacting checks see the live
         * conversation.
         */
        private val interaction = OrkiInteractionState()
        /**
         * Receipts can be queued from any thread, and only the loop polls them.
         */
        private val receipts = LinkedBlockingQueue<Receipt>()

        @Volatile var isRunning = false
            private set
        @Volatile var isStarting = false
            private set
        @Volatile var isPresentationPaused = false
            private set
        @Volatile var hasMicrophone = false
            internal set
        @Volatile var lastStopReason: String? = null
            private set
        val isInteracting: Boolean get() = interaction.active
        val interactionYieldable: Boolean get() = interaction.yieldable

        /**
         * Starts listening; a service already starting or running keeps its run. The app starts it
         * only while no presentation holds the microphone, so a start lifts a pause left behind.
         */
        fun start(context: Context) {
            synchronized(lock) {
                // A second start while one is starting or running is ignored.
                if (isRunning || isStarting) return
                isPresentationPaused = false
                isStarting = true
                lastStopReason = null
            }
            val intent = Intent(context, OrkiVoiceService::class.java)
            try {
                // Android 8 and later need startForegroundService for a start from the background,
                // and the service must then call startForeground promptly, which goForeground
                // does.
                if (Build.VERSION.SDK_INT >= 26) context.startForegroundService(intent) else context.startService(intent)
            } catch (error: Exception) {
                // A refused start clears isStarting so that a later start can try again, then
                // rethrows.
                synchronized(lock) {
                    isStarting = false
                    lastStopReason = "start"
                }
                throw error
            }
        }

        /** Stops listening; safe when not running. */
        fun stop(context: Context) {
            synchronized(lock) {
                // Only a real run records "stopped", but runId moves on regardless, so any loop
                // still alive will end.
                if (isRunning || isStarting) lastStopReason = "stopped"
                runId++
                isRunning = false
                isStarting = false
            }
            context.stopService(Intent(context, OrkiVoiceService::class.java))
        }

        /**
         * Grants a presentation pause unless an interaction refuses it; the loop then ends a
         * yielded interaction and releases the microphone.
         */
        fun pauseForPresentation(context: Context): Boolean {
            // The interaction state decides, and a refusal leaves the flag unchanged.
            if (!interaction.requestPause()) return false
            isPresentationPaused = true
            return true
        }

        fun resumeAfterPresentation() {
            isPresentationPaused = false
        }

        /** Records the owner's personal phrases for the new name, or clears them for a blank one. */
        fun ownerNameChanged(context: Context) {
            val app = context.applicationContext
            // Runs on its own daemon thread because recording the phrases goes through the backend
            // client.
            Thread({
                val prefs = OrkiVoicePrefs(app)
                val name = prefs.ownerName
                if (name.isNullOrBlank()) {
                    OrkiPersonalPhrases.clear(app)
                    return@Thread
                }
                val api = try {
                    OrkiVoiceApi(prefs.baseUrl.orEmpty(), prefs.token.orEmpty())
                } catch (_: IllegalArgumentException) {
                    return@Thread
                }
                OrkiPersonalPhrases.record(app, OrkiVoiceGuard.personalLines(name), speak = api::speak)
            }, "orki-personal-phrases").apply { isDaemon = true }.start()
        }

        /**
         * Speaks the receipt of a screen confirmation this session handed over; false when the
         * receipt is not (or no longer) claimable or nobody is listening to speak it.
         */
        fun speakScreenReceipt(session: String?, nonce: String?, text: String?, done: (Boolean) -> Unit) {
            val ticket = OrkiScreenHandoff.claimReceipt(nonce, session)
            // done(false) is called at once when the claim fails, the text is blank or no service
            // is running. Otherwise the loop answers later, or answers false when it shuts down.
            if (ticket == null || text.isNullOrBlank() || !isRunning) return done(false)
            receipts.add(Receipt(text, done))
        }
    }
}
