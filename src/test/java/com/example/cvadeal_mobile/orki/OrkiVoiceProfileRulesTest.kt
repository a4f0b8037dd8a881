package com.example.cvadeal_mobile.orki

import android.content.Context
import android.os.SystemClock
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSystemClock
import standin.start.Steps

/** The rules the voice-profile jobs rest on: the account, the cam record, the short reply, sample agreement, grants. */
@RunWith(RobolectricTestRunner::class)
class OrkiVoiceProfileRulesTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun accountFollowsTheSubjectAcrossTokenRefreshButNotAcrossAccounts() {
        val owner = OrkiVoiceProfile.account(BACKEND, OWNER_TOKEN)!!
        assertTrue(owner.matches(Regex("[a-f0-9]{64}")))
        assertEquals(owner, OrkiVoiceProfile.account(BACKEND, OWNER_REFRESHED))
        assertNotEquals(owner, OrkiVoiceProfile.account(BACKEND, OTHER_TOKEN))
        assertNotEquals(owner, OrkiVoiceProfile.account("https://other-backend.example", OWNER_TOKEN))
        // No session: no token, no backend, or a token without a subject.
        assertNull(OrkiVoiceProfile.account(BACKEND, null))
        assertNull(OrkiVoiceProfile.account(null, OWNER_TOKEN))
        assertNull(OrkiVoiceProfile.account(BACKEND, "not-a-jwt"))
        assertNull(OrkiVoiceProfile.account(BACKEND, jwt(JSONObject().put("sid", "s-1"))))
    }

    @Test
    fun camRecordHoldsForItsScopeAndOneDayOnly() {
        val account = OrkiVoiceProfile.account(BACKEND, OWNER_TOKEN)!!
        val scope = OrkiCamShortReplyPolicy.Scope(account, "revision-1")
        val record = OrkiCamShortReplyPolicy.Record(
            2, OrkiCamShortReplyPolicy.TYPE, scope, 192, "si", "cam-1", 1_000, 1_000 + DAY_MS,
        )
        assertTrue(record.valid(scope, 1_000 + DAY_MS - 1))
        assertFalse(record.valid(scope, 1_000 + DAY_MS))
        assertFalse(record.valid(scope, 999))
        assertFalse(record.valid(scope.copy(parentRevision = "revision-2"), 1_000))
        assertFalse(record.copy(expiresAt = 1_000 + DAY_MS - 1).valid(scope, 1_000))
        assertFalse(record.copy(type = "campplus-v1").valid(scope, 1_000))

        // The store keeps the rule: a saved profile loads for its scope within the day, and not
        // for another main-profile revision or later.
        OrkiVoiceProfile(context).save(account, FloatArray(256) { 1f })
        val current = saveCamProfile(context, account)
        val saved = SystemClock.elapsedRealtime()
        OrkiCamShortReplyProfile(context).load(current, saved)!!.use { assertEquals(192, it.embedding.size) }
        assertNull(OrkiCamShortReplyProfile(context).load(current.copy(parentRevision = "revision-2"), saved))
        assertNull(OrkiCamShortReplyProfile(context).load(current, saved + DAY_MS))
    }

    @Test
    fun shortReplyIsOneBriefSteadyBurst() {
        OrkiShortReplyPolicy.quality(reply(300), enrollment = true)
        // Too long, too short, and a reply broken by a gap longer than 60 ms.
        for (pcm in listOf(reply(1_100), reply(100), reply(200, 80, 200))) {
            assertThrows(IllegalArgumentException::class.java) { OrkiShortReplyPolicy.quality(pcm) }
        }
        // 400 ms voiced in 560 ms (ratio 0.71): enough for a check, not for enrolment (0.80).
        val choppy = reply(80, 40, 80, 40, 80, 40, 80, 40, 80)
        assertEquals(560, OrkiShortReplyPolicy.quality(choppy).metrics.durationMs)
        assertThrows(IllegalArgumentException::class.java) { OrkiShortReplyPolicy.quality(choppy, true) }
    }

    @Test
    fun registrationGrantMustMatchAndStayFresh() {
        val scope = OrkiCamShortReplyPolicy.Scope(OrkiVoiceProfile.account(BACKEND, OWNER_TOKEN)!!, "revision-1")
        val registration = { OrkiCamShortReplyPolicy.Registration.afterAndroidCredential(scope, "grant", 1_000, 1_000 + GRANT_MS, true) }
        val embed = { _: ShortArray -> FloatArray(192) { 1f } }
        // A grant needs the credential and lasts at most five minutes.
        assertThrows(IllegalArgumentException::class.java) {
            OrkiCamShortReplyPolicy.Registration.afterAndroidCredential(scope, "grant", 1_000, 1_000 + GRANT_MS, false)
        }
        assertThrows(IllegalArgumentException::class.java) {
            OrkiCamShortReplyPolicy.Registration.afterAndroidCredential(scope, "grant", 1_000, 1_001 + GRANT_MS, true)
        }
        // A wrong grant closes the registration: the right one no longer works on it.
        registration().also { wrong ->
            assertThrows(IllegalStateException::class.java) { wrong.prepare(scope, "other", "si-1", 1_000, 1_500, reply(300), embed) }
            assertThrows(IllegalStateException::class.java) { wrong.prepare(scope, "grant", "si-1", 1_000, 1_500, reply(300), embed) }
        }
        // A sample is not accepted once the grant has expired, nor for another scope.
        registration().also { late ->
            val sample = late.prepare(scope, "grant", "si-1", 1_000, 1_500, reply(300), embed)
            assertThrows(IllegalStateException::class.java) { late.accept(sample, scope, "grant", 1_000 + GRANT_MS) }
        }
        registration().also { moved ->
            val sample = moved.prepare(scope, "grant", "si-1", 1_000, 1_500, reply(300), embed)
            assertThrows(IllegalStateException::class.java) { moved.accept(sample, scope.copy(parentRevision = "revision-2"), "grant", 1_600) }
        }
    }

    @Test
    fun enrolmentSamplesMustAgreeOnOneVoice() {
        val steps = Steps.launch()
        val lines = steps.play(
            steps(
                SECURE_LOCK,
                begin("long", OWNER_TOKEN).put("keep", "grant"), CREDENTIAL_OK,
                microphone("enrol-1.wav"), call("voiceProfileCapture", "grant" to "\$grant"),
                microphone("other-voice.wav"), call("voiceProfileCapture", "grant" to "\$grant"),
            ),
            EXAMPLES,
        )
        val (first, other) = lines.answers("voiceProfileCapture")
        assertEquals(1, first.map.getInt("samples"))
        assertEquals("voice_profile", other.code)
        assertEquals("Las muestras no coinciden con una sola voz. Repetí esta frase sin otras voces cerca.", other.message)
    }
}

