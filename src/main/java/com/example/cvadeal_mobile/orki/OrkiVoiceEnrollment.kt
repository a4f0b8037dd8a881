/*
 * Runs on-device voice-profile enrollment and checking for calls arriving over a Flutter method
 * channel, and answers each call through its MethodChannel.Result. A "voiceProfileBegin" call
 * parks its result in pending and opens the Android device-credential screen. activityResult then
 * issues a random grant that is bound to the current account and lasts five minutes. Capture calls
 * then record microphone audio on a background thread, embed it and post the outcome back on the
 * UI thread. Save either averages three accepted vectors into the long or short profile, or
 * finishes a cam registration. All of these calls share the grant, account, expiry, busy and
 * cancelled fields, and cancel resets them.
 */
package com.example.cvadeal_mobile.orki

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.SystemClock
import android.util.Log
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Grants are issued only from activityResult, so the credential screen's result has to be routed
 * there before any capture, save or delete call can pass validate.
 */
class OrkiVoiceEnrollment(private val activity: Activity) {
    private val store = OrkiVoiceProfile(activity)
    private val shortStore = OrkiShortReplyProfile(activity)
    private val camStore = OrkiCamShortReplyProfile(activity)
    /**
     * True while a capture thread is running. The main thread sets it with compareAndSet, and the
     * UI-thread block that delivers the capture's outcome clears it, so only one recording runs at
     * a time.
     */
    private val busy = AtomicBoolean(false)
    /**
     * Set by cancel and cleared at the start of each capture. The recording loop reads it on the
     * worker thread to stop early, and the completion blocks read it to reject late results and to
     * close the encoders.
     */
    private val cancelled = AtomicBoolean(false)
    /**
     * The encoders are created lazily by the first capture that needs them and then reused, which
     * is what makes a capture "cold". closeEncoders releases all three and nulls them.
     */
    private var encoder: OrkiSpeakerEncoder? = null
    private var researchEncoder: OrkiResearchSpeakerEncoder? = null
    private var camEncoder: OrkiCamShortReplyEncoder? = null
    /**
     * Embeddings accepted during the current long or short enrollment, each stored as a copy.
     * There are at most three; the save step averages them, and cancel zeroes and clears them.
     */
    private val vectors = mutableListOf<FloatArray>()
    private val shortReferences = OrkiShortVoiceReferences()
    private val researchReferences = OrkiResearchComparisons()
    /**
     * A random token returned to Dart after the credential is confirmed. Capture, save and delete
     * calls must echo it back, together with the same account, before the expires deadline on the
     * elapsedRealtime clock.
     */
    private var grant: String? = null
    private var account: String? = null
    private var expires = 0L
    /**
     * The result of a "voiceProfileBegin" call, held until the credential activity returns. While
     * it is non-null, a new Begin call is refused.
     */
    private var pending: MethodChannel.Result? = null
    private var pendingAccount: String? = null
    private var pendingShort = false
    private var shortEnrollment = false
    /**
     * The revision of the long profile that a short or cam enrollment was started from. It is
     * rechecked at authorization, at each capture and at save, so a replaced long profile
     * invalidates the enrollment.
     */
    private var shortParentRevision: String? = null
    private var pendingCam = false
    private var camEnrollment = false
    /**
     * Created in activityResult for cam enrollments only. Captures add samples to it, saveCam
     * finishes it, and cancel closes it.
     */
    private var camRegistration: OrkiCamShortReplyPolicy.Registration? = null
    private val credentialRequestCode = 8341
    /**
     * Invoked only on the UI thread, through progress, and skipped once cancelled is set. close
     * clears it.
     */
    var onProgress: ((Map<String, Any>) -> Unit)? = null
    fun isCapturing(): Boolean = busy.get()

