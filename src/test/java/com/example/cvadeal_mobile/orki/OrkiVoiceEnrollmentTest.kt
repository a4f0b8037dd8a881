/*
 * Checks the voice-profile channel methods end to end through MainActivity. Covered are status,
 * grants from begin/cancel/delete, threshold and token changes, the sign-in browser, and enrolment
 * captures and checks on example WAVs. play turns JSON steps into one script, runs it and returns
 * the reply lines; answers(method) picks that method's replies in order. A step's "keep" name
 * stores its grant, and later steps refer to it as "$name".
 */
package com.example.cvadeal_mobile.orki

import android.content.Intent
import android.net.Uri
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import standin.start.Steps

/**
 * The voice-profile jobs (stores, settings and sign-in browser; enrolment captures) through MainActivity's channels, played by the start's
 * step player as the Dart side would; WAVs and step files are the start's examples.
 */
@RunWith(RobolectricTestRunner::class)
class OrkiVoiceEnrollmentTest {
    private lateinit var steps: Steps
    /**
     * The account key for BACKEND and OWNER_TOKEN; the !! fails at once if account returns null
     * for them.
     */
    private val owner = OrkiVoiceProfile.account(BACKEND, OWNER_TOKEN)!!
    /**
     * A getter, so each read takes a fresh shadow; nextStartedService and nextStoppedService
     * remove what they return, so each read sees the next intent.
     */
    private val app get() = shadowOf(RuntimeEnvironment.getApplication())

    @Before
    fun launch() {
        steps = Steps.launch()
    }

    @After
    fun stopListening() {
        OrkiVoiceService.stop(steps.activity())
    }

    private fun play(vararg step: JSONObject) = steps.play(steps(*step), EXAMPLES)

    /**
     * Writes backend URL and token straight into the prefs, without a channel call.
     */
    private fun signIn(token: String) = OrkiVoicePrefs(steps.activity()).run {
        baseUrl = BACKEND
        this.token = token
    }

    private fun saveProfile(account: String, embedding: FloatArray = FloatArray(256) { 1f }) =
        OrkiVoiceProfile(steps.activity()).save(account, embedding)

    // ------------------------------------------------------- profile stores, settings, sign-in browser

    @Test
    fun statusShowsTheAccountsProfilesBeforeAndAfterEnrolment() {
        signIn(OWNER_TOKEN)
        val before = play(call("voiceProfileStatus")).answers("voiceProfileStatus").single().map
        assertTrue(before.getBoolean("available"))
        assertTrue(before.getBoolean("camShortRegistrationAvailable"))
        assertFalse(before.getBoolean("enrolled"))
        assertFalse(before.getBoolean("camShortRepliesEnrolled"))
        // Before enrolment, both kinds of registration are available, but nothing is enrolled and
        // short replies aren't available.
        assertFalse(before.getBoolean("shortRepliesAvailable"))

        saveProfile(owner)
        saveCamProfile(steps.activity(), owner)
        val after = play(call("voiceProfileStatus")).answers("voiceProfileStatus").single().map
        assertTrue(after.getBoolean("enrolled"))
        assertTrue(after.getBoolean("camShortRepliesEnrolled"))
        assertFalse(after.getBoolean("shortRepliesEnrolled"))
    }

    @Test
    fun beginGrantsOnlyForASessionASecureLockAndAConfirmedCredential() {
        // Walks through each refusal in turn: no token, no secure lock, a credential not
        // confirmed, and finally a confirmed credential.
        val answers = play(
            begin("long", null),
            begin("long", OWNER_TOKEN),
            SECURE_LOCK,
            begin("long", OWNER_TOKEN), JSONObject().put("credential", false),
            begin("long", OWNER_TOKEN), CREDENTIAL_OK,
        ).answers("voiceProfileBegin")
        assertEquals(
            listOf(
                "voice_profile" to "Iniciá sesión antes de registrar tu voz.",
                "voice_profile" to "Configurá un PIN, patrón o contraseña de Android para proteger el perfil vocal.",
                "voice_profile" to "No se autorizó el cambio del perfil vocal.",
            ),
            answers.take(3).map { it.code to it.message },
        )
        // The fourth answer is the grant: 36 hex digits and hyphens, the length of a UUID string.
        assertTrue((answers[3].value as String).matches(Regex("[0-9a-f-]{36}")))
    }