// ---------------------------------------------------------------- shared with OrkiVoiceEnrollmentTest

internal const val BACKEND = "https://voice-backend.example"
internal const val VOICE = "quarotor/orki_voice"
internal const val PROGRESS = "quarotor/orki_voice_profile_progress"
internal const val DAY_MS = 24 * 60 * 60_000L
internal const val GRANT_MS = 5 * 60_000L
internal val EXAMPLES = File("stubs/start/examples")

/** A JWT-shaped token (header.payload.signature) with a base64url payload; the signature is never checked here. */
internal fun jwt(claims: JSONObject, signature: String = "c2lnbmF0dXJl"): String {
    val encode = { text: String -> Base64.getUrlEncoder().withoutPadding().encodeToString(text.toByteArray()) }
    return encode("""{"alg":"HS256","typ":"JWT"}""") + "." + encode(claims.toString()) + "." + signature
}

internal fun session(sub: String, sid: String, exp: Long, signature: String) =
    jwt(JSONObject().put("sub", sub).put("sid", sid).put("ver", 1).put("exp", exp), signature)

internal val OWNER_TOKEN = session("owner-7", "s-1", 1_893_456_000, "c2lnbmF0dXJlLW9uZQ")
/** The same user's token after a refresh: same subject, another expiry and signature. */
internal val OWNER_REFRESHED = session("owner-7", "s-1", 1_893_459_600, "c2lnbmF0dXJlLXR3bw")
internal val OTHER_TOKEN = session("other-3", "s-9", 1_893_456_000, "c2lnbmF0dXJlLXRocmVl")