    /**
     * Returns false only when the method lacks the "voiceProfile" prefix, so other handlers can
     * take it. Every other path returns true. Each such path answers result once: directly, from a
     * capture thread, from activityResult, or through reportError when a branch throws.
     */
    fun handle(call: MethodCall, result: MethodChannel.Result): Boolean {
        if (!call.method.startsWith("voiceProfile")) return false
        try {
            // The methods in QA_METHODS are refused unless the stored backend passes
            // qaAccountingAllowed. The exception lands in the outer catch and is reported as a
            // "voice_profile" error.
            if (call.method in QA_METHODS &&
                !OrkiPrivateVoiceCapabilities.qaAccountingAllowed(OrkiVoicePrefs(activity).baseUrl)
            ) {
                throw IllegalStateException("Check failed.")
            }
            when (call.method) {
                "voiceProfileStatus" -> {
                    // The status is computed from the stored preferences on each call. The short
                    // and cam "enrolled" flags come from helpers that return false instead of
                    // throwing when no long profile or scope exists.
                    val prefs = OrkiVoicePrefs(activity)
                    val account = OrkiVoiceProfile.account(prefs.baseUrl, prefs.token)
                    result.success(
                        mapOf(
                            "available" to OrkiVoiceProfile.enabled,
                            "enrolled" to (store.load(account) != null),
                            "shortMeasurement" to false,
                            "shortRepliesAvailable" to (
                                OrkiShortReplyProfile.enabled &&
                                    prefs.baseUrl == OrkiPrivateVoiceCapabilities.QA_URL
                                ),
                            "shortRepliesEnrolled" to hasShortProfile(),
                            "camShortRegistrationAvailable" to (
                                OrkiCamShortReplyProfile.registrationAvailable &&
                                    OrkiPrivateVoiceCapabilities.camBackendAllowed(prefs.baseUrl)
                                ),
                            "camShortRepliesAvailable" to (
                                OrkiCamShortReplyProfile.enabled &&
                                    OrkiPrivateVoiceCapabilities.camBackendAllowed(prefs.baseUrl)
                                ),
                            "camShortRepliesEnrolled" to hasCamProfile(),
                        ),
                    )
                    return true
                }

                "voiceProfileBegin" -> {
                    // Begin validates everything it can before showing the credential prompt. Each
                    // failure throws, so the outer catch answers the call with an error and
                    // pending stays null.
                    if (!OrkiVoiceProfile.enabled) {
                        throw IllegalStateException(
                            "La verificación de voz no está disponible en esta versión.",
                        )
                    }
                    if (pending != null || busy.get()) {
                        throw IllegalStateException("Hay una inscripción en curso.")
                    }
                    val prefs = OrkiVoicePrefs(activity)
                    val token = call.argument<String>("token")
                    val backend = call.argument<String>("baseUrl")
                    // The account is derived from the backend and token passed in this call, not
                    // from the stored preferences. A null account means there is no usable
                    // session.
                    val selectedAccount = OrkiVoiceProfile.account(backend, token)
                        ?: throw IllegalStateException(
                            "Iniciá sesión antes de registrar tu voz.",
                        )
                    // A missing purpose defaults to "long". Any value outside the three accepted
                    // purposes is rejected.
                    val purpose = call.argument<String>("purpose") ?: "long"
                    if (purpose !in setOf("long", "short-si", "cam-short-si")) {
                        throw IllegalStateException("Check failed.")
                    }
                    val camPurpose = purpose == "cam-short-si"
                    // Both "short-si" and "cam-short-si" count as short. Only short purposes load
                    // the long profile, whose revision becomes the parent for the new enrollment.
                    val short = purpose != "long"
                    val base = if (short) store.load(selectedAccount) else null
                    // A short purpose needs its feature switch, an allowed backend and an existing
                    // long profile. Cam purposes check registrationAvailable and
                    // camBackendAllowed, while plain short purposes require the backend to equal
                    // QA_URL exactly. For example, "short-si" on any other backend fails here even
                    // when a long profile exists.
                    if (short &&
                        !(
                            (
                                if (camPurpose) {
                                    OrkiCamShortReplyProfile.registrationAvailable
                                } else {
                                    OrkiShortReplyProfile.enabled
                                }
                                ) &&
                                (
                                    if (camPurpose) {
                                        OrkiPrivateVoiceCapabilities.camBackendAllowed(backend)
                                    } else {
                                        backend == OrkiPrivateVoiceCapabilities.QA_URL
                                    }
                                    ) &&
                                base != null
                            )
                    ) {
                        throw IllegalStateException(
                            "Registrá tu perfil principal antes de tu Sí natural.",
                        )
                    }
                    val parentRevision = base?.revision
                    // Only the revision of the loaded profile is needed, so its embedding is
                    // zeroed right away.
                    base?.embedding?.fill(0f)
                    if (OrkiVoiceService.hasMicrophone) {
                        throw IllegalStateException(
                            "Esperá a que Orki libere el micrófono.",
                        )
                    }
                    val keyguard = activity.getSystemService(Context.KEYGUARD_SERVICE)
                        as KeyguardManager
                    // Enrollment is refused on devices without a PIN, pattern or password. In that
                    // case there would be no credential to confirm.
                    if (!keyguard.isDeviceSecure) {
                        throw IllegalStateException(
                            "Configurá un PIN, patrón o contraseña de Android para proteger el perfil vocal.",
                        )
                    }
                    // Clears any earlier grant, stored vectors and enrollment flags before the new
                    // request is staged. pending is known to be null here, so cancel has no result
                    // to fail.
                    cancel()
                    pendingShort = short
                    pendingCam = camPurpose
                    shortParentRevision = parentRevision
                    // The backend and token are written to the preferences before the prompt.
                    // activityResult recomputes the account from these preferences and compares it
                    // with pendingAccount, so a session change during the prompt is rejected.
                    prefs.baseUrl = backend
                    prefs.token = token
                    pendingAccount = selectedAccount
                    pending = result
                    // The title depends on the purpose. A null intent means no credential prompt
                    // can be shown, and pending is cleared so the next Begin call is not blocked.
                    val intent = keyguard.createConfirmDeviceCredentialIntent(
                        if (camPurpose) {
                            "Registrar mi Sí natural"
                        } else if (short) {
                            "Registrar mi Sí"
                        } else {
                            "Registrar mi voz"
                        },
                        "Validá el bloqueo de Android para administrar el perfil vocal de esta cuenta.",
                    ) ?: run {
                        pending = null
                        throw IllegalStateException(
                            "No se pudo validar el bloqueo de Android.",
                        )
                    }
                    // If the activity cannot be launched, the staged result and account are
                    // dropped before rethrowing. The outer catch then answers the call.
                    try {
                        activity.startActivityForResult(intent, credentialRequestCode)
                    } catch (error: Exception) {
                        pending = null
                        pendingAccount = null
                        throw error
                    }
                    // The result is deliberately left unanswered here; activityResult answers it
                    // once the credential screen returns.
                    return true
                }

                "voiceProfileCapture", "voiceProfileCheck" -> {
                    // During a cam enrollment, captures go to captureCam. "voiceProfileCheck"
                    // always takes the long diagnostic path below.
                    if (camEnrollment && call.method == "voiceProfileCapture") {
                        captureCam(call, result)
                        return true
                    }
                    // In diagnostic mode the capture is compared with the saved long profile and
                    // needs no grant. Otherwise it is an enrollment sample and needs a valid
                    // grant.
                    val diagnostic = call.method == "voiceProfileCheck"
                    val prefs = OrkiVoicePrefs(activity)
                    val profile = if (diagnostic) {
                        store.load(OrkiVoiceProfile.account(prefs.baseUrl, prefs.token))
                    } else null
                    if (diagnostic) {
                        profile ?: throw IllegalStateException(
                            "Registrá tu voz primero.",
                        )
                    } else {
                        validate(call)
                    }
                    // A second capture request while one is still running is rejected instead of
                    // queued.
                    if (!busy.compareAndSet(false, true)) {
                        throw IllegalStateException("La captura anterior todavía está terminando.")
                    }
                    // Clears a flag left by an earlier cancel, so this capture is not aborted at
                    // once.
                    cancelled.set(false)
                    // A snapshot of the grant. The completion block compares it with the grant at
                    // that time, so a capture that finishes after a new authorization is
                    // discarded.
                    val ticket = grant
                    val shortCapture = !diagnostic && shortEnrollment
                    // These durations match the buffer sizes in record at 16 samples per
                    // millisecond: 4000 ms is 64,000 samples and 12,000 ms is 192,000 samples.
                    val durationMs = if (shortCapture) 4000 else 12_000
                    // The caller's capture id is kept only if it is 1 to 80 letters, digits or
                    // hyphens; otherwise a random UUID is used. For example, "abc_1" contains an
                    // underscore and is replaced.
                    val captureId = call.argument<String>("captureId")
                        ?.takeIf { it.matches(Regex("[A-Za-z0-9-]{1,80}")) }
                        ?: UUID.randomUUID().toString()
                    Thread(
                        {
                            try {
                                progress(
                                    captureId,
                                    "preparing",
                                    durationMs = durationMs,
                                )
                                val trace = OrkiTurnTrace("profile-local", captureId)
                                val started = SystemClock.elapsedRealtime()
                                // Blocks until the buffer is full. It throws if the capture is
                                // cancelled, the window loses focus, the microphone fails or, for
                                // long audio, there is too little loud speech.
                                val audio = record(
                                    trace,
                                    shortAudio = shortCapture,
                                ) { elapsed, level ->
                                    progress(
                                        captureId,
                                        "recording",
                                        elapsed,
                                        level,
                                        durationMs,
                                    )
                                }
                                val captureMs = SystemClock.elapsedRealtime() - started
                                progress(
                                    captureId,
                                    "verifying",
                                    durationMs = durationMs,
                                )
                                // The model is cold when this capture has to construct the
                                // encoder. That load time is reported separately as modelLoadMs.
                                val coldModel = encoder == null
                                var modelLoadMs = 0L
                                var analysisMs = 0L
                                var minimum: Double? = null
                                var decision: OrkiSpeakerPolicy.Decision? = null
                                var quality: OrkiSpeakerPolicy.QualityMetrics? = null
                                // The audio buffer is zeroed in the finally block whether
                                // embedding succeeds or throws. Only the embedding outlives this
                                // block.
                                val vector = try {
                                    val loadStarted = SystemClock.elapsedRealtime()
                                    val worker = encoder
                                        ?: OrkiSpeakerEncoder(activity).also { encoder = it }
                                    modelLoadMs = SystemClock.elapsedRealtime() - loadStarted
                                    val analysisStarted = SystemClock.elapsedRealtime()
                                    // Short captures are embedded only over the region chosen by
                                    // OrkiShortReplyPolicy.quality. The copied region is zeroed
                                    // right after the embedding call.
                                    val embedding = if (shortCapture) {
                                        val selection = OrkiShortReplyPolicy.quality(audio, true)
                                        val selected = audio.copyOfRange(selection.start, selection.end)
                                        try {
                                            worker.embedShortReply(selected)
                                        } finally {
                                            selected.fill(0)
                                        }
                                    } else {
                                        worker.embed(audio)
                                    }
                                    try {
                                        // The diagnostic mode computes one cosine over the whole
                                        // clip and then runs the verifier. The verifier's window
                                        // callback lowers minimum to the smallest window cosine it
                                        // reports.
                                        if (diagnostic) {
                                            val cosine = OrkiSpeakerPolicy.cosine(profile!!.embedding, embedding)
                                            minimum = cosine
                                            decision = OrkiSpeakerVerifier.verify(
                                                profile.embedding,
                                                audio,
                                                listOf(OrkiSpeakerPolicy.Span(0, audio.size / 16)),
                                                worker::embed,
                                            ) { window ->
                                                if (!window.quality.accepted) {
                                                    // The last window that failed quality is remembered
                                                    // so the error message can name the quality problem.
                                                    quality = window.quality
                                                }
                                                window.cosine?.let { minimum = minOf(minimum!!, it) }
                                                window.trace(trace)
                                            }
                                            trace.event(
                                                "speaker.local_checked",
                                                "pcmSamples" to audio.size,
                                                "globalCosine" to cosine,
                                                "minimumCosine" to minimum!!,
                                                "accepted" to (decision!!.accepted && cosine >= OrkiSpeakerPolicy.ACCEPT_COSINE),
                                                "reason" to (decision.failure?.ordinal ?: -1),
                                            )
                                        }
                                        analysisMs = SystemClock.elapsedRealtime() - analysisStarted
                                    } catch (error: Exception) {
                                        // When the diagnostic analysis fails, the embedding is
                                        // never returned, so it is zeroed before rethrowing.
                                        embedding.fill(0f)
                                        throw error
                                    }
                                    embedding
                                } finally {
                                    audio.fill(0)
                                }
                                val timing = mapOf(
                                    "captureMs" to captureMs,
                                    "modelLoadMs" to modelLoadMs,
                                    "analysisMs" to analysisMs,
                                    "coldModel" to coldModel,
                                )
                                // Every state check and mutation after the capture happens on the
                                // UI thread, where handle and cancel also run.
                                activity.runOnUiThread {
                                    try {
                                        // A cancel that arrived during recording or analysis
                                        // discards the finished result.
                                        if (cancelled.get()) {
                                            throw IllegalStateException("Check failed.")
                                        }
                                        if (diagnostic) {
                                            val currentPrefs = OrkiVoicePrefs(activity)
                                            val current = store.load(
                                                OrkiVoiceProfile.account(currentPrefs.baseUrl, currentPrefs.token),
                                            )
                                            // The check result is delivered only if the current
                                            // session still resolves to a profile with the same
                                            // revision as the one compared.
                                            if (current?.revision != profile!!.revision) {
                                                throw IllegalStateException(
                                                    "El perfil o la sesión cambió durante la prueba.",
                                                )
                                            }
                                            val checked = checkNotNull(decision)
                                            // DIFFERENT_VOICE is not reported as an error; the
                                            // call succeeds with accepted false. Any other failure
                                            // becomes an error whose text comes from the policy.
                                            val failure = checked.failure
                                                ?.takeIf { it != OrkiSpeakerPolicy.Failure.DIFFERENT_VOICE }
                                            if (failure != null) {
                                                val metrics = quality
                                                throw IllegalStateException(
                                                    if (failure == OrkiSpeakerPolicy.Failure.QUALITY && metrics != null) {
                                                        OrkiSpeakerPolicy.qualityMessage(metrics)
                                                    } else {
                                                        OrkiSpeakerPolicy.message(failure)
                                                    },
                                                )
                                            }
                                            // The reported cosine is the lowest value seen, so a
                                            // single weak window lowers the reported score.
                                            val lowest = checkNotNull(minimum)
                                            result.success(
                                                mapOf(
                                                    "accepted" to (checked.accepted && lowest >= OrkiSpeakerPolicy.ACCEPT_COSINE),
                                                    "cosine" to lowest,
                                                    "timing" to timing,
                                                ),
                                            )
                                        } else {
                                            // The grant, the session and the enrollment mode are
                                            // all rechecked here, because they may have changed
                                            // while the thread recorded for up to 12 seconds.
                                            if (ticket != grant) {
                                                throw IllegalStateException("Check failed.")
                                            }
                                            validate(call)
                                            if (shortCapture != shortEnrollment) {
                                                throw IllegalStateException("Check failed.")
                                            }
                                            // A short sample is accepted only while the long
                                            // profile still has the revision the enrollment was
                                            // authorized against. The embedding of the loaded
                                            // profile is zeroed either way.
                                            if (shortCapture) {
                                                val parent = store.load(account)
                                                try {
                                                    if (parent?.revision != shortParentRevision) {
                                                        throw IllegalStateException("El perfil principal cambió.")
                                                    }
                                                } finally {
                                                    parent?.embedding?.fill(0f)
                                                }
                                            }
                                            // A fourth sample is refused; save expects exactly
                                            // three.
                                            if (vectors.size >= 3) {
                                                throw IllegalStateException("Check failed.")
                                            }
                                            // A new sample must reach the threshold against every
                                            // stored sample: 0.35 for short replies, ENROLL_COSINE
                                            // otherwise. The first sample always passes because
                                            // the list is empty.
                                            if (vectors.any {
                                                    OrkiSpeakerPolicy.cosine(it, vector) <
                                                        (if (shortCapture) 0.35 else OrkiSpeakerPolicy.ENROLL_COSINE)
                                                }
                                            ) {
                                                throw IllegalStateException(
                                                    if (shortCapture) {
                                                        "Las respuestas varían demasiado. Repetí sólo Sí con el teléfono apoyado y sin otras voces."
                                                    } else {
                                                        "Las muestras no coinciden con una sola voz. Repetí esta frase sin otras voces cerca."
                                                    },
                                                )
                                            }
                                            // A copy is stored because vector is zeroed in the
                                            // finally block below.
                                            vectors.add(vector.copyOf())
                                            result.success(
                                                mapOf(
                                                    "samples" to vectors.size,
                                                    "timing" to timing,
                                                ),
                                            )
                                        }
                                        Log.i(
                                            "OrkiVoiceProfile",
                                            "capture=$captureId completed captureMs=$captureMs " +
                                                "modelLoadMs=$modelLoadMs analysisMs=$analysisMs " +
                                                "cold=$coldModel diagnostic=$diagnostic",
                                        )
                                    } catch (error: Exception) {
                                        reportError(result, error)
                                    } finally {
                                        vector.fill(0f)
                                        busy.set(false)
                                        // cancel skips closing the encoders while busy, so the
                                        // capture that finishes after a cancel closes them here.
                                        if (cancelled.get()) closeEncoders()
                                    }
                                }
                            } catch (error: Exception) {
                                // This path covers failures before the completion block:
                                // recording, embedding or analysis. It clears busy on the UI
                                // thread, like the success path.
                                activity.runOnUiThread {
                                    busy.set(false)
                                    if (cancelled.get()) closeEncoders()
                                    Log.i(
                                        "OrkiVoiceProfile",
                                        "capture=$captureId rejected kind=${error.javaClass.simpleName}" +
                                            if (error is AudioTooShort) " clearAudioMs=${error.clearMs}" else "",
                                    )
                                    reportError(result, error)
                                }
                            }
                        },
                        "orki-voice-enrollment",
                    ).start()
                    return true
                }

                "voiceProfileCamReplyCheck" -> {
                    // Cam replies are compared against the saved cam profile; no grant is needed.
                    checkCam(call, result)
                    return true
                }

                "voiceProfileResearchStatus" -> {
                    // researchStatus and researchCheck always throw, so both research methods end
                    // as errors through the outer catch.
                    result.success(researchStatus())
                    return true
                }

                "voiceProfileResearchCheck" -> {
                    researchCheck(call, result)
                    return true
                }

                "voiceProfileShortCheck", "voiceProfileShortReplyCheck" -> {
                    // Both short-check methods are always refused.
                    throw IllegalStateException("Check failed.")
                }

                "voiceProfileSave" -> {
                    // Cam enrollments save through their registration object instead of averaging
                    // vectors.
                    if (camEnrollment) {
                        saveCam(call, result)
                        return true
                    }
                    validate(call)
                    // Saving needs a valid grant, no capture in progress and exactly three
                    // accepted vectors.
                    if (busy.get() || vectors.size != 3) {
                        throw IllegalStateException("Registrá las tres frases primero.")
                    }
                    // Each of the 256 positions is the mean over the stored vectors, reading
                    // indices 0 to 255 of each. For example, values 0.2, 0.4 and 0.6 at one index
                    // give 0.4.
                    val saved = FloatArray(256) { index ->
                        vectors.sumOf { it[index].toDouble() }.toFloat() / vectors.size
                    }
                    try {
                        // A short profile is saved against the revision of the current long
                        // profile. If that revision differs from the one the enrollment was
                        // authorized against, the save is refused.
                        if (shortEnrollment) {
                            val profile = store.load(account)
                                ?: throw IllegalStateException(
                                    "El perfil principal cambió.",
                                )
                            try {
                                if (profile.revision != shortParentRevision) {
                                    throw IllegalStateException("Check failed.")
                                }
                                shortStore.save(account!!, profile.revision, saved)
                            } finally {
                                profile.embedding.fill(0f)
                            }
                        } else {
                            // Saving a new long profile also deletes the short and cam profiles,
                            // since both are tied to a parent revision.
                            store.save(account!!, saved)
                            shortStore.delete()
                            camStore.delete()
                        }
                    } finally {
                        // The averaged array is zeroed after the save call returns, on both the
                        // success and the failure paths.
                        saved.fill(0f)
                    }
                    OrkiScreenHandoff.clear()
                    // A successful save ends the enrollment: the grant, the vectors and the flags
                    // are reset.
                    cancel()
                    result.success(true)
                    return true
                }

                "voiceProfileDelete" -> {
                    // Deletion needs a valid grant. It is refused during a capture or during a
                    // short or cam enrollment, and it stops the voice service before removing all
                    // three profiles.
                    validate(call)
                    if (busy.get() || shortEnrollment || camEnrollment) throw IllegalStateException("Check failed.")
                    OrkiVoiceService.stop(activity)
                    OrkiScreenHandoff.clear()
                    store.delete()
                    shortStore.delete()
                    camStore.delete()
                    cancel()
                    result.success(true)
                    return true
                }

                "voiceProfileCancel" -> {
                    cancel()
                    result.success(null)
                    return true
                }

                else -> {
                    // Reached only for names that start with "voiceProfile" but match no branch.
                    result.notImplemented()
                    return true
                }
            }
        } catch (error: Exception) {
            reportError(result, error)
            return true
        }
    }

