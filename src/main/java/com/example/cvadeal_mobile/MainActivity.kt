/*
 * Connects the Flutter UI to the native Orki voice feature through method channels for the auth
 * browser and for Orki voice, plus an event channel that streams enrollment progress; it also
 * registers the PDF plugin. Each orki_voice call is first offered to the enrollment helper. Calls
 * it does not take are dispatched by name: waiting-cue lifecycle, presentation pauses, service
 * start and stop, token and owner-name updates, and status queries. Presentation pauses are
 * counted per owner in presentationOwners, and when the last owner leaves,
 * resumePresentationService runs. Worker threads poll microphone state and post their outcome back
 * through runOnUiThread, so the activity's mutable fields change only on the UI thread.
 */
package com.example.cvadeal_mobile

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.SystemClock
import android.util.Base64
import android.util.Log
import com.example.cvadeal_mobile.orki.OrkiPresentationOwners
import com.example.cvadeal_mobile.orki.OrkiPrivateVoiceCapabilities
import com.example.cvadeal_mobile.orki.OrkiScreenHandoff
import com.example.cvadeal_mobile.orki.OrkiTurnTrace
import com.example.cvadeal_mobile.orki.OrkiVoiceEnrollment
import com.example.cvadeal_mobile.orki.OrkiVoicePrefs
import com.example.cvadeal_mobile.orki.OrkiVoiceProfile
import com.example.cvadeal_mobile.orki.OrkiVoiceService
import com.example.cvadeal_mobile.orki.OrkiWaitingCue
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject

class MainActivity : FlutterActivity() {
    // Whether the service was running when a presentation pause began.
    private var presentationWasRunning = false
    /**
     * Token saved when a pause chain began or a start was deferred; a later resume restarts the
     * service only if the current token is the same session by sameSession.
     */
    private var presentationResumeToken: String? = null
    /**
     * Bumped when a new pause chain begins and on every resume attempt; a resume thread acts only
     * while the value it captured is still current, so any newer pause or resume makes it give up.
     */
    private var presentationRevision = 0
    /**
     * Cue for the current panel turn; replaced by cuePrepare and cleared by cueClose, cueSettle
     * and onDestroy.
     */
    private var orkiCue: OrkiWaitingCue? = null
    /**
     * Trace of the most recently prepared panel turn; cueEvent writes to it only when the incoming
     * turnId equals its id, and cueClose leaves it in place.
     */
    private var orkiPanelTrace: OrkiTurnTrace? = null
    /**
     * Created on first use.
     */
    private val voiceEnrollment: OrkiVoiceEnrollment by lazy { OrkiVoiceEnrollment(this) }
    /**
     * Owners currently holding a presentation pause; each acquire yields a token that is later
     * checked with holds, so a stale grant can be told from a current one.
     */
    private val presentationOwners = OrkiPresentationOwners()

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        flutterEngine.plugins.add(ChatPdfPlugin())

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "quarotor/auth_browser")
            .setMethodCallHandler { call, result ->
                if (call.method != "open") { result.notImplemented(); return@setMethodCallHandler }
                // A missing url argument is passed on as an empty string, and whatever
                // AuthBrowser.open returns goes straight back to Dart.
                result.success(AuthBrowser.open(this, call.argument<String>("url").orEmpty()))
            }
        EventChannel(flutterEngine.dartExecutor.binaryMessenger, "quarotor/orki_voice_profile_progress")
            .setStreamHandler(object : EventChannel.StreamHandler {
                override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
                    // Each new listener replaces the progress callback, so only the latest sink
                    // gets events; a ready stage is sent first.
                    voiceEnrollment.onProgress = { events.success(it) }
                    events.success(mapOf("stage" to "ready"))
                }

                override fun onCancel(arguments: Any?) {
                    // Clearing the callback stops progress from being pushed into a cancelled
                    // sink.
                    voiceEnrollment.onProgress = null
                }
            })

        // Orki voice: the Flutter side starts/stops the service and supplies the token and
        // base URL.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "quarotor/orki_voice")
            .setMethodCallHandler { call, result ->
                val prefs = OrkiVoicePrefs(this)
                // When the enrollment helper returns true it has answered the call itself, and the
                // dispatch below is skipped.
                if (voiceEnrollment.handle(call, result)) return@setMethodCallHandler
                // Exceptions thrown in any branch on this thread, including the error() in start,
                // are returned as an orki_voice error carrying the exception message.
                try {
                when (call.method) {
                    "cuePrepare" -> {
                        // The previous cue is closed before the id is validated, so even a
                        // rejected prepare ends it.
                        orkiCue?.close()
                        // Accepts ids such as panel-3fa9, with one to eight lowercase hex digits;
                        // a missing or non-matching id is answered with cue_id and no new cue or
                        // trace is made.
                        val turnId = call.argument<String>("turnId")
                            ?.takeIf { Regex("panel-[a-f0-9]{1,8}").matches(it) }
                            ?: run {
                                result.error("cue_id", "Invalid turn", null)
                                return@setMethodCallHandler
                            }
                        val trace = OrkiTurnTrace("panel", turnId)
                        orkiPanelTrace = trace
                        // The cue receives the prepare time and a liveness check that turns false
                        // once the activity is finishing or destroyed; prewarm runs right away.
                        orkiCue = OrkiWaitingCue(
                            this,
                            SystemClock.elapsedRealtime(),
                            trace,
                        ) { !isFinishing && !isDestroyed }.also { it.prewarm() }
                        result.success(null)
                    }
                    "cueArm" -> {
                        // Arms only the cue whose trace id equals the given turnId; a stale or
                        // unknown id is ignored but still answered with success.
                        if (call.argument<Any>("turnId") == orkiCue?.trace?.id) {
                            orkiCue?.arm(SystemClock.elapsedRealtime())
                        }
                        result.success(null)
                    }
                    "presentationPause" -> {
                        val owner = call.argument<String>("owner")
                        val audio =
                            getSystemService(Context.AUDIO_SERVICE) as AudioManager
                        val busy = audio.mode == AudioManager.MODE_IN_CALL ||
                            audio.mode == AudioManager.MODE_IN_COMMUNICATION
                        // Refused for a blank owner, during call or communication audio mode, or
                        // when this would be the first owner and pauseForPresentation returns
                        // false; later owners join the existing pause without calling it again.
                        if (owner.isNullOrBlank() || busy || (presentationOwners.isEmpty() &&
                            !OrkiVoiceService.pauseForPresentation(this))) {
                            result.success(false)
                            return@setMethodCallHandler
                        }
                        // Only the first owner opens a chain: the revision bump abandons any
                        // pending resume thread, and the running state and token are captured for
                        // the eventual resume.
                        if (presentationOwners.isEmpty()) {
                            presentationRevision += 1
                            // Keep an earlier "was running" state across nested holds.
                            presentationWasRunning = presentationWasRunning ||
                                OrkiVoiceService.isRunning || OrkiVoiceService.isStarting
                            presentationResumeToken = prefs.token
                        }
                        // The token returned here is checked again after the wait, so the decision
                        // below applies only to this exact hold.
                        val token = presentationOwners.acquire(owner)
                        // Grant the pause only once the mic has been released (waits up to 2 s).
                        Thread {
                            // Polls every 20 ms; once 2000 ms pass it stops waiting and leaves the
                            // checks below to decide.
                            val deadline = SystemClock.elapsedRealtime() + 2_000
                            while (OrkiVoiceService.hasMicrophone &&
                                SystemClock.elapsedRealtime() < deadline) Thread.sleep(20)
                            runOnUiThread {
                                val currentAudio =
                                    getSystemService(Context.AUDIO_SERVICE) as AudioManager
                                val modeAfterWait = currentAudio.mode
                                // Every condition is re-read on the UI thread after the wait:
                                // activity alive, this hold still current, microphone released, no
                                // interaction running, and no call mode.
                                val granted = !isFinishing && !isDestroyed &&
                                    presentationOwners.holds(owner, token) &&
                                    !OrkiVoiceService.hasMicrophone &&
                                    !OrkiVoiceService.isInteracting &&
                                    modeAfterWait != AudioManager.MODE_IN_CALL &&
                                    modeAfterWait != AudioManager.MODE_IN_COMMUNICATION
                                // A refused hold that is still registered is withdrawn; if it was
                                // the last one, the service resumes as if presentationResume had
                                // arrived. A hold already removed meanwhile is just answered
                                // false.
                                if (!granted && presentationOwners.holds(owner, token)) {
                                    presentationOwners.remove(owner)
                                    if (presentationOwners.isEmpty()) resumePresentationService()
                                }
                                result.success(granted)
                            }
                        }.apply { name = "orki-presentation-pause" }.start()
                    }
                    "presentationResume" -> {
                        // Even with a missing owner, the resume check runs whenever no owners
                        // remain, so resumePresentationService can be reached several times for
                        // one chain.
                        call.argument<String>("owner")?.let { presentationOwners.remove(it) }
                        if (presentationOwners.isEmpty()) resumePresentationService()
                        result.success(null)
                    }
                    "presentationStatus" -> {
                        val audio =
                            getSystemService(Context.AUDIO_SERVICE) as AudioManager
                        // The call flag covers both call and communication audio modes, matching
                        // the test used to refuse pauses.
                        result.success(
                            mapOf(
                                "call" to (audio.mode == AudioManager.MODE_IN_CALL ||
                                    audio.mode == AudioManager.MODE_IN_COMMUNICATION),
                                "interacting" to OrkiVoiceService.isInteracting,
                                "yieldable" to OrkiVoiceService.interactionYieldable,
                            ),
                        )
                    }
                    "takeScreenConfirmation" -> {
                        // Binding is built from the stored base URL and token, and whatever take
                        // returns for it is sent back unchanged.
                        val session = OrkiScreenHandoff.sessionBinding(
                            prefs.baseUrl,
                            prefs.token,
                        )
                        result.success(OrkiScreenHandoff.take(session))
                    }
                    "cueEvent" -> {
                        val trace = orkiPanelTrace
                        val stage = call.argument<String>("stage")
                        // Only these stage names reach the trace; any other stage is dropped
                        // without an error.
                        val allowed = setOf(
                            "capture.begin", "capture.closed_silence", "capture.closed_manual",
                            "capture.closed_limit", "capture.cancel", "speech.active",
                            "speech.end_estimate", "stt.token_requested", "stt.connect_requested",
                            "stt.ready", "stt.first_partial", "stt.commit_sent", "stt.final",
                            "stt.error", "stt.batch_fallback", "recorder.stopped",
                        )
                        if (trace != null && call.argument<Any>("turnId") == trace.id &&
                            stage != null && stage in allowed
                        ) {
                            // Keeps just these five keys and only numeric values; for example
                            // {sampleMs: 12, reason: "x", other: 3} records only sampleMs = 12, so
                            // a non-numeric reason is dropped too.
                            val fields = (call.argument<Map<String, Any?>>("fields") ?: emptyMap())
                                .filterKeys { it in setOf("sourceElapsedMs", "estimatedSpeechEndMs", "sampleMs", "reason", "stopMs") }
                                .filterValues { it is Number }
                                .map { (key, value) -> key to value as Number }
                            trace.event(stage, *fields.toTypedArray())
                        }
                        result.success(null)
                    }
                    "cueClose" -> {
                        // Unlike cuePrepare, the trace is kept, so cueEvent calls for this turn
                        // are still recorded.
                        orkiCue?.close()
                        orkiCue = null
                        result.success(null)
                    }
                    "cueSettle" -> {
                        // The cue is detached before settling, so later cue calls no longer see
                        // it; with no cue the answer is 0.
                        val cue = orkiCue
                        orkiCue = null
                        if (cue == null) {
                            result.success(0)
                            return@setMethodCallHandler
                        }
                        // settle runs on its own thread and its result is narrowed to Int before
                        // replying on the UI thread.
                        Thread {
                            val remaining = cue.settle()
                            runOnUiThread {
                                result.success(remaining.toInt())
                            }
                        }.apply { name = "orki-cue-settle" }.start()
                    }
                    "start" -> {
                        // Use the voice backend key for the base URL when one is known.
                        val requestedBaseUrl = call.argument<String>("baseUrl")
                        // When voiceBackendKey yields nothing, the requested URL is stored as
                        // given.
                        val canonicalBaseUrl =
                            OrkiPrivateVoiceCapabilities.voiceBackendKey(requestedBaseUrl)
                                ?: requestedBaseUrl
                        val nextSession = OrkiScreenHandoff.sessionBinding(
                            canonicalBaseUrl,
                            call.argument<String>("token"),
                        )
                        // Handoff state from a different session binding is cleared before the new
                        // URL and token are saved.
                        if (OrkiScreenHandoff.sessionBinding(prefs.baseUrl, prefs.token) !=
                            nextSession
                        ) {
                            OrkiScreenHandoff.clear()
                        }
                        prefs.baseUrl = canonicalBaseUrl
                        prefs.token = call.argument<String>("token")
                        // With voice profiles enabled, listening needs a profile stored for the
                        // new account; otherwise the call fails with voice_profile and enabled is
                        // left unchanged.
                        if (OrkiVoiceProfile.enabled) {
                            val account = OrkiVoiceProfile.account(prefs.baseUrl, prefs.token)
                            if (OrkiVoiceProfile(this).load(account) == null) {
                                result.error("voice_profile",
                                    "Registrá tu voz en Opciones de Orki antes de activar la escucha.", null)
                                return@setMethodCallHandler
                            }
                        }
                        if (voiceEnrollment.isCapturing()) {
                            // error() throws IllegalStateException, caught below; base URL and
                            // token are already saved by then, but enabled is not set.
                            error("Esperá a que termine la inscripción vocal.")
                        }
                        prefs.enabled = true
                        // While a presentation holds the service, defer the start until it resumes.
                        if (presentationOwners.isEmpty()) OrkiVoiceService.start(this)
                        else {
                            // A deferred start is recorded as if the service had been running, so
                            // the final resume starts it with this token.
                            presentationWasRunning = true
                            presentationResumeToken = prefs.token
                        }
                        // Answers true even when the start was deferred behind a presentation.
                        result.success(true)
                    }
                    "stop" -> {
                        prefs.enabled = false
                        OrkiVoiceService.stop(this)
                        result.success(null)
                    }
                    "speakScreenReceipt" -> {
                        OrkiVoiceService.speakScreenReceipt(
                            OrkiScreenHandoff.sessionBinding(prefs.baseUrl, prefs.token),
                            call.argument<String>("nonce"), call.argument<String>("text")) {
                            // The callback's value is posted to the UI thread before replying.
                            runOnUiThread { result.success(it) }
                        }
                    }
                    "setThreshold" -> {
                        // A missing value falls back to 0.55 and the Dart double is narrowed to
                        // Float.
                        prefs.threshold = (call.argument<Double>("value") ?: 0.55).toFloat()
                        result.success(null)
                    }
                    "status" -> result.success(
                        mapOf(
                            "enabled" to prefs.enabled,
                            "running" to OrkiVoiceService.isRunning,
                            "starting" to OrkiVoiceService.isStarting,
                            "paused" to OrkiVoiceService.isPresentationPaused,
                            "resumePending" to (presentationWasRunning && !presentationOwners.isEmpty()),
                            "voiceProfileEnrolled" to (OrkiVoiceProfile(this)
                                .load(OrkiVoiceProfile.account(prefs.baseUrl, prefs.token)) != null),
                            "threshold" to prefs.threshold.toDouble(),
                            "voiceProfileAvailable" to OrkiVoiceProfile.enabled,
                            "stopReason" to OrkiVoiceService.lastStopReason,
                        ),
                    )
                    "setToken" -> {
                        val nextToken = call.argument<String>("token")
                        // A token for a different voice-profile account drops the enrolled
                        // profile and stops listening.
                        if (OrkiVoiceProfile.enabled) {
                            val currentAccount = OrkiVoiceProfile.account(prefs.baseUrl, prefs.token)
                            val nextAccount = OrkiVoiceProfile.account(prefs.baseUrl, nextToken)
                            // A null current account also counts as a change, so the stored
                            // profile is deleted and listening stops.
                            if (currentAccount == null || currentAccount != nextAccount) {
                                voiceEnrollment.cancel()
                                OrkiVoiceProfile(this).delete()
                                prefs.enabled = false
                                OrkiVoiceService.stop(this)
                            }
                        }
                        // Handoff state is cleared whenever the token actually changes, regardless
                        // of profile settings.
                        if (prefs.token != nextToken) OrkiScreenHandoff.clear()
                        prefs.token = nextToken
                        // A non-blank token restarts listening if it is enabled, not running and
                        // not held by a presentation; a blank token drops any pending resume and
                        // stops the service.
                        if (!nextToken.isNullOrBlank()) {
                            if (prefs.enabled && !OrkiVoiceService.isRunning &&
                                presentationOwners.isEmpty()) {
                                OrkiVoiceService.start(this)
                            }
                        } else {
                            presentationWasRunning = false
                            presentationResumeToken = null
                            OrkiVoiceService.stop(this)
                        }
                        result.success(null)
                    }
                    "setOwnerName" -> {
                        val next = call.argument<String>("name")
                        // The stored name is compared with the trimmed, 80-character form of the
                        // input, while the raw input is what gets stored; the service is notified
                        // only when they differ.
                        if (prefs.ownerName != next?.trim()?.take(80)) {
                            prefs.ownerName = next
                            OrkiVoiceService.ownerNameChanged(this)
                        }
                        result.success(null)
                    }
                    else -> result.notImplemented()
                }
                } catch (error: Exception) {
                    result.error("orki_voice", error.message, null)
                }
            }
    }

    @Deprecated("Android credential result uses the existing Flutter activity")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The enrollment helper sees activity results first; results it does not take go to
        // Flutter's handling.
        if (!voiceEnrollment.activityResult(requestCode, resultCode)) {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onDestroy() {
        voiceEnrollment.close()
        orkiCue?.close()
        orkiCue = null
        // All holds are dropped so the resume below can see an empty owner set.
        presentationOwners.clear()
        resumePresentationService()
        super.onDestroy()
    }

    /**
     * Restarts or resumes Orki once the mic and voice enrollment are free (waits up to 4 s).
     * The revision and owner checks keep a superseded resume from acting after a newer hold began.
     */
    private fun resumePresentationService() {
        // Captured before the thread starts, so a later token change does not alter this attempt.
        val resumeToken = presentationResumeToken
        // With nothing to restart, a paused service is simply resumed, and only if no owner
        // remains.
        if (!presentationWasRunning) {
            if (presentationOwners.isEmpty()) OrkiVoiceService.resumeAfterPresentation()
            return
        }
        // The prefix increment both invalidates older resume threads and gives this one its
        // identity.
        val revision = ++presentationRevision
        Thread {
            val deadline = SystemClock.elapsedRealtime() + 4_000
            // Waits in 20 ms steps, up to 4000 ms, for the microphone and enrollment capture to be
            // released.
            while ((OrkiVoiceService.hasMicrophone || voiceEnrollment.isCapturing()) &&
                SystemClock.elapsedRealtime() < deadline) Thread.sleep(20)
            runOnUiThread {
                val currentPrefs = OrkiVoicePrefs(this)
                if (revision == presentationRevision &&
                    presentationOwners.isEmpty() &&
                    !OrkiVoiceService.hasMicrophone &&
                    !voiceEnrollment.isCapturing()) {
                    // Enabled with the same session: start if neither running nor starting, with
                    // failures only logged, otherwise resume. Disabled or different session: stop
                    // a running service.
                    if (currentPrefs.enabled &&
                        sameSession(currentPrefs.token, resumeToken)) {
                        if (!OrkiVoiceService.isRunning && !OrkiVoiceService.isStarting) {
                            try {
                                OrkiVoiceService.start(this)
                            } catch (error: Exception) {
                                Log.w("OrkiVoice", "No se pudo reanudar el servicio", error)
                            }
                        } else OrkiVoiceService.resumeAfterPresentation()
                    } else if (OrkiVoiceService.isRunning) {
                        OrkiVoiceService.stop(this)
                    }
                }
                // Pending state is cleared only if no newer attempt or new hold has begun;
                // otherwise the newer chain keeps it.
                if (revision == presentationRevision && presentationOwners.isEmpty()) {
                    presentationWasRunning = false
                    presentationResumeToken = null
                }
            }
        }.apply { name = "orki-presentation-resume" }.start()
    }

    /**
     * Two tokens belong to the same session when they are equal or when their JWT
     * sub/sid/ver claims match.
     */
    private fun sameSession(current: String?, original: String?): Boolean {
        // A blank or missing token never matches, even if both are blank.
        if (current.isNullOrBlank() || original.isNullOrBlank()) return false
        if (current == original) return true
        val currentId = sessionIdentity(current)
        return currentId != null && currentId == sessionIdentity(original)
    }

    /** Reads the JWT payload without verifying its signature. */
    private fun sessionIdentity(token: String): String? = try {
        // Takes the second dot-separated segment; a token without a dot throws here and the result
        // is null.
        val payload = token.split('.')[1]
        val claims = JSONObject(String(Base64.decode(payload, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)))
        val sid = claims.optString("sid")
        val ver = claims.optInt("ver", -1)
        // Yields sub|sid|ver, for example sub u1, sid s9, ver 2 gives u1|s9|2; a blank sub or sid,
        // or a missing or negative ver, gives null.
        claims.optString("sub").takeIf { it.isNotBlank() && sid.isNotBlank() && ver >= 0 }
            ?.let { "$it|$sid|$ver" }
    } catch (_: Exception) { null }
}