/** 16 kHz PCM of a reply: alternating voiced and silent stretches (ms, multiples of 20), with 200 ms of silence around. */
internal fun reply(vararg stretches: Int): ShortArray {
    val pcm = ShortArray(16 * (400 + stretches.sum()))
    var at = 16 * 200
    stretches.forEachIndexed { index, ms ->
        if (index % 2 == 0) for (i in at until at + 16 * ms) pcm[i] = (3_000 * Math.sin(i * 0.11)).toInt().toShort()
        at += 16 * ms
    }
    return pcm
}

/** The samples of one of the start's example WAVs (16 kHz mono PCM16). */
internal fun wav(name: String): ShortArray {
    val bytes = ByteBuffer.wrap(File(EXAMPLES, name).readBytes()).order(ByteOrder.LITTLE_ENDIAN)
    var at = 12
    while (bytes.getInt(at) != 0x61746164) at += 8 + bytes.getInt(at + 4) // "data"
    return ShortArray(bytes.getInt(at + 4) / 2) { bytes.getShort(at + 8 + 2 * it) }
}

/** Registers a short "Sí" profile for the account's current main profile as three enrolled samples would; returns its scope. */
internal fun saveCamProfile(context: Context, account: String): OrkiCamShortReplyPolicy.Scope {
    val main = OrkiVoiceProfile(context).load(account)!!
    val scope = OrkiCamShortReplyPolicy.Scope(account, main.revision)
    // The Android credential was confirmed a moment ago (the record wants a clock past zero).
    ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
    val now = SystemClock.elapsedRealtime()
    val registration = OrkiCamShortReplyPolicy.Registration.afterAndroidCredential(scope, "grant", now - 1, now - 1 + GRANT_MS, true)
    repeat(3) {
        val sample = registration.prepare(scope, "grant", "si-$it", now - 1, now, reply(300)) { FloatArray(192) { 1f } }
        registration.accept(sample, scope, "grant", now)
    }
    OrkiCamShortReplyProfile(context).save(registration.finish(scope, "grant", now), scope, now)
    return scope
}

// Steps for the start's step player (stubs/start/standin/start/Steps.java).
internal val SECURE_LOCK: JSONObject get() = JSONObject().put("secureLock", true)
internal val CREDENTIAL_OK: JSONObject get() = JSONObject().put("credential", true)

internal fun call(method: String, vararg args: Pair<String, Any?>, channel: String = VOICE): JSONObject =
    JSONObject().put("call", channel).put("method", method).put("args", JSONObject(args.toMap()))

internal fun begin(purpose: String, token: String?) =
    call("voiceProfileBegin", "purpose" to purpose, "baseUrl" to BACKEND, "token" to token)

internal fun microphone(wav: String): JSONObject = JSONObject().put("microphone", wav)

internal fun steps(vararg steps: JSONObject): String = JSONArray(steps.toList()).toString()

/** One printed answer of the step player: success (value) or error (code, message, details). */
internal class Answer(val value: Any?, val code: String? = null, val message: String? = null, val details: Any? = null) {
    val map: JSONObject get() = value as? JSONObject ?: throw AssertionError("not a map: $value ($code $message)")
}

/** The answers printed for calls of method, in order (a "waiting" line is not an answer). */
internal fun List<String>.answers(method: String): List<Answer> = mapNotNull { line ->
    if (!line.startsWith("→ ") || !line.contains(".$method: ")) return@mapNotNull null
    val text = line.substringAfter(".$method: ")
    val plain = { value: Any? -> value.takeUnless { it == JSONObject.NULL } }
    when {
        text.startsWith("success ") -> Answer(plain(JSONTokener(text.removePrefix("success ")).nextValue()))
        text.startsWith("error ") -> {
            val rest = text.removePrefix("error ")
            val tokens = JSONTokener(rest.substringAfter(' '))
            Answer(null, rest.substringBefore(' '), tokens.nextValue() as String, plain(tokens.nextValue()))
        }
        text.startsWith("waiting") -> null
        else -> throw AssertionError(line)
    }
}

/** The events printed for the progress channel, in order. */
internal fun List<String>.progress(): List<JSONObject> =
    filter { it.startsWith("↳ $PROGRESS: ") }.map { JSONObject(it.substringAfter("↳ $PROGRESS: ")) }