    /**
     * Other request codes return false so another handler can take them; a matching code is
     * consumed even when nothing is pending.
     */
    fun activityResult(requestCode: Int, resultCode: Int): Boolean {
        if (requestCode != credentialRequestCode) return false
        val result = pending ?: return true
        // pending is cleared before any cancel call below, so cancel cannot also fail this result
        // and the result is answered only once.
        pending = null
        val short = pendingShort
        val cam = pendingCam
        val prefs = OrkiVoicePrefs(activity)
        val selectedAccount = OrkiVoiceProfile.account(prefs.baseUrl, prefs.token)
        val pendingAccount = pendingAccount
        // Authorization needs a confirmed credential and an account that is unchanged since Begin;
        // otherwise the enrollment is cancelled.
        if (
            resultCode == Activity.RESULT_OK &&
            pendingAccount != null &&
            selectedAccount == pendingAccount
        ) {
            // A short or cam enrollment fails if the long profile changed while the credential
            // screen was open. The loaded embedding is zeroed either way.
            if (short) {
                val profile = store.load(selectedAccount)
                val current = try {
                    profile?.revision == shortParentRevision
                } finally {
                    profile?.embedding?.fill(0f)
                }
                if (!current) {
                    cancel()
                    result.error("voice_profile", "El perfil principal cambió durante la autorización.", null)
                    return true
                }
            }
            // shortEnrollment is set only for "short-si"; cam enrollments use camEnrollment
            // instead, so the capture and save paths stay separate.
            shortEnrollment = short && !cam
            camEnrollment = cam
            account = selectedAccount
            grant = UUID.randomUUID().toString()
            val clock = SystemClock.elapsedRealtime()
            // The grant expires five minutes after authorization: 5 * 60_000 = 300,000 ms on the
            // elapsedRealtime clock.
            expires = clock + 5 * 60_000
            // A cam registration is created only after the scope still matches the authorized
            // account and parent revision. Any failure cancels the enrollment and answers the
            // Begin call with an error.
            if (cam) {
                try {
                    val scope = camScope()
                    if (scope.account != account || scope.parentRevision != shortParentRevision) {
                        throw IllegalStateException("Check failed.")
                    }
                    val ticket = checkNotNull(grant)
                    camRegistration = OrkiCamShortReplyPolicy.Registration.afterAndroidCredential(
                        scope,
                        ticket,
                        clock,
                        expires,
                        resultCode == Activity.RESULT_OK,
                    )
                } catch (error: Exception) {
                    cancel()
                    reportError(result, error)
                    return true
                }
            }
            // The Begin call's result resolves to the grant string. Later calls must pass that
            // string as the "grant" argument.
            result.success(grant)
        } else {
            cancel()
            result.error(
                "voice_profile",
                "No se autorizó el cambio del perfil vocal.",
                null,
            )
        }
        // Cleared on every path that gets this far, so a late credential result cannot match a
        // stale account.
        this.pendingAccount = null
        return true
    }