    @Test
    fun deleteTakesAValidGrantAndCancelWithdrawsIt() {
        saveProfile(owner)
        // A grant withdrawn by voiceProfileCancel can't delete, but a fresh one can; cancel itself
        // answers null.
        val lines = play(
            SECURE_LOCK,
            begin("long", OWNER_TOKEN).put("keep", "cancelled"), CREDENTIAL_OK,
            call("voiceProfileCancel"),
            call("voiceProfileDelete", "grant" to "\$cancelled"),
            begin("long", OWNER_TOKEN).put("keep", "grant"), CREDENTIAL_OK,
            call("voiceProfileDelete", "grant" to "\$grant"),
            call("voiceProfileStatus"),
        )
        assertNull(lines.answers("voiceProfileCancel").single().value)
        val (refused, deleted) = lines.answers("voiceProfileDelete")
        assertEquals("voice_profile_authorization", refused.code)
        assertEquals(true, deleted.value)
        assertFalse(lines.answers("voiceProfileStatus").single().map.getBoolean("enrolled"))
    }

    @Test
    fun thresholdShowsInStatus() {
        val lines = play(call("setThreshold", "value" to 0.7), call("status"))
        // setThreshold stores 0.7 and status reads it back; the delta absorbs floating-point
        // rounding.
        assertEquals(0.7, lines.answers("status").single().map.getDouble("threshold"), 1e-6)
    }

    @Test
    fun refreshedTokenKeepsListeningAnotherAccountOrNoneStopsIt() {
        saveProfile(owner)
        val status = { play(call("status")).answers("status").single().map }
        assertEquals(true, play(call("start", "baseUrl" to BACKEND, "token" to OWNER_TOKEN)).answers("start").single().value)
        assertEquals(OrkiVoiceService::class.java.name, app.nextStartedService.component!!.className)

        // A refreshed token for the same account keeps listening and the profile enrolled, and no
        // stop is sent.
        play(call("setToken", "token" to OWNER_REFRESHED))
        val refreshed = status()
        assertTrue(refreshed.getBoolean("enabled") && refreshed.getBoolean("voiceProfileEnrolled"))
        assertNull(app.nextStoppedService)

        // A token for another account disables listening, hides the owner's profile and stops the
        // service.
        play(call("setToken", "token" to OTHER_TOKEN))
        val other = status()
        assertFalse(other.getBoolean("enabled") || other.getBoolean("voiceProfileEnrolled"))
        assertEquals(OrkiVoiceService::class.java.name, app.nextStoppedService.component!!.className)

        // Gives the other account its own profile so its start works; the null token then stops
        // listening again.
        saveProfile(OrkiVoiceProfile.account(BACKEND, OTHER_TOKEN)!!)
        play(call("start", "baseUrl" to BACKEND, "token" to OTHER_TOKEN), call("setToken", "token" to null))
        assertFalse(status().getBoolean("enabled"))
        assertEquals(OrkiVoiceService::class.java.name, app.nextStoppedService.component!!.className)
    }

    @Test
    fun authBrowserOpensAnHttpsPageButNotAnEmptyUrl() {
        val url = "https://voice-backend.example/login"
        val lines = play(
            call("open", "url" to url, channel = "quarotor/auth_browser"),
            call("open", "url" to "", channel = "quarotor/auth_browser"),
        )
        // Only the https URL starts a browsable VIEW intent for that URL; the final null shows the
        // empty URL started nothing.
        assertEquals(listOf(true, false), lines.answers("open").map { it.value })
        val opened = app.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(Uri.parse(url), opened.data)
        assertTrue(opened.hasCategory(Intent.CATEGORY_BROWSABLE))
        assertNull(app.nextStartedActivity)
    }

    // ------------------------------------------------------------------------- enrolment captures

    @Test
    fun longEnrolmentSavesTheProfileThatTheCheckAccepts() {
        val lines = steps.play(File(EXAMPLES, "enrol.json").readText(), EXAMPLES)
        val captures = lines.answers("voiceProfileCapture").map { it.map }
        // Each capture reports the number of samples held so far, 1 to 3.
        assertEquals(listOf(1, 2, 3), captures.map { it.getInt("samples") })
        for (capture in captures) {
            val timing = capture.getJSONObject("timing")
            assertTrue(timing.getLong("captureMs") > 0)
            assertTrue(timing.has("modelLoadMs") && timing.has("analysisMs"))
        }
        // Only the first capture loads the model cold; the later ones reuse it.
        assertEquals(listOf(true, false, false), captures.map { it.getJSONObject("timing").getBoolean("coldModel") })
        assertEquals(true, lines.answers("voiceProfileSave").single().value)
        assertTrue(lines.answers("voiceProfileStatus").single().map.getBoolean("enrolled"))
        val check = lines.answers("voiceProfileCheck").single().map
        println("check of the enrolled voice: $check")
        assertTrue(check.getBoolean("accepted"))
        assertTrue(check.getDouble("cosine") >= 0.45)

        val progress = lines.progress()
        // Progress starts with "ready". distinct keeps first-seen order, so each capture and the
        // check must reach preparing, recording and verifying in that order. One recording event
        // must also report a level above 0.5.
        assertEquals("ready", progress.first().getString("stage"))
        for (id in listOf("enrol-1", "enrol-2", "enrol-3", "check")) {
            val stages = progress.filter { it.optString("id") == id }
            assertEquals(listOf("preparing", "recording", "verifying"), stages.map { it.getString("stage") }.distinct())
            assertTrue(stages.any { it.getString("stage") == "recording" && it.getDouble("level") > 0.5 })
        }
    }

