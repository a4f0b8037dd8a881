/*
 * Exercises OrkiVoiceApi and the speech classes built on it. Covered are realtime tokens and a
 * voice turn whose proposed write is then run. Also covered are a streamed spoken reply, realtime
 * transcription of a WAV, and splitting MP3 bytes into frames. setUp starts the servers first and
 * then builds a client for the owner's token.
 */
package com.example.cvadeal_mobile.orki

import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.SpeechToTextStandIn
import standin.StandIns

/** The app's own backend and speech-to-text clients against the stand-in servers. */
@RunWith(RobolectricTestRunner::class)
class OrkiVoiceClientsTest {
    private lateinit var api: OrkiVoiceApi

    @Before
    fun setUp() {
        // Inside the sandbox, before any client reads the trust store.
        StandIns.start()
        api = OrkiVoiceApi(OrkiPrivateVoiceCapabilities.NORMAL_URL, OWNER_TOKEN)
    }

    @Test
    fun realtimeTokenIsIssuedOnlyToASession() {
        assertEquals("soniox", api.realtimeToken().provider)
        // A client built with an expired token gets OrkiSessionExpired instead of a token.
        assertThrows(OrkiSessionExpired::class.java) {
            OrkiVoiceApi(OrkiPrivateVoiceCapabilities.NORMAL_URL, "expired-token").realtimeToken()
        }
    }

    @Test
    fun voiceTurnProposesAWriteThatDoRuns() {
        var accepted = false
        // The trailing lambda only sets accepted, so the assertion below shows the client invoked
        // it during the turn.
        val turn = api.voiceTurn("Orki, agregá una tarea para revisar el presupuesto", JSONArray(), null, true) { accepted = true }
        val proposal = checkNotNull(OrkiProposal.from(turn.optJSONObject("action")))
        assertTrue(accepted && OrkiRules.nextRequiresReply(turn))
        assertEquals(OrkiActionPlan.ASK_USER, OrkiRules.plan(proposal, "agregá una tarea", verifiedVoice = true))
        val (status, done) = OrkiExecutionReceipt.obtain(null, true) {
            api.doAction(proposal, true, proposal.token, "Sí", null)
        }
        assertTrue(OrkiExecutionReceipt.parse(status, done).ok)
    }

    @Test
    fun spokenReplyStreamsIntoThePlayer() {
        val turn = api.voiceTurn("Orki, ¿qué tareas tengo hoy?", JSONArray(), null, true)
        val deadline = System.currentTimeMillis() + 15_000
        val alive = { System.currentTimeMillis() < deadline }
        val played = OrkiStreamingPlayer(alive) {}.use { api.streamSpeech(turn.getString("say"), it, alive) }
        assertTrue(played)
    }

    @Test
    fun realtimeSessionEndsWithTheWordsOnTheVoicedAudio() {
        SpeechToTextStandIn.say("Orki, ¿qué tareas tengo hoy?")
        val pcm = wav("orki-tareas.wav")
        val stt = OrkiRealtimeStt(null, true, "capture-1") { api.realtimeToken() }
        try {
            // Feeds 320 samples per append; at 16 samples per millisecond (the pcm.size / 16 bound
            // below), that is 20 ms per chunk.
            for (at in pcm.indices step 320) stt.append(pcm.copyOfRange(at, minOf(pcm.size, at + 320)))
            assertEquals("Orki, ¿qué tareas tengo hoy?", stt.finish { true })
            val tokens = stt.finalSpeakerTokens()
            assertEquals(5, tokens.size)
            // All five final tokens must come from speaker "1", end after they start, and end
            // within the audio's length in milliseconds.
            assertTrue(tokens.all { it.speaker == "1" && it.endMs > it.startMs && it.endMs <= pcm.size / 16 })
            assertNotNull(stt.verifiedFinalAudio(pcm))
        } finally {
            stt.close()
        }
    }

    @Test
    fun mp3FramesAreWholeWhateverTheChunks() {
        val mp3 = checkNotNull(api.speak("Hola"))
        val frames = mutableListOf<OrkiMp3Frames.Frame>()
        val splitter = OrkiMp3Frames()
        // Appending 7 bytes at a time splits frames across appends; the frame sizes still have to
        // add up to the whole file.
        for (at in mp3.indices step 7) splitter.append(mp3.copyOfRange(at, minOf(mp3.size, at + 7))) { frames += it }
        splitter.finish()
        assertEquals(mp3.size, frames.sumOf { it.bytes.size })
        assertEquals(32_000 to 1, frames[0].sampleRate to frames[0].channels)
        val truncated = OrkiMp3Frames()
        // Dropping the last 10 bytes leaves a partial frame, which finish rejects with
        // IllegalStateException.
        truncated.append(mp3.copyOf(mp3.size - 10)) {}
        assertThrows(IllegalStateException::class.java) { truncated.finish() }
    }
}