    /**
     * Posts to the UI thread so onProgress is always invoked there. Updates that arrive after a
     * cancel are dropped.
     */
    private fun progress(
        id: String,
        stage: String,
        elapsedMs: Int = 0,
        level: Double = 0.0,
        durationMs: Int = 12_000,
    ) {
        activity.runOnUiThread {
            if (cancelled.get()) return@runOnUiThread
            onProgress?.invoke(
                mapOf(
                    "id" to id,
                    "stage" to stage,
                    "durationMs" to durationMs,
                    "elapsedMs" to elapsedMs,
                    "level" to level,
                ),
            )
        }
    }

    /**
     * Fails when there is no grant, the caller's grant differs, the deadline has passed, or the
     * stored session now resolves to another account. For cam enrollments the whole enrollment is
     * also cancelled. GrantExpired is reported with the "voice_profile_authorization" code.
     */
    private fun validate(call: MethodCall) {
        val prefs = OrkiVoicePrefs(activity)
        if (
            grant == null ||
            call.argument<String>("grant") != grant ||
            SystemClock.elapsedRealtime() >= expires ||
            account != OrkiVoiceProfile.account(prefs.baseUrl, prefs.token)
        ) {
            if (camEnrollment) cancel()
            throw GrantExpired()
        }
    }