    @Test
    fun checkAndCaptureRefuseAnotherVoiceNearSilenceAndStaleGrants() {
        signIn(OWNER_TOKEN)
        // The profile is a real embedding of enrol-1.wav, so the check compares against an actual
        // voice; use closes the encoder.
        saveProfile(owner, OrkiSpeakerEncoder(steps.activity()).use { it.embed(wav("enrol-1.wav")) })
        val lines = play(
            microphone("other-voice.wav"), call("voiceProfileCheck"),
            SECURE_LOCK, begin("long", OWNER_TOKEN).put("keep", "grant"), CREDENTIAL_OK,
            microphone("quiet.wav"), call("voiceProfileCapture", "grant" to "\$grant"),
            call("voiceProfileCapture", "grant" to "not-the-grant"),
        )
        val other = lines.answers("voiceProfileCheck").single().map
        println("check of another voice: $other")
        assertFalse(other.getBoolean("accepted"))
        // Another speaker's check is refused, with a cosine under 0.45.
        assertTrue(other.getDouble("cosine") < 0.45)
        val (quiet, wrong) = lines.answers("voiceProfileCapture")
        assertEquals("voice_profile_audio_short", quiet.code)
        // Quiet audio is refused as too short, with under 3,000 ms of clear audio.
        assertTrue((quiet.details as JSONObject).getInt("clearAudioMs") < 3_000)
        assertEquals("voice_profile_authorization", wrong.code)

        // The grant lasts five minutes.
        ShadowSystemClock.advanceBy(Duration.ofMillis(GRANT_MS))
        // After the clock advances by GRANT_MS the same kept grant is refused.
        val expired = play(call("voiceProfileCapture", "grant" to "\$grant")).answers("voiceProfileCapture").single()
        assertEquals("voice_profile_authorization", expired.code)
    }

    @Test
    fun siEnrolmentRetriesWhatIsNotAShortReplyAndTheCheckAcceptsTheOwner() {
        saveProfile(owner)
        val capture = call("voiceProfileCapture", "grant" to "\$grant")
        val lines = play(
            SECURE_LOCK, begin("cam-short-si", OWNER_TOKEN).put("keep", "grant"), CREDENTIAL_OK,
            microphone("si-1.wav"), capture,
            microphone("enrol-1.wav"), capture,
            microphone("si-2.wav"), capture,
            microphone("si-3.wav"), capture,
            call("voiceProfileSave", "grant" to "\$grant"),
            microphone("si-check.wav"), call("voiceProfileCamReplyCheck", "declaredRole" to "owner"),
        )
        val captures = lines.answers("voiceProfileCapture")
        // enrol-1.wav isn't a short reply, so the second capture asks for a retry and the count
        // stays at 1; the next "Sí" captures reach 2 and 3.
        assertEquals("voice_profile_cam_retry", captures[1].code)
        assertEquals(1, (captures[1].details as JSONObject).getInt("samples"))
        assertEquals(listOf(1, 2, 3), listOf(captures[0], captures[2], captures[3]).map { it.map.getInt("samples") })
        assertEquals(true, lines.answers("voiceProfileSave").single().value)
        val check = lines.answers("voiceProfileCamReplyCheck").single().map
        println("check of the owner's Sí: $check")
        assertTrue(check.getBoolean("accepted"))
        assertTrue(check.getDouble("cosine") >= 0.5)
    }

    @Test
    fun qaMeasurementsStayRefused() {
        signIn(OWNER_TOKEN)
        // Even when signed in, both methods refuse with code "voice_profile" and "Check failed.".
        val lines = play(call("voiceProfileResearchStatus"), call("voiceProfileShortCheck"))
        for (method in listOf("voiceProfileResearchStatus", "voiceProfileShortCheck")) {
            val refused = lines.answers(method).single()
            assertEquals("voice_profile" to "Check failed.", refused.code to refused.message)
        }
    }
}
