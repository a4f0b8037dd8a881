package com.example.cvadeal_mobile.orki

import java.io.File
import java.util.Base64
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowLog
import standin.SpeechToTextStandIn
import standin.StandIns
import standin.start.Steps

/** The voice service's jobs through MainActivity's channel, played by the start's step player. */
@RunWith(RobolectricTestRunner::class)
class OrkiVoiceServiceTest {
    private lateinit var steps: Steps
    @Volatile private var played = 0L

    @Before
    fun setUp() {
        // Inside the test's environment (Robolectric's Conscrypt installed), as the start does.
        StandIns.start()
        // Cleared so that posted() and turns() only return requests made by this test.
        StandIns.clearRequests()
        SpeechToTextStandIn.forget()
        steps = Steps.launch()
        // Counts the bytes of every buffer written to any AudioTrack.
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> played += data.size }
    }

    @After
    fun tearDown() {
        // Stops the service whatever state the test left it in; the SERVICE step lets the service
        // react to the stop.
        play(call("stop"), SERVICE)
        // Waits for the microphone to be released so that the next test can take it; if it is not
        // released within the default 60 s, the test fails here.
        assertTrue(until { !OrkiVoiceService.hasMicrophone })
    }

    // ------------------------------------------------------------------ jobs

    @Test
    fun requestIsAnsweredAloudAndAReplyQuestionOpensAFollowUp() {
        enrol()
        // start answers on the channel before the service exists; the SERVICE step then reports
        // the foreground start.
        assertEquals(listOf("→ quarotor/orki_voice.start: success true"), play(START))
        assertTrue(play(SERVICE).single().endsWith("started (foreground)"))
        assertTrue(play(call("status")).single().contains("\"running\":true"))
        // The microphone is taken asynchronously after the service starts, so this polls for it.
        assertTrue(until { OrkiVoiceService.hasMicrophone })

        play(mic("orki-tareas.wav", "Orki, ¿qué tareas tengo hoy?"))
        // A finished turn means three things together: the turn was posted, its reply started
        // playing, and the interaction has ended.
        assertTrue(until { turns().size == 1 && spoken() == 1 && !OrkiVoiceService.isInteracting })
        assertTrue(turns()[0].contains("transcript=Orki, ¿qué tareas tengo hoy?"))
        // The first turn of a conversation is sent with the wake word required.
        assertTrue(turns()[0].contains("\"requireWakeWord\":true"))
        assertTrue(played > 0)

        // Just the wake word: the backend asks back, and the answer needs no wake word.
        play(mic("orki-lento.wav", "Orki"))
        // A wake word alone still makes a turn, but it leaves the interaction open for the
        // follow-up.
        assertTrue(until { turns().size == 2 && spoken() == 2 })
        assertTrue(OrkiVoiceService.isInteracting)
        play(mic("tareas.wav", "¿Qué tareas tengo hoy?"))
        assertTrue(until { turns().size == 3 && spoken() == 3 && !OrkiVoiceService.isInteracting })
        assertTrue(turns()[2].contains("transcript=¿Qué tareas tengo hoy?"))
        // The follow-up turn is sent without requiring the wake word.
        assertTrue(turns()[2].contains("\"requireWakeWord\":false"))
    }

    @Test
    fun proposalIsReadBackAndASpokenYesRunsIt() {
        enrol()
        readBack()
        play(mic("si-1.wav", "Sí"))
        assertTrue(until { turns().size == 2 && spoken() == 2 && !OrkiVoiceService.isInteracting })
        assertTrue(turns()[1].contains("transcript=Sí"))
        // The most recent traced plan decides the result: RUN_CONFIRMED means the confirmed
        // proposal was run.
        assertEquals(OrkiActionPlan.RUN_CONFIRMED.ordinal, traced("turn.plan").last().getInt("plan"))
        assertTrue(traced("reply.spoken").last().getBoolean("complete"))
        // Without a registered "Sí" the reply takes the owner check, and still carries the readback's binding.
        assertEquals(OrkiCamDaemonPolicy.Route.MAIN.ordinal, traced("speaker.route").last().getInt("route"))
        assertTrue(turns()[1].contains("\"confirmationBindingVersion\":1"))
    }

    @Test
    fun registeredYesConfirmsTheBoundReadback() {
        saveProfile()
        enrolYes()
        readBack()
        play(mic("si-check.wav", "Sí"))
        // A registered yes runs through a single POST to /api/orki/do.
        assertTrue(until { posted("/api/orki/do").size == 1 && spoken() == 2 && !OrkiVoiceService.isInteracting })
        assertEquals(OrkiCamDaemonPolicy.Route.CAM.ordinal, traced("speaker.route").last().getInt("route"))
        // Takes the proposal token that the yes turn carried; the regex matches "standin-p-"
        // followed by hex digits and dashes.
        val token = Regex("\"expectedProposalToken\":\"standin-p-[0-9a-f-]+\"").find(turns()[1])!!.value
        // The run is bound to the proposal that was read back, because its body carries the same
        // token.
        assertTrue(posted("/api/orki/do").single().contains(token))
        // The result of the run is then spoken through the speak endpoint.
        assertTrue(until { posted("/api/orki/speak").any { it.contains("Listo, creé la tarea") } })
    }

    @Test
    fun readbackAnsweredNoRunsNothing() {
        saveProfile()
        enrolYes()
        readBack()
        play(mic("no.wav", "No"))
        assertTrue(until { turns().size == 2 && spoken() == 2 && !OrkiVoiceService.isInteracting })
        assertTrue(turns()[1].contains("\"confirmationBindingVersion\":1"))
        assertEquals(OrkiActionPlan.NONE.ordinal, traced("turn.plan").last().getInt("plan"))
        assertTrue(posted("/api/orki/do").isEmpty())
    }

    @Test
    fun yesInAnotherVoiceIsRefusedAndNotSent() {
        saveProfile()
        enrolYes()
        readBack()
        play(mic("other-si.wav", "Sí"))
        assertTrue(until { spoken() == 2 && !OrkiVoiceService.isInteracting })
        // The yes is refused at the speaker check, so it never becomes a turn and nothing is run.
        assertEquals(OrkiSpeakerPolicy.Failure.DIFFERENT_VOICE.ordinal, traced("speaker.decision").last().getInt("reason"))
        assertEquals(1, turns().size)
        assertTrue(posted("/api/orki/do").isEmpty())
    }

    @Test
    fun refusedRequestIsAdoptedByTheOwnersYes() {
        saveProfile()
        enrolYes()
        listening()
        play(mic("orki-crea-tarea.wav", "Orki, creá tarea"))
        assertTrue(until { spoken() == 1 })
        // Only the first 40 characters of the adoption prompt are looked for in the single speak
        // request.
        assertTrue(posted("/api/orki/speak").single().contains(OrkiReplyPrompt.adoption("creá tarea").take(40)))
        // The request is held and not posted until the owner answers.
        assertTrue(turns().isEmpty())
        play(mic("si-check.wav", "Sí"))
        assertTrue(until { turns().size == 1 && spoken() == 2 })
        // Once adopted, the request is posted as a turn with the adoption input mode and the
        // original transcript.
        assertTrue(turns()[0].contains("\"requestInputMode\":\"MAIN_REQUEST_ADOPTION_V1\""))
        assertTrue(turns()[0].contains("transcript=creá tarea"))
        // No consent came with it: the write it proposes is read back.
        assertEquals(OrkiActionPlan.ASK_USER.ordinal, traced("turn.plan").last().getInt("plan"))
    }

    @Test
    fun adoptionAnsweredNoDropsTheRequest() {
        saveProfile()
        enrolYes()
        listening()
        play(mic("orki-crea-tarea.wav", "Orki, creá tarea"))
        assertTrue(until { spoken() == 1 })
        play(mic("no.wav", "No"))
        assertTrue(until { !OrkiVoiceService.isInteracting })
        assertTrue(posted("/transcribe-websocket").any { it.endsWith("text=No") })
        assertTrue(turns().isEmpty())
        assertTrue(traced("speaker.request_adoption_reply").isEmpty())
    }

    @Test
    fun withoutARegisteredYesAShortRequestGetsTheRecoveryLine() {
        saveProfile()
        listening()
        play(mic("orki-crea-tarea.wav", "Orki, creá tarea"))
        assertTrue(until { spoken() == 1 && !OrkiVoiceService.isInteracting })
        assertTrue(posted("/api/orki/speak").single().contains("Necesito más voz para verificarte"))
        assertTrue(turns().isEmpty())
    }

    @Test
    fun refusalsStopAndMicrophoneFailure() {
        // With no profile enrolled, start is refused with code voice_profile.
        assertTrue(play(START).single().contains("error voice_profile"))
        enrol()
        // Opens an enrolment and takes one capture with a 200 ms step timeout, leaving the
        // enrolment open.
        play(*begin(), """{"microphone":"enrol-1.wav"}""", call("voiceProfileCapture", GRANT, timeout = 200))
        // While an enrolment is open, start is refused with code orki_voice.
        assertTrue(play(START).single().startsWith("→ quarotor/orki_voice.start: error orki_voice"))
        play(call("voiceProfileCancel"))
        // After the cancel, start is retried until it succeeds.
        assertTrue(until { play(START).single().endsWith("success true") })

        play(SERVICE, call("stop"), SERVICE)
        // A status of not running and not starting, with lastStopReason "stopped", confirms an
        // ordinary stop.
        assertTrue(play(call("status")).single().contains("\"running\":false,\"starting\":false"))
        assertEquals("stopped", OrkiVoiceService.lastStopReason)
        assertTrue(until { !OrkiVoiceService.hasMicrophone })

        listening()
        // Every microphone read now returns a negative error code, so the service has to stop
        // itself and give microphone as the reason.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(a: ShortArray, o: Int, s: Int, b: Boolean) = -3
        })
        assertTrue(until { play(SERVICE).single().endsWith("stopped itself") })
        val status = play(call("status")).single()
        assertTrue(status.contains("\"running\":false") && status.contains("\"stopReason\":\"microphone\""))
    }

    // ------------------------------------------------------------------ the service's branches

    @Test
    fun wakeNeedsTheThresholdSetOnTheChannel() {
        saveProfile()
        // At threshold 1.0 the wake clip must not start a turn, which shows as no realtime-token
        // request after 3 s.
        play(call("setThreshold", """{"value":1.0}"""), START, SERVICE)
        play(mic("orki-tareas.wav", "Orki, ¿qué tareas tengo hoy?"), """{"wait":3000}""")
        assertFalse(StandIns.requests().any { it.path == "/api/orki/realtime-token" })
        // Lowering the threshold to 0.5 lets the same clip wake the service.
        play(call("setThreshold", """{"value":0.5}"""), mic("orki-tareas.wav", "Orki, ¿qué tareas tengo hoy?"))
        assertTrue(until { StandIns.requests().any { it.path == "/api/orki/realtime-token" } })
    }

    @Test
    fun expiredSessionStopsWithItsReason() {
        // The profile is saved under the account built from the expired token, so the only thing
        // that fails is the session.
        saveProfile(EXPIRED)
        // Swaps the token inside START's args for the expired one.
        play(START.replace(TOKEN, EXPIRED), SERVICE, mic("orki-tareas.wav", "Orki, ¿qué tareas tengo hoy?"))
        assertTrue(until { !OrkiVoiceService.isRunning })
        assertEquals("session_expired", OrkiVoiceService.lastStopReason)
        assertFalse(OrkiVoiceService.isInteracting)
    }

    @Test
    fun presentationPauseReleasesTheMicrophoneAndResumeTakesItBack() {
        saveProfile()
        listening()
        assertEquals("→ quarotor/orki_voice.presentationPause: success true", play(call("presentationPause", OWNER)).single())
        // No polling is needed here: the flags have already changed by the time the pause answer
        // is printed.
        assertTrue(OrkiVoiceService.isPresentationPaused && !OrkiVoiceService.hasMicrophone)
        assertTrue(play(call("status")).single().contains("\"paused\":true"))
        play(call("presentationResume", OWNER))
        assertTrue(until { OrkiVoiceService.hasMicrophone })
        assertTrue(play(call("status")).single().contains("\"running\":true,\"starting\":false,\"paused\":false"))
    }

    @Test
    fun startAfterAHoldThatOutlivedItsServiceListensAgain() {
        saveProfile()
        listening()
        // The pause outlives the stopped service; the resume and the 500 ms wait come before the
        // new start.
        play(call("presentationPause", OWNER), call("stop"), SERVICE, call("presentationResume", OWNER), """{"wait":500}""")
        play(START, SERVICE)
        // The new start takes the microphone again and is not left paused.
        assertTrue(until { OrkiVoiceService.hasMicrophone && !OrkiVoiceService.isPresentationPaused })
    }

    @Test
    fun screenConfirmationIsHandedOverAndItsReceiptSpoken() {
        saveProfile()
        listening()
        play(mic("orki-completar-todas.wav", "Orki, completá todas las tareas"))
        assertTrue(until { spoken() == 1 && !OrkiVoiceService.isInteracting })
        val taken = play(call("takeScreenConfirmation")).single().substringAfter("success ")
        // The success value is a JSON string that contains a JSON object; wrapping it as {"v":…}
        // unquotes the string, which is then parsed for receiptNonce.
        val nonce = JSONObject(JSONObject("""{"v":$taken}""").getString("v")).getString("receiptNonce")
        val receipt = """{"nonce":"$nonce","text":"Listo, completé las doce tareas."}"""
        assertTrue(play(call("speakScreenReceipt", receipt)).single().endsWith("success true"))
        // A nonce works for one receipt only: the same receipt sent a second time answers false.
        assertTrue(play(call("speakScreenReceipt", receipt)).single().endsWith("success false"))
    }

    @Test
    fun ownerNameRecordsPersonalPhrasesAndABlankNameClearsThem() {
        // Gives the service a backend and token to use for recording the phrases.
        OrkiVoicePrefs(app).apply { baseUrl = URL; token = TOKEN }
        val folder = File(app.filesDir, "orki/personal")
        play(call("setOwnerName", """{"name":"maría pérez"}"""))
        // Recording the phrases is asynchronous; a name leads to two .mp3 files in orki/personal.
        assertTrue(until { folder.list().orEmpty().count { it.endsWith(".mp3") } == 2 })
        // Looking up the capitalised first name finds a recording, even though the name was sent
        // in lowercase.
        assertTrue(OrkiPersonalPhrases.find(app, OrkiVoiceGuard.nameQuestion("María")) != null)
        play(call("setOwnerName", """{"name":""}"""))
        assertTrue(until { folder.list().isNullOrEmpty() })
    }

    // ------------------------------------------------------------------ helpers

    private val app get() = RuntimeEnvironment.getApplication()

    /** The step lines printed, without the lines Orki speaks meanwhile. */
    private fun play(vararg step: String): List<String> =
        steps.play(step.joinToString(",", "[", "]"), EXAMPLES).filterNot { it.startsWith("Orki says") }

    /**
     * Returns false once ms of wall-clock time has passed, so the caller's assertion fails instead
     * of hanging; each failed check plays a 100 ms wait step so the player keeps advancing.
     */
    private fun until(ms: Long = 60_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (!done()) {
            if (System.currentTimeMillis() > end) return false
            play("""{"wait":100}""")
        }
        return true
    }

    /** The voice turns the backend received, as the stand-in recorded them. */
    private fun turns() = posted("/api/orki/voice-turn")

    private fun posted(path: String) = StandIns.requests().filter { it.path == path }.map { it.body }

    private fun listening() {
        play(START, SERVICE)
        assertTrue(until { OrkiVoiceService.hasMicrophone })
    }

    /** A write request read back, waiting for the reply. */
    private fun readBack() {
        listening()
        play(mic("orki-agregar-tarea.wav", "Orki, agregá una tarea para revisar el presupuesto"))
        assertTrue(until { turns().size == 1 && spoken() == 1 })
        // ASK_USER on the latest plan means the write was read back and now waits for a spoken
        // reply.
        assertEquals(OrkiActionPlan.ASK_USER.ordinal, traced("turn.plan").last().getInt("plan"))
    }

    /**
     * Every OrkiLatency log message is parsed as a JSON object and kept when its stage matches.
     */
    private fun traced(stage: String) = ShadowLog.getLogsForTag("OrkiLatency")
        .map { JSONObject(it.msg) }.filter { it.getString("stage") == stage }

    /** Replies that reached an audio output. */
    private fun spoken() = traced("reply.spoken").count { it.getBoolean("started") }

    /** Authorises an enrolment (the device credential screen is confirmed), keeping the grant. */
    private fun begin() = arrayOf(
        """{"secureLock":true}""",
        call("voiceProfileBegin", """{"baseUrl":"$URL","token":"$TOKEN"}""", keep = "grant"),
        """{"credential":true}""",
    )

    /** The enrolment job through the channel, as enrol.json plays it: three captures, then save. */
    private fun enrol() {
        // Three microphone/capture pairs, in order: enrol-1, then enrol-2, then enrol-3.
        val captures = (1..3).flatMap { listOf("""{"microphone":"enrol-$it.wav"}""", call("voiceProfileCapture", GRANT)) }
        val lines = play(*begin(), *captures.toTypedArray(), call("voiceProfileSave", GRANT))
        assertEquals("→ quarotor/orki_voice.voiceProfileSave: success true", lines.last())
    }

    /** The short "Sí" reply registered through the channel, as si.json plays it. */
    private fun enrolYes() {
        val captures = (1..3).flatMap { listOf("""{"microphone":"si-$it.wav"}""", call("voiceProfileCapture", GRANT)) }
        // The cam-short-si purpose makes this enrolment register the short "Sí" instead of the
        // main profile.
        val begin = call("voiceProfileBegin", """{"purpose":"cam-short-si","baseUrl":"$URL","token":"$TOKEN"}""", keep = "grant")
        val lines = play("""{"secureLock":true}""", begin, """{"credential":true}""", *captures.toTypedArray(), call("voiceProfileSave", GRANT))
        assertEquals("→ quarotor/orki_voice.voiceProfileSave: success true", lines.last())
    }

    /** A profile embedded from an enrolment clip, stored directly (branch tests only). */
    private fun saveProfile(token: String = TOKEN) {
        // The clip is embedded with the real encoder, which use closes afterwards.
        val embedding = OrkiSpeakerEncoder(app).use { it.embed(wav("enrol-1.wav")) }
        // checkNotNull fails the test if no account can be built from the token.
        OrkiVoiceProfile(app).save(checkNotNull(OrkiVoiceProfile.account(URL, token)), embedding)
    }

    companion object {
        private val EXAMPLES = File("stubs/start/examples")
        private const val URL = "https://voice-backend.example"
        /**
         * A base64url claims segment holding only the subject owner-1.
         */
        private val CLAIMS = Base64.getUrlEncoder().withoutPadding().encodeToString("""{"sub":"owner-1"}""".toByteArray())
        private val TOKEN = "eyJhbGciOiJub25lIn0.$CLAIMS.sig"
        /**
         * Shares TOKEN's claims segment, so it has the same subject.
         */
        private val EXPIRED = "expired.$CLAIMS.sig"
        private val START = call("start", """{"baseUrl":"$URL","token":"$TOKEN"}""")
        private const val SERVICE = """{"service":true}"""
        private const val OWNER = """{"owner":"deck"}"""
        /**
         * ${'$'} puts a literal dollar sign into the string, so the player receives "$grant"
         * rather than a Kotlin template.
         */
        private val GRANT = """{"grant":"${'$'}grant"}"""

        /**
         * args is put into the step without quoting and must already be valid JSON; keep names the
         * value the player is asked to hold.
         */
        private fun call(method: String, args: String = "{}", timeout: Long = 30_000, keep: String = "") =
            """{"call":"quarotor/orki_voice","method":"$method","args":$args,"timeout":$timeout,"keep":"$keep"}"""

        /**
         * JSONObject.quote escapes the transcript, accents and ¿ included, into a quoted JSON
         * string.
         */
        private fun mic(wav: String, says: String) = """{"microphone":"$wav","says":${JSONObject.quote(says)}}"""
    }
}