    /**
     * Records 16 kHz mono 16-bit PCM into a fixed buffer until it is full. Long audio is trimmed
     * to the loud region; short audio is returned whole.
     */
    private fun record(
        trace: OrkiTurnTrace,
        shortAudio: Boolean = false,
        camDspOff: Boolean = false,
        onAudio: (Int, Double) -> Unit,
    ): ShortArray {
        // Refused while the voice service holds the microphone, and during phone or communication
        // calls.
        if (OrkiVoiceService.hasMicrophone) {
            throw IllegalStateException(
                "Orki todavía está usando el micrófono.",
            )
        }
        val manager = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        if (
            manager.mode == AudioManager.MODE_IN_CALL ||
            manager.mode == AudioManager.MODE_IN_COMMUNICATION
        ) {
            throw IllegalStateException("Terminá la llamada antes de registrar tu voz.")
        }
        // The buffer given to AudioRecord is at least 16,000 bytes, which is 8,000 samples or half
        // a second at this rate.
        val minimum = AudioRecord.getMinBufferSize(
            16_000,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
        )
        val recorder = AudioRecord(
            MediaRecorder.AudioSource.VOICE_RECOGNITION,
            16_000,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            maxOf(
                minimum,
                16_000,
            ),
        )
        // 64,000 samples is 4 s and 192,000 samples is 12 s. The loop below only ends successfully
        // when the buffer is completely filled.
        val capacity = if (shortAudio) 64_000 else 192_000
        val audio = ShortArray(capacity)
        val captureId = UUID.randomUUID().toString()
        var preprocessing: OrkiAudioPreprocessing? = null
        try {
            // The cam DSP-off mode is only allowed for short audio, and only that mode passes the
            // capture id to the preprocessing.
            if (camDspOff && !shortAudio) throw IllegalStateException("Check failed.")
            preprocessing = OrkiAudioPreprocessing(
                recorder.audioSessionId,
                captureId.takeIf { camDspOff },
            )
            preprocessing.trace(trace)
            // The recorder state is checked after the preprocessing is built. That way the catch
            // block also closes the preprocessing when the microphone is unavailable.
            if (recorder.state != AudioRecord.STATE_INITIALIZED) {
                throw IllegalStateException("Micrófono no disponible.")
            }
            recorder.startRecording()
            onAudio(0, 0.0)
            // The deadline leaves time beyond the buffer length: 14 s for 12 s of long audio, and
            // 6 s for the 4 s cam capture.
            val deadline = SystemClock.elapsedRealtime() +
                if (camDspOff) 6_000L else 14_000L
            var offset = 0
            var lastReportedMs = 0
            // Recording stops early on cancel, on timeout or when the activity loses window focus.
            // The check after the loop then turns any of these into an error.
            while (
                offset < capacity &&
                SystemClock.elapsedRealtime() < deadline &&
                !cancelled.get() &&
                activity.hasWindowFocus()
            ) {
                // In cam mode the reads are non-blocking, and a read of zero samples waits 10 ms
                // and retries. Otherwise a read of zero or less is treated as an interruption.
                val count = if (camDspOff) {
                    recorder.read(
                        audio,
                        offset,
                        minOf(1280, capacity - offset),
                        AudioRecord.READ_NON_BLOCKING,
                    )
                } else {
                    recorder.read(audio, offset, minOf(1280, capacity - offset))
                }
                if (camDspOff && count == 0) {
                    Thread.sleep(10)
                    continue
                }
                if (count <= 0) {
                    throw IllegalStateException("El micrófono interrumpió la captura.")
                }
                val nextOffset = offset + count
                // The RMS is taken over the chunk just read and scaled into a 0 to 1 level for the
                // progress callback.
                val rms = Math.sqrt(
                    (offset until nextOffset).sumOf { index ->
                        val value = audio[index].toDouble()
                        value * value
                    } / count,
                )
                // 16 samples per millisecond at 16 kHz.
                val capturedMs = nextOffset / 16
                // Progress is reported when at least 240 ms of audio have accumulated since the
                // last report, and once more when the buffer is full.
                if (
                    capturedMs - lastReportedMs >= 240 ||
                    nextOffset == capacity
                ) {
                    lastReportedMs = capturedMs
                    onAudio(capturedMs, (rms / 1500.0).coerceIn(0.0, 1.0))
                }
                offset = nextOffset
            }
            // A partly filled buffer, or a cancel that arrived just as the buffer filled, is
            // reported as a cancelled enrollment.
            if (offset != capacity || cancelled.get()) {
                throw IllegalStateException(
                    "La inscripción se canceló; mantené la app visible.",
                )
            }
            if (camDspOff) preprocessing.verifyCamCapture(captureId)
            // Short audio is returned untrimmed. The working buffer is zeroed and the recorder
            // released before returning.
            if (shortAudio) {
                val result = audio.copyOf()
                audio.fill(0)
                preprocessing.close()
                try {
                    recorder.stop()
                } catch (_: Exception) {
                }
                recorder.release()
                return result
            }
            // Splits the buffer into 320-sample (20 ms) windows and keeps those whose mean squared
            // sample is above 90,000, which is an RMS above 300.
            val speechWindows = (0 until capacity / 320).filter { window ->
                val energy = (0 until 320).sumOf { offset ->
                    val sample = audio[window * 320 + offset].toDouble()
                    sample * sample
                } / 320.0
                energy > 90_000.0
            }
            // Needs 150 loud windows, which is 3,000 ms. For example, 120 windows throws
            // AudioTooShort(2400).
            if (speechWindows.size < 150) {
                throw AudioTooShort(speechWindows.size * 20)
            }
            // Trims from the first to the last loud window with 800 samples (50 ms) of padding on
            // each side, clamped to the buffer. For example, windows 10 and 400 give start 2,400
            // and end 129,120.
            val start = maxOf(0, speechWindows.first() * 320 - 800)
            val end = minOf(capacity, (speechWindows.last() + 1) * 320 + 800)
            val result = audio.copyOfRange(start, end)
            audio.fill(0)
            preprocessing.close()
            try {
                recorder.stop()
            } catch (_: Exception) {
            }
            recorder.release()
            return result
        } catch (error: Throwable) {
            audio.fill(0)
            preprocessing?.close()
            try {
                recorder.stop()
            } catch (_: Exception) {
            }
            recorder.release()
            throw error
        }
    }

    private fun closeEncoders() {
        encoder?.close()
        encoder = null
        researchEncoder?.close()
        researchEncoder = null
        camEncoder?.close()
        camEncoder = null
    }

    /**
     * Resets every enrollment field and fails a pending Begin result. It sets cancelled so that
     * running captures and progress updates stop. busy is left alone, and the encoders stay open
     * while a capture is running; that capture closes them when it finishes.
     */
    fun cancel() {
        shortReferences.clear()
        researchReferences.clear()
        pending?.error("voice_profile", "La inscripción se canceló.", null)
        pending = null
        pendingAccount = null
        pendingShort = false
        shortEnrollment = false
        shortParentRevision = null
        pendingCam = false
        camEnrollment = false
        camRegistration?.close()
        camRegistration = null
        cancelled.set(true)
        grant = null
        account = null
        expires = 0
        vectors.forEach { it.fill(0f) }
        vectors.clear()
        if (!busy.get()) closeEncoders()
    }

    /**
     * Clears the progress callback and reports a closed enrollment to any pending Begin call
     * before the reset. Because pending is nulled first, cancel does not report it again.
     */
    fun close() {
        onProgress = null
        pending?.error("voice_profile", "La inscripción se cerró.", null)
        pending = null
        cancel()
    }

    /**
     * Maps GrantExpired and AudioTooShort to their own error codes. Only AudioTooShort attaches
     * details: the amount of loud audio in milliseconds.
     */
    private fun reportError(
        result: MethodChannel.Result,
        error: Exception,
    ) {
        result.error(
            when (error) {
                is GrantExpired -> "voice_profile_authorization"
                is AudioTooShort -> "voice_profile_audio_short"
                else -> "voice_profile"
            },
            error.message ?: "No pude verificar la muestra. Volvé a intentarlo.",
            if (error is AudioTooShort) {
                mapOf("clearAudioMs" to error.clearMs)
            } else {
                null
            },
        )
    }

    // Research measurements are not available.
    private fun researchStatus(): Map<String, Any> {
        throw IllegalStateException("Check failed.")
    }

    private fun researchCheck(call: MethodCall, result: MethodChannel.Result) {
        throw IllegalStateException("Check failed.")
    }

    /**
     * Raised by validate, and by camScope during a cam enrollment. reportError turns it into the
     * authorization error code.
     */
    private class GrantExpired :
        IllegalStateException(
            "La autorización venció. Validá de nuevo el bloqueo de Android para continuar.",
        )

    /**
     * clearMs is the loud audio found, in milliseconds, at 20 ms per loud window.
     */
    private class AudioTooShort(val clearMs: Int) :
        IllegalStateException(
            "Faltó audio con volumen suficiente. Acercá el teléfono y leé toda la frase con calma.",
        )

    private class ResearchAudioRetry(
        message: String,
        val diagnostics: Map<String, Any>,
    ) : IllegalArgumentException(message)

    companion object {
        /**
         * Methods gated by qaAccountingAllowed at the start of handle.
         */
        private val QA_METHODS = setOf(
            "voiceProfileResearchCheck",
            "voiceProfileResearchStatus",
            "voiceProfileShortCheck",
            "voiceProfileShortReplyCheck",
        )
    }

    /**
     * Builds the cam scope from the long profile of the current session and checks that it is
     * valid. During a cam enrollment it also requires the scope to match the authorized account
     * and parent revision, and any failure cancels the enrollment and surfaces as GrantExpired.
     */
    private fun camScope(): OrkiCamShortReplyPolicy.Scope {
        return try {
            val prefs = OrkiVoicePrefs(activity)
            if (
                !OrkiCamShortReplyProfile.registrationAvailable ||
                !OrkiPrivateVoiceCapabilities.camBackendAllowed(prefs.baseUrl)
            ) {
                throw IllegalStateException("Check failed.")
            }
            val profile = store.load(
                OrkiVoiceProfile.account(prefs.baseUrl, prefs.token),
            ) ?: throw IllegalStateException("Registrá tu voz primero.")
            try {
                val scope = OrkiCamShortReplyPolicy.Scope(
                    account = profile.account,
                    parentRevision = profile.revision,
                )
                if (!scope.valid()) throw IllegalStateException("Check failed.")
                if (
                    camEnrollment &&
                    (scope.account != account || scope.parentRevision != shortParentRevision)
                ) {
                    throw IllegalStateException("Check failed.")
                }
                scope
            } finally {
                // The long profile is loaded only for its account and revision, so its embedding
                // is zeroed before returning.
                profile.embedding.fill(0f)
            }
        } catch (error: Exception) {
            if (camEnrollment) {
                cancel()
                throw GrantExpired()
            }
            throw error
        }
    }

    /**
     * Any failure, including a missing long profile or a disallowed backend, reads as "not
     * enrolled". A loaded cam profile is closed at once through use.
     */
    private fun hasCamProfile(): Boolean = try {
        camStore.load(camScope())?.use { true } ?: false
    } catch (_: Exception) {
        false
    }

    /**
     * A short profile counts only if one is stored for the current account and the current
     * long-profile revision. Both loaded embeddings are zeroed.
     */
    private fun hasShortProfile(): Boolean {
        val prefs = OrkiVoicePrefs(activity)
        val profile = store.load(
            OrkiVoiceProfile.account(prefs.baseUrl, prefs.token),
        ) ?: return false
        try {
            val shortProfile = shortStore.load(profile.account, profile.revision)
                ?: return false
            shortProfile.embedding.fill(0f)
            return true
        } finally {
            profile.embedding.fill(0f)
        }
    }

    /**
     * Records one cam "Sí" sample. It needs a valid grant, an active cam enrollment with its
     * registration, and a scope that still matches the authorization.
     */
    private fun captureCam(call: MethodCall, result: MethodChannel.Result) {
        validate(call)
        if (!camEnrollment || shortEnrollment || !OrkiCamShortReplyProfile.registrationAvailable) {
            throw IllegalStateException("Check failed.")
        }
        val registration = checkNotNull(camRegistration)
        val currentScope = camScope()
        val ticket = checkNotNull(grant)
        if (currentScope.account != account || currentScope.parentRevision != shortParentRevision) {
            throw IllegalStateException("Check failed.")
        }
        if (!busy.compareAndSet(false, true)) {
            throw IllegalStateException("La captura anterior todavía está terminando.")
        }
        cancelled.set(false)
        val captureId = call.argument<String>("captureId")
            ?.takeIf { it.matches(Regex("[A-Za-z0-9-]{1,80}")) }
            ?: UUID.randomUUID().toString()
        Thread({
            // Tracks the prepared sample so that a failure after prepare returns still closes it.
            var prepared: OrkiCamShortReplyPolicy.Registration.Prepared? = null
            try {
                val trace = OrkiTurnTrace("cam-enrollment-local", captureId)
                progress(captureId, "preparing", durationMs = 4000)
                val startElapsed = SystemClock.elapsedRealtime()
                val audio = record(
                    trace,
                    shortAudio = true,
                    camDspOff = true,
                ) { elapsed, level ->
                    progress(captureId, "recording", elapsed, level, 4000)
                }
                val recordElapsed = SystemClock.elapsedRealtime()
                // The signal diagnostics are best effort; any Throwable thrown while tracing them
                // is ignored.
                try {
                    trace.event(
                        "speaker.cam_signal_enrollment",
                        *OrkiCamSignalDiagnostics.inspect(audio).fields(),
                    )
                } catch (_: Throwable) {
                }
                progress(captureId, "verifying", durationMs = 4000)
                val ready = try {
                    val worker = camEncoder ?: OrkiCamShortReplyEncoder(activity).also {
                        camEncoder = it
                    }
                    // The registration receives the scope, the grant, the capture timing and the
                    // audio, and embeds through the cam encoder. The audio is zeroed afterwards
                    // whatever the outcome.
                    registration.prepare(
                        currentScope,
                        ticket,
                        captureId,
                        startElapsed,
                        recordElapsed,
                        audio,
                        worker::embedSelected,
                    )
                } finally {
                    audio.fill(0)
                }
                prepared = ready
                activity.runOnUiThread {
                    try {
                        // The sample is rejected if the enrollment was cancelled or replaced while
                        // recording, and the registration identity must still be the active one.
                        // The grant and scope are then checked again before the sample is
                        // accepted.
                        if (cancelled.get() || !camEnrollment || registration !== camRegistration) {
                            throw IllegalStateException("Check failed.")
                        }
                        validate(call)
                        if (ticket != grant) throw IllegalStateException("Check failed.")
                        val samples = registration.accept(
                            ready,
                            camScope(),
                            ticket,
                            SystemClock.elapsedRealtime(),
                        )
                        trace.event(
                            "speaker.cam_short_enrollment",
                            "samples" to samples,
                            "executionEnabled" to false,
                        )
                        result.success(
                            mapOf(
                                "samples" to samples,
                                "camShortRegistration" to true,
                            ),
                        )
                    } catch (error: Exception) {
                        reportError(result, error)
                    } finally {
                        // The prepared sample is closed whether accept succeeded or threw.
                        ready.close()
                        busy.set(false)
                        if (cancelled.get()) closeEncoders()
                    }
                }
            } catch (failure: Exception) {
                prepared?.close()
                activity.runOnUiThread {
                    try {
                        // A retryable audio problem is reported with its own error code and the
                        // current sample count, but only if the enrollment, grant and scope are
                        // unchanged. Every other failure uses the generic mapping.
                        if (failure is OrkiCamShortReplyPolicy.AudioRetry && !cancelled.get() && registration === camRegistration) {
                            validate(call)
                            if (camScope() != currentScope) throw IllegalStateException("Check failed.")
                            result.error(
                                "voice_profile_cam_retry",
                                failure.message,
                                mapOf(
                                    "samples" to registration.sampleCount(),
                                    "camShortRegistration" to true,
                                ),
                            )
                        } else {
                            reportError(result, failure)
                        }
                    } catch (error: Exception) {
                        reportError(result, error)
                    } finally {
                        busy.set(false)
                        if (cancelled.get()) closeEncoders()
                    }
                }
            }
        }, "orki-cam-short-enrollment").start()
    }

    /**
     * Any failure here cancels the cam enrollment and reports an authorization error. The user
     * then has to confirm the credential again and record three new samples.
     */
    private fun saveCam(call: MethodCall, result: MethodChannel.Result) {
        try {
            validate(call)
            if (busy.get() || !camEnrollment || shortEnrollment) {
                throw IllegalStateException("Check failed.")
            }
            val scope = camScope()
            if (scope.account != account || scope.parentRevision != shortParentRevision) {
                throw IllegalStateException("Check failed.")
            }
            val registration = checkNotNull(camRegistration)
            val ticket = checkNotNull(grant)
            // The finished registration is closed through use after camStore saves it against a
            // freshly computed scope.
            registration.finish(
                scope,
                ticket,
                SystemClock.elapsedRealtime(),
            ).use { finished ->
                camStore.save(
                    finished,
                    camScope(),
                    SystemClock.elapsedRealtime(),
                )
            }
        } catch (_: Exception) {
            cancel()
            result.error(
                "voice_profile_authorization",
                "No pude guardar el perfil breve. Validá de nuevo el bloqueo de Android y registrá tres Sí naturales.",
                null,
            )
            return
        }
        OrkiScreenHandoff.clear()
        cancel()
        result.success(true)
    }

    /**
     * A measurement-only comparison of one recorded reply against the saved cam profile. It needs
     * no grant and reports a cosine and an accepted flag.
     */
    private fun checkCam(call: MethodCall, result: MethodChannel.Result) {
        val declaredRole = call.argument<String>("declaredRole") ?: "unspecified"
        // An unknown declaredRole makes require throw, and handle's catch reports the error.
        require(declaredRole in setOf("owner", "other", "unspecified"))
        val scope = camScope()
        val profile = camStore.load(scope)
            ?: throw IllegalStateException("Registrá tus tres Sí naturales primero.")
        // The loaded profile is closed when the busy flag cannot be taken, because no capture
        // thread will close it.
        if (!busy.compareAndSet(false, true)) {
            profile.close()
            throw IllegalStateException("La captura anterior todavía está terminando.")
        }
        cancelled.set(false)
        val captureId = call.argument<String>("captureId")
            ?.takeIf { it.matches(Regex("[A-Za-z0-9-]{1,80}")) }
            ?: UUID.randomUUID().toString()
        Thread({
            try {
                val trace = OrkiTurnTrace("cam-short-local", captureId)
                progress(captureId, "preparing", durationMs = 4000)
                val audio = record(
                    trace,
                    shortAudio = true,
                    camDspOff = true,
                ) { elapsed, level -> progress(captureId, "recording", elapsed, level, 4000) }
                progress(captureId, "verifying", durationMs = 4000)
                try {
                    trace.event(
                        "speaker.cam_signal_local",
                        *OrkiCamSignalDiagnostics.inspect(audio).fields(),
                    )
                } catch (_: Throwable) {
                }
                // If selecting the reply region fails, the raw audio is zeroed before the error
                // propagates. On success only the copied region is kept.
                val selection = try {
                    OrkiShortReplyPolicy.quality(audio)
                } catch (error: Exception) {
                    audio.fill(0)
                    throw error
                }
                val selected = audio.copyOfRange(selection.start, selection.end)
                audio.fill(0)
                val started = SystemClock.elapsedRealtime()
                val score = try {
                    val worker = camEncoder ?: OrkiCamShortReplyEncoder(activity).also {
                        camEncoder = it
                    }
                    val embedding = worker.embedSelected(selected)
                    try {
                        OrkiCamShortReplyPolicy.cosine(
                            profile.embedding,
                            embedding,
                        )
                    } finally {
                        embedding.fill(0f)
                    }
                } finally {
                    selected.fill(0)
                }
                val analysisMs = SystemClock.elapsedRealtime() - started
                activity.runOnUiThread {
                    try {
                        // The result is delivered only if the session, the scope and the stored
                        // cam profile revision are all unchanged since the check started.
                        if (cancelled.get() || camScope() != scope) {
                            throw IllegalStateException(
                                "La sesión o el perfil cambió durante la prueba.",
                            )
                        }
                        val current = camStore.load(scope)
                        val stable = try {
                            current?.revision == profile.revision
                        } finally {
                            current?.close()
                        }
                        if (!stable) {
                            throw IllegalStateException(
                                "El perfil breve cambió durante la prueba.",
                            )
                        }
                        // Whether the score passes is decided by OrkiCamShortReplyPolicy.accepts.
                        val accepted = OrkiCamShortReplyPolicy.accepts(score)
                        trace.event(
                            "speaker.cam_short_local",
                            "cosine" to score,
                            "criterion" to OrkiCamShortReplyPolicy.ACCEPT_COSINE,
                            "durationMs" to selection.metrics.durationMs,
                            "analysisMs" to analysisMs,
                            "accepted" to accepted,
                            "selectedStartSample" to selection.start,
                            "selectedEndSample" to selection.end,
                            "declaredOwner" to (declaredRole == "owner"),
                            "declaredOther" to (declaredRole == "other"),
                            "measurementOnly" to true,
                            "executionEnabled" to false,
                        )
                        result.success(
                            mapOf(
                                "camShortComparison" to true,
                                "accepted" to accepted,
                                "cosine" to score,
                                "criterion" to OrkiCamShortReplyPolicy.ACCEPT_COSINE,
                                "durationMs" to selection.metrics.durationMs,
                                "analysisMs" to analysisMs,
                                "declaredRole" to declaredRole,
                                "measurementOnly" to true,
                                "executionEnabled" to false,
                            ),
                        )
                    } catch (error: Exception) {
                        reportError(result, error)
                    } finally {
                        // The profile loaded at the start is closed once the result is delivered,
                        // on success or failure.
                        profile.close()
                        busy.set(false)
                        if (cancelled.get()) closeEncoders()
                    }
                }
            } catch (failure: Exception) {
                // For failures before the completion block, the profile is closed on the worker
                // thread and busy is cleared on the UI thread.
                profile.close()
                activity.runOnUiThread {
                    busy.set(false)
                    if (cancelled.get()) closeEncoders()
                    reportError(result, failure)
                }
            }
        }, "orki-cam-short-check").start()
    }
}
