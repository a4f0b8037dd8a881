/*
 * Sends the Órki client's HTTP calls to the server for voice turns, text turns, actions,
 * transcription, speech and QA accounting. Every call is a POST that carries the Bearer token and
 * the session trace id. voiceTurn can receive an NDJSON stream whose result record includes inline
 * speech; requestWithStatus then keeps that connection and reader open in inlineSpeech, and
 * streamSpeech plays from them instead of opening /api/orki/speak. Timings from each turn are
 * collected in one shared JSONObject and sent by reportTimings. A client built with adoption input
 * allows a single voiceTurn submission, refuses act, and limits doAction to an unconfirmed
 * ORKI_READ.
 */
package com.example.cvadeal_mobile.orki

import android.util.Base64
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONArray
import org.json.JSONObject

// Cliente HTTP del cerebro Órki en el servidor, autenticado con el token
// Bearer de la sesión. `speak()` devuelve null si falla o si el servidor
// responde con fallback.
internal class OrkiVoiceApi(
    private val baseUrl: String,
    private val token: String,
    /** Misma sesión de voz durante diálogo aclaratorio, sin forzar una nueva. */
    val conversationId: String = CONVERSATION_ID,
    private val adoptionInput: OrkiRequestAdoption.NewRequest? = null,
) {
    companion object {
        const val CONVERSATION_ID = "voz"
    }

    init {
        // If the capability check rejects baseUrl, construction throws IllegalArgumentException,
        // so no instance ever exists for that backend.
        require(OrkiPrivateVoiceCapabilities.transportBackendAllowed(baseUrl)) {
            "Voice backend is outside this private build scope"
        }
        // With adoption input, the readiness flag and the adoption backend check must both pass
        // (IllegalStateException otherwise). The conversation id must also equal the one derived
        // from the request, so voiceTurn's later comparison cannot fail on the id.
        if (adoptionInput != null) {
            check(
                OrkiRequestAdoptionHttp.requestAdoptionReady &&
                    OrkiPrivateVoiceCapabilities.adoptionBackendAllowed(baseUrl)
            )
            require(conversationId == OrkiRequestAdoptionHttp.conversation(adoptionInput))
        }
    }

    /** El aviso QA de la oferta de adopción es de un solo uso. */
    private var adoptionOfferReported = false

    /** El pedido adoptado se presenta una sola vez; no se reintenta. */
    private var adoptionSubmitted = false
    /**
     * True only for clients built with adoption input, the mode in which voiceTurn accepts one
     * submission and act is refused.
     */
    val requestInputOnly: Boolean get() = adoptionInput != null

    /**
     * If httpEndpoint returns null, trailing slashes are stripped from baseUrl, because every path
     * appended below already starts with '/'.
     */
    private val httpBase = OrkiPrivateVoiceCapabilities.httpEndpoint(baseUrl)
        ?: baseUrl.trim().trimEnd('/')

    /** Mismo id en todos los turnos/toques de la sesión: cadena causal de un diagnóstico. */
    var traceId: String = java.util.UUID.randomUUID().toString()

    /** Marca desde que se para el mic para localizar la latencia percibida. */
    var captureEndedAt: Long = 0L

    /** Tiempos medidos del turno; se envían con [reportTimings]. */
    val timings = JSONObject()

    /** Respuesta de voz inline pendiente de reproducir. */
    @Volatile
    private var inlineSpeech: InlineSpeech? = null

    /**
     * Computed once at construction from the base URL and session token.
     */
    val screenHandoffSessionKey: String? =
        OrkiScreenHandoff.sessionBinding(baseUrl, token)

    /** Copia de este cliente para presentar un pedido adoptado, con la misma traza y tiempos. */
    fun adoptingNewRequest(request: OrkiRequestAdoption.NewRequest): OrkiVoiceApi {
        check(
            OrkiRequestAdoptionHttp.requestAdoptionReady &&
                OrkiPrivateVoiceCapabilities.adoptionBackendAllowed(baseUrl)
        )
        // The copy gets the conversation id derived from the request, so the constructor's
        // equality requirement holds for it.
        val adopted = OrkiVoiceApi(baseUrl, token, OrkiRequestAdoptionHttp.conversation(request), request)
        adopted.traceId = traceId
        adopted.captureEndedAt = captureEndedAt
        // Copies each timing measured so far into the new client, so the metrics for the adopted
        // turn include this client's earlier stages.
        val keys = timings.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            adopted.timings.put(key, timings.get(key))
        }
        return adopted
    }

    /** Registra en QA una captura rechazada por el perfil de voz. */
    fun rejectSpeakerCapture(reason: Int) {
        // Throws IllegalStateException when the voice profile is off. If QA accounting is not
        // allowed for this backend, the method does nothing after this check.
        check(OrkiVoiceProfile.enabled)
        if (OrkiPrivateVoiceCapabilities.qaAccountingAllowed(baseUrl)) {
            val body = JSONObject().put("reason", reason).toString().toByteArray(Charsets.UTF_8)
            // request already throws OrkiApiError on a non-2xx status. A 2xx body without "ok":
            // true fails this check instead.
            check(request("/api/qa/voice-rejected", body, "application/json", 3_000).optBoolean("ok")) {
                "QA rejected capture was not accounted"
            }
        }
    }

    /** Avisa a QA de la oferta de adopción y exige un acuse exacto. */
    fun reportRequestAdoptionOffer() {
        // Only a client without adoption input can report the offer, and only when every adoption
        // gate is open.
        check(
            OrkiRequestAdoptionHttp.requestAdoptionReady &&
                OrkiPrivateVoiceCapabilities.adoptionBackendAllowed(baseUrl) &&
                OrkiCamDaemonPolicy.Gates(
                    OrkiVoiceProfile.enabled,
                    OrkiCamShortReplyProfile.enabled,
                    true,
                ).ready &&
                adoptionInput == null
        )
        // Returns before the single-use flag is touched, so the flag is consumed only when
        // accounting applies.
        if (!OrkiPrivateVoiceCapabilities.qaAccountingAllowed(baseUrl)) return
        // The flag is set before the request goes out, so a failed attempt still uses it up, and a
        // retry throws.
        check(!adoptionOfferReported) { "QA offer relay is single-use" }
        adoptionOfferReported = true
        try {
            // The trace id must be a lowercase UUID. UUID.toString() yields lowercase hex, so this
            // holds unless traceId was reassigned to another format.
            require(Regex("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}").matches(traceId))
            val body = JSONObject()
                .put("traceId", traceId)
                .put("purpose", OrkiRequestAdoption.PURPOSE)
                .toString()
                .toByteArray(Charsets.UTF_8)
            val (status, ack) = requestWithStatus(
                "/api/qa/request-adoption-offer",
                body,
                "application/json",
                timeoutMs = 3_000,
                connectTimeoutMs = 2_000,
            )
            // The acknowledgement must have exactly six keys with these exact typed values. A
            // seventh key, or the string "true" in place of the boolean true, fails the check.
            check(
                status in 200..299 &&
                    ack.length() == 6 &&
                    ack.opt("qa") == true &&
                    ack.opt("traceId") == traceId &&
                    ack.opt("purpose") == OrkiRequestAdoption.PURPOSE &&
                    ack.opt("outcome") == "request_adoption_offer" &&
                    ack.opt("firstCaptureClosed") == true &&
                    ack.opt("executionConsent") == false
            ) { "QA offer acknowledgement did not match" }
        } catch (expired: OrkiSessionExpired) {
            // A session expiry passes through unchanged, so callers can still react to a 401.
            throw expired
        } catch (error: Exception) {
            // Any other failure becomes OrkiQaAdoptionOfferFailed without its cause: a network
            // error, the format requirement or a mismatched acknowledgement.
            throw OrkiQaAdoptionOfferFailed()
        }
    }

    /** Pide un token de STT en tiempo real con hasta 50 términos clave. */
    fun realtimeToken(): OrkiRealtimeTicket {
        val data = request(
            "/api/orki/realtime-token",
            "{}".toByteArray(Charsets.UTF_8),
            "application/json",
            6_000,
        )
        // A missing keyterms array counts as empty. Only the first 50 entries are read, each
        // through optString.
        val keyterms = data.optJSONArray("keyterms") ?: JSONArray()
        val terms = OrkiScribeRequest.terms(
            (0 until minOf(keyterms.length(), 50)).map { keyterms.optString(it) }
        )
        // When provider is absent it defaults to "scribe", which the next line rejects, so only an
        // explicit "soniox" is accepted.
        val provider = data.optString("provider", "scribe")
        require(provider == "soniox") { "Unknown STT provider" }
        // getString throws a JSONException if the response has no token.
        return OrkiRealtimeTicket(
            data.getString("token"),
            terms,
            data.optBoolean("filterBackgroundAudio", false),
            provider,
        )
    }

    private fun putConfirmationBinding(
        payload: JSONObject,
        expected: OrkiBriefConfirmation.CaptureBinding?,
    ) {
        // Without an expected binding the payload is left untouched. Otherwise the same three
        // field names are written that voiceTurn puts in its context.
        if (expected == null) return
        payload
            .put("confirmationBindingVersion", expected.proposal.serverBindingVersion)
            .put("expectedProposalToken", expected.proposal.token)
            .put("expectedProposalDigest", expected.proposal.serverArgsDigest)
    }

    /** Comprueba que la respuesta repite el binding de confirmación esperado. */
    fun echoesConfirmationBinding(
        data: JSONObject,
        expected: OrkiBriefConfirmation.CaptureBinding,
    ): Boolean {
        val echoed = data.optJSONObject("confirmationBinding") ?: return false
        // The version is compared as a number, so 1 and 1.0 match. A string "1" fails the cast and
        // gives false.
        val version = echoed.opt("version") as? Number ?: return false
        // The other fields are compared with ==, so their JSON types must match exactly. The
        // conversation is checked against the binding's scope, not this client's conversationId.
        return version.toDouble() == expected.proposal.serverBindingVersion.toDouble() &&
            echoed.opt("proposalToken") == expected.proposal.token &&
            echoed.opt("proposalDigest") == expected.proposal.serverArgsDigest &&
            echoed.opt("conversationId") == expected.scope.conversation
    }

    /** Respuesta final sin acción, que cierra la conversación y repite el binding esperado. */
    fun isBoundNoEffectFinal(
        data: JSONObject,
        expected: OrkiBriefConfirmation.CaptureBinding,
    ): Boolean {
        // Only a cancellation, or an outcome whose executionStatus is completed or uncertain,
        // counts as taking no effect.
        val noEffectKind = data.opt("kind") == "cancelled" ||
            (data.opt("kind") == "outcome" &&
                data.opt("executionStatus") in setOf("completed", "uncertain"))
        // The action key must be present with a JSON null value, because an absent key fails
        // has(). endConversation must be the boolean true.
        return noEffectKind &&
            data.has("action") && data.isNull("action") &&
            data.opt("endConversation") == true &&
            echoesConfirmationBinding(data, expected)
    }

    /**
     * Turno de voz: sube el contexto y el transcript como multipart y devuelve
     * el JSON final del servidor.
     */
    fun voiceTurn(
        transcript: String,
        history: JSONArray,
        focus: JSONObject?,
        requireWakeWord: Boolean,
        expectedProposalToken: String? = null,
        expectedProposalDigest: String? = null,
        confirmationBindingVersion: Int? = null,
        onAccepted: () -> Unit = {},
    ): JSONObject {
        val started = android.os.SystemClock.elapsedRealtime()
        // inlineConfirmed starts true and is switched to false only for an adoption submission.
        val context = JSONObject()
            .put("conversationId", conversationId)
            .put("view", "mobile")
            .put("habitat", "dashboard")
            .put("history", history)
            .put("voiceDaemon", true)
            .put("requireWakeWord", requireWakeWord)
            .put("inlineVoice", true)
            .put("inlineConfirmed", true)
        // A local copy of adoptionInput, so the null check below smart-casts.
        val request = adoptionInput
        if (request != null) {
            // The flag is set before validation and upload, so a failed require or a network error
            // still blocks any retry on this client.
            check(!adoptionSubmitted) { "El pedido adoptado ya se presentó; no se reintenta." }
            adoptionSubmitted = true
            // The adopted turn must carry exactly the request's body as transcript, with no wake
            // word, history, focus or confirmation binding.
            require(
                transcript == request.body &&
                    conversationId == OrkiRequestAdoptionHttp.conversation(request) &&
                    !requireWakeWord &&
                    history.length() == 0 &&
                    focus == null &&
                    expectedProposalToken == null &&
                    expectedProposalDigest == null &&
                    confirmationBindingVersion == null
            )
            // La adopción viaja sin historial ni foco.
            context.remove("history")
            context.remove("focus")
            context
                .put("requestInputMode", "MAIN_REQUEST_ADOPTION_V1")
                .put("requestAdoption", OrkiRequestAdoptionHttp.receipt(request))
                .put("inlineConfirmed", false)
        } else if (focus != null) context.put("focus", focus)
        // If any one of the three binding values is given, all three must be valid together. For
        // example, a token with a null digest throws IllegalArgumentException.
        if (
            expectedProposalToken != null ||
            expectedProposalDigest != null ||
            confirmationBindingVersion != null
        ) {
            // Rules: a non-blank token that is not the literal "null", a digest of exactly 64
            // lowercase hex characters, and version 1.
            require(
                !expectedProposalToken.isNullOrBlank() &&
                    expectedProposalToken != "null" &&
                    expectedProposalDigest?.matches(Regex("[a-f0-9]{64}")) == true &&
                    confirmationBindingVersion == 1
            )
            context
                .put("expectedProposalToken", expectedProposalToken)
                .put("expectedProposalDigest", expectedProposalDigest)
                .put("confirmationBindingVersion", confirmationBindingVersion)
        }
        // The boundary is "orki" followed by the current nanoTime, for example orki123456789.
        val boundary = "orki" + System.nanoTime()
        // Two parts: the context JSON as text, then the raw transcript bytes, closed by the final
        // delimiter.
        val body = ByteArrayOutputStream().apply {
            write(
                "--$boundary\r\nContent-Disposition: form-data; name=\"context\"\r\n\r\n$context\r\n"
                    .toByteArray(Charsets.UTF_8)
            )
            write(
                "--$boundary\r\nContent-Disposition: form-data; name=\"transcript\"\r\n\r\n"
                    .toByteArray(Charsets.UTF_8)
            )
            write(transcript.toByteArray(Charsets.UTF_8))
            write("\r\n--$boundary--\r\n".toByteArray(Charsets.UTF_8))
        }.toByteArray()
        // voiceTurnPrepMs covers only building the context and the body, not the network.
        timings.put("voiceTurnPrepMs", android.os.SystemClock.elapsedRealtime() - started)
        // Passing onAccepted (default {}) asks for NDJSON. keepInlineSpeech lets a result record
        // that carries speech leave its connection open for streamSpeech.
        val (status, data) = requestWithStatus(
            "/api/orki/voice-turn",
            body,
            "multipart/form-data; boundary=$boundary",
            timeoutMs = 90_000,
            onAccepted = onAccepted,
            timingPrefix = "voiceTurn",
            keepInlineSpeech = true,
        )
        timings.put("voiceTurnMs", android.os.SystemClock.elapsedRealtime() - started)
        // requestWithStatus already throws on an HTTP 401. This catches a 401 carried as the
        // status inside an NDJSON result record.
        if (status == 401) throw OrkiSessionExpired()
        // Any other non-2xx status, from the headers or from the result record, becomes
        // OrkiApiError, using the server's message or a default.
        if (status !in 200..299) {
            throw OrkiApiError(
                status,
                data.optString("error").ifBlank { "No pude completar el pedido de voz." },
            )
        }
        // A rejected first response must not leave its audio pending, or a later streamSpeech call
        // could still play it.
        if (request != null &&
            !OrkiRequestAdoptionHttp.firstResponseAllowed(data, request, conversationId)
        ) {
            // Primera respuesta no admitida para la adopción: se descarta el audio inline.
            discardInlineSpeech()
            throw OrkiExecutionReceipt.Incomplete()
        }
        // actMs is copied only when the server's timing object contains it.
        data.optJSONObject("timing")?.takeIf { it.has("actMs") }?.let {
            timings.put("actMs", it.get("actMs"))
        }
        return data
    }

    /**
     * Descarga el audio de [text] (o usa la voz inline pendiente) y lo entrega a
     * [player] mientras [alive] lo permita. Devuelve si la reproducción empezó.
     */
    fun streamSpeech(text: String, player: OrkiStreamingPlayer, alive: () -> Boolean): Boolean {
        // At most eight items wait in the queue. When the player falls behind, the download thread
        // waits in ofrecer, which slows the network read. An item is an audio ByteArray, an
        // Exception or the eof marker.
        val chunks = ArrayBlockingQueue<Any>(8)
        val parar = AtomicBoolean(false)
        // A fresh Any is equal only to itself, so the when branch below matches only this marker.
        val eof = Any()
        // Holds the connection in use, so the cleanup thread in finally can disconnect it while
        // the reader is still blocked.
        val conexion = AtomicReference<HttpURLConnection?>(null)
        // Inline speech is used only when its text matches; a mismatched pending one is closed and
        // a fresh download is made.
        val inline = takeInlineSpeech(text)
        timings.put("inlineSpeech", inline != null)

        // Offers in 100 ms attempts so the stop flag is checked between them. Once the flag is
        // set, the item is dropped.
        fun ofrecer(item: Any) {
            while (!parar.get() && !chunks.offer(item, 100, TimeUnit.MILLISECONDS)) {
                // Reintenta hasta que haya sitio o se pida parar.
            }
        }

        // Passes the stop flag as the predicate and decodes each audio string delivered from
        // Base64 before queuing it.
        fun readRecords(reader: BufferedReader) {
            readOrkiSpeechRecords(reader, { parar.get() }) { audio ->
                ofrecer(Base64.decode(audio, Base64.DEFAULT))
            }
        }

        val leer = Thread({
            var con: HttpURLConnection? = null
            try {
                // The inline path reuses the voice-turn connection and reader. use() closes the
                // reader, and finally disconnects the connection.
                if (inline != null) {
                    con = inline.conn
                    conexion.set(con)
                    inline.reader.use { fuenteLeida -> readRecords(fuenteLeida) }
                    ofrecer(eof)
                } else {
                    val nueva = (URL("$httpBase/api/orki/speak").openConnection() as HttpURLConnection).apply {
                        requestMethod = "POST"
                        connectTimeout = 3_000
                        readTimeout = 6_000
                        doOutput = true
                        setRequestProperty("Authorization", "Bearer $token")
                        setRequestProperty("Content-Type", "application/json")
                        setRequestProperty("Accept", "application/x-ndjson")
                        setRequestProperty("X-Orki-Trace-Id", traceId)
                    }
                    con = nueva
                    conexion.set(nueva)
                    // If the consumer already stopped, no request body is written. finally still
                    // disconnects.
                    if (parar.get()) return@Thread
                    nueva.outputStream.use { out ->
                        out.write(
                            JSONObject().put("text", text.take(4000)).toString()
                                .toByteArray(Charsets.UTF_8)
                        )
                    }
                    // The session expiry is caught below, queued, and rethrown on the caller's
                    // thread.
                    if (nueva.responseCode == 401) throw OrkiSessionExpired()
                    if (nueva.responseCode != 200) error("Voice HTTP ${nueva.responseCode}")
                    nueva.inputStream.bufferedReader(Charsets.UTF_8).use { fuenteLeida ->
                        if (nueva.contentType?.contains("ndjson") == true) {
                            readRecords(fuenteLeida)
                        } else {
                            val payload = JSONObject(fuenteLeida.readText())
                            val encoded = payload.optString("audio")
                            if (encoded.isBlank() || payload.optBoolean("fallback")) error("Check failed.")
                            ofrecer(Base64.decode(encoded, Base64.DEFAULT))
                        }
                    }
                    ofrecer(eof)
                }
            } catch (error: Exception) {
                // Every failure goes through the queue so the caller rethrows it. If stopping was
                // already requested, it is dropped.
                ofrecer(error)
            } finally {
                con?.disconnect()
            }
        }, "orki-voice-download")
        // A daemon thread does not keep the process alive if the download hangs.
        leer.isDaemon = true
        leer.start()
        val startedAt = android.os.SystemClock.elapsedRealtime()
        try {
            while (alive()) {
                val elapsedMs = android.os.SystemClock.elapsedRealtime() - startedAt
                // Deadlines: 40 s in total, or 6 s while player.started is still false. At 6.1 s
                // without a start the call throws.
                if (elapsedMs >= 40_000L || (!player.started && elapsedMs >= 6_000L)) {
                    error("Voice deadline")
                }
                // A null poll only loops again, so alive() and the deadlines are re-checked about
                // every 100 ms.
                when (val item = chunks.poll(100, TimeUnit.MILLISECONDS)) {
                    null -> Unit
                    is ByteArray -> player.append(item)
                    is Exception -> throw item
                    // At end of data the player is finished, and the result is whether playback
                    // ever started.
                    eof -> {
                        player.finish()
                        return player.started
                    }
                    else -> Unit
                }
            }
            // When alive() turns false the player is not finished and false is returned.
            return false
        } finally {
            // Sets the stop flag, interrupts the producer's wait, and disconnects on a separate
            // daemon thread rather than on the caller's.
            parar.set(true)
            leer.interrupt()
            Thread({ conexion.get()?.disconnect() }, "orki-voice-close")
                .apply { isDaemon = true }
                .start()
        }
    }

    private fun takeInlineSpeech(text: String): InlineSpeech? {
        val pending = synchronized(this) {
            // Both texts are trimmed before comparing, so "Hola " matches "Hola". The swap happens
            // under the same lock as every other write.
            inlineSpeech?.takeIf { it.text.trim() == text.trim() }?.also {
                inlineSpeech = null
            }
        }
        // A pending speech whose text differed is still stored, so it is closed here before a
        // fresh download.
        if (pending == null) discardInlineSpeech()
        return pending
    }

    /** Cancelar sonido pendiente significa no usarlo más y cerrar su conexión. */
    fun discardInlineSpeech() {
        // The pending speech is taken and cleared under the lock, so only one caller closes it.
        // With none pending the method returns at once.
        val pending = synchronized(this) {
            inlineSpeech.also { inlineSpeech = null }
        } ?: return
        // The reader close and the disconnect run on their own daemon thread.
        Thread({
            try {
                pending.reader.close()
            } catch (_: Exception) {
                // El cierre puede competir con el worker; el disconnect es el confinamiento real.
            }
            pending.conn.disconnect()
        }, "orki-inline-close").apply { isDaemon = true }.start()
    }

    /**
     * The text, connection and reader left open after a voice-turn result. Whoever takes them from
     * inlineSpeech closes both.
     */
    private class InlineSpeech(
        val text: String,
        val conn: HttpURLConnection,
        val reader: BufferedReader,
    )

    /** Envía los tiempos medidos en segundo plano; un fallo se ignora. */
    fun reportTimings() {
        /**
         * The body is serialized on the calling thread, so timings added afterwards are not sent.
         * The response status is never checked.
         */
        val body = timings.toString().toByteArray(Charsets.UTF_8)
        Thread(
            {
                try {
                    requestWithStatus(
                        "/api/orki/voice-metrics",
                        body,
                        "application/json",
                        timeoutMs = 3_000,
                    )
                } catch (_: Exception) {
                }
            },
            "orki-voice-metrics",
        ).apply { isDaemon = true }.start()
    }

    /**
     * Transcribe un WAV en el servidor.
     * Throws ante un fallo.
     */
    fun listen(wav: ByteArray): String {
        val boundary = "orki" + System.nanoTime()
        val body = ByteArrayOutputStream().apply {
            // One file part named "audio", with filename orki.wav and type audio/wav.
            write("--$boundary\r\n".toByteArray(Charsets.UTF_8))
            write(
                "Content-Disposition: form-data; name=\"audio\"; filename=\"orki.wav\"\r\n"
                    .toByteArray(Charsets.UTF_8)
            )
            write("Content-Type: audio/wav\r\n\r\n".toByteArray(Charsets.UTF_8))
            write(wav)
            write("\r\n--$boundary--\r\n".toByteArray(Charsets.UTF_8))
        }.toByteArray()
        val data = request(
            "/api/orki/listen",
            body,
            "multipart/form-data; boundary=$boundary",
            timeoutMs = 40_000,
        )
        // A response without text yields "".
        return data.optString("text").trim()
    }

    /** Turno de texto por /api/orki/act; no disponible durante una adopción. */
    fun act(
        message: String,
        history: JSONArray,
        focus: JSONObject?,
        expected: OrkiBriefConfirmation.CaptureBinding? = null,
    ): JSONObject {
        // An adopted request can never be resent through the text endpoint.
        check(adoptionInput == null) {
            "La adopción no admite fallback ni replay por act."
        }
        val payload = JSONObject()
            .put("message", message)
            .put("trigger", "chat")
            .put("view", "mobile")
            .put("habitat", "dashboard")
            .put("history", history)
            .put("conversationId", conversationId)
        // Un foco vacío no se envía.
        if (focus != null && focus.length() > 0) payload.put("focus", focus)
        putConfirmationBinding(payload, expected)
        // request turns any non-2xx status into OrkiApiError.
        return request("/api/orki/act", payload.toString().toByteArray(Charsets.UTF_8), "application/json", 90_000)
    }

    /** Ejecuta/confirma una propuesta. Devuelve el código HTTP + el JSON crudo. */
    fun doAction(
        proposal: OrkiProposal,
        confirmed: Boolean,
        token: String?,
        userText: String?,
        focus: JSONObject?,
        expected: OrkiBriefConfirmation.CaptureBinding? = null,
    ): Pair<Int, JSONObject> {
        // In adoption mode only an unconfirmed ORKI_READ, with no token and no binding, may run.
        check(
            adoptionInput == null ||
                (proposal.capability == "ORKI_READ" && !confirmed && token == null && expected == null)
        ) { "Adoptar un pedido no confirma una escritura." }
        // En una conversación adoptada, una escritura exige confirmación audible,
        // texto del usuario y el binding exacto de la propuesta.
        require(
            !conversationId.startsWith("voz-adopt-") ||
                proposal.capability != "ORKI_WRITE" ||
                (confirmed && !proposal.needsScreen && !userText.isNullOrBlank() && expected != null)
        ) { "La escritura necesita otra confirmación audible y su propuesta exacta; el botón queda en la app." }
        val payload = JSONObject()
            .put("action", proposal.name)
            .put("args", proposal.args)
            .put("confirmed", confirmed)
            .put("conversationId", conversationId)
        // This token parameter is the confirmation token. It hides the session token only inside
        // this method; requestWithStatus still sends the class's session token.
        if (token != null) payload.put("confirmationToken", token)
        if (!userText.isNullOrBlank()) payload.put("userText", userText.trim())
        if (focus != null && focus.length() > 0) payload.put("focus", focus)
        // A bound reply must be confirmed and name the same token and action as the expected
        // proposal.
        if (expected != null) {
            require(
                confirmed &&
                    token == expected.proposal.token &&
                    proposal.name == expected.proposal.action
            ) { "A bound reply cannot execute another proposal" }
        }
        putConfirmationBinding(payload, expected)
        val started = android.os.SystemClock.elapsedRealtime()
        try {
            // Non-2xx statuses are returned, not thrown, except a 401, which requestWithStatus
            // raises as OrkiSessionExpired.
            return requestWithStatus(
                "/api/orki/do",
                payload.toString().toByteArray(Charsets.UTF_8),
                "application/json",
                timeoutMs = 60_000,
            )
        } finally {
            // doMs is recorded even when the request throws.
            timings.put("doMs", android.os.SystemClock.elapsedRealtime() - started)
        }
    }

    /**
     * Texto a audio en una sola respuesta. Devuelve null si falla o si el
     * servidor responde con fallback; una sesión caducada se propaga.
     */
    fun speak(text: String): ByteArray? {
        return try {
            val payload = JSONObject().put("text", text.take(4000))
            val data = request("/api/orki/speak", payload.toString().toByteArray(Charsets.UTF_8), "application/json", 30_000)
            val base64 = data.optString("audio")
            // The fallback flag takes priority over any audio. Blank audio also gives null.
            if (data.optBoolean("fallback")) null else if (base64.isNotBlank()) Base64.decode(base64, Base64.DEFAULT) else null
        } catch (expired: OrkiSessionExpired) {
            throw expired
        } catch (error: Exception) {
            // Every failure other than session expiry gives null, including OrkiApiError and
            // Base64 errors.
            null
        }
    }

    private fun request(path: String, body: ByteArray, contentType: String, timeoutMs: Int): JSONObject {
        val (status, data) = requestWithStatus(path, body, contentType, timeoutMs)
        // Returns the body only for 2xx. Otherwise the server's error text or a default message
        // goes into OrkiApiError.
        if (status >= 200 && status < 300) return data
        throw OrkiApiError(status, data.optString("error").ifBlank { "No pude conectarme con el CRM." })
    }

    private fun requestWithStatus(
        path: String,
        body: ByteArray,
        contentType: String,
        timeoutMs: Int,
        onAccepted: (() -> Unit)? = null,
        timingPrefix: String? = null,
        keepInlineSpeech: Boolean = false,
        connectTimeoutMs: Int = 15_000,
    ): Pair<Int, JSONObject> {
        val conn = (URL("$httpBase$path").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = connectTimeoutMs
            readTimeout = timeoutMs
            doOutput = true
            setRequestProperty("Authorization", "Bearer $token")
            setRequestProperty("Content-Type", contentType)
            // NDJSON is requested only when onAccepted is given, which only voiceTurn does.
            setRequestProperty(
                "Accept",
                if (onAccepted != null) "application/x-ndjson" else "application/json",
            )
            setRequestProperty("X-Orki-Trace-Id", traceId)
        }
        // Becomes true when the connection and reader are stored as inline speech. Both finally
        // blocks then leave them open.
        var inlineHandedOff = false
        try {
            val uploadStartedAt = android.os.SystemClock.elapsedRealtime()
            conn.outputStream.use { it.write(body) }
            val uploadFinishedAt = android.os.SystemClock.elapsedRealtime()
            timingPrefix?.let { timings.put("${it}UploadMs", uploadFinishedAt - uploadStartedAt) }
            // responseCode blocks until the headers arrive. HeadersMs measures from the end of the
            // upload to that point.
            val status = conn.responseCode
            val headersReceivedAt = android.os.SystemClock.elapsedRealtime()
            timingPrefix?.let { timings.put("${it}HeadersMs", headersReceivedAt - uploadFinishedAt) }
            // A 401 throws before any body is read.
            if (status == 401) throw OrkiSessionExpired()
            // For 4xx and 5xx the error stream is read. If it is null the body is treated as
            // empty.
            val stream = if (status in 200..399) conn.inputStream else conn.errorStream
            // Records are streamed only for a 2xx ndjson reply with onAccepted set. Any other
            // reply is read whole below.
            if (
                status in 200..299 &&
                onAccepted != null &&
                conn.contentType?.contains("ndjson") == true
            ) {
                val reader = stream?.bufferedReader()
                    ?: error("Empty voice stream")
                try {
                    var finalAccepted = false
                    while (true) {
                        // A stream that ends before a result or error record throws.
                        val line = reader.readLine() ?: error("Incomplete voice response")
                        // A line longer than 2,097,152 characters is refused.
                        require(line.length <= 2_097_152) { "Voice record too large" }
                        if (line.isBlank()) continue
                        val record = JSONObject(line)
                        when (record.optString("type")) {
                            "accepted" -> if (!finalAccepted) {
                                onAccepted?.invoke()
                                finalAccepted = true
                            }
                            "error" -> {
                                // An error record whose status is missing or outside 400..599 is
                                // reported as 500. A 401 becomes a session expiry.
                                val errorStatus = record.optInt("status", 500).takeIf { it in 400..599 } ?: 500
                                if (errorStatus == 401) throw OrkiSessionExpired()
                                throw OrkiApiError(
                                    errorStatus,
                                    record.optString("error").ifBlank { "No pude completar el pedido de voz." },
                                )
                            }
                            "result" -> {
                                val resultStatus = record.getInt("status")
                                // The result's own status is returned even if it is not 2xx, and
                                // the caller must check it. A status outside 200..599 throws.
                                require(resultStatus in 200..599)
                                val data = record.getJSONObject("data")
                                val inline = data.optJSONObject("inline")
                                val text = inline?.optString("text")?.trim().orEmpty()
                                if (
                                    keepInlineSpeech &&
                                        inline?.optBoolean("speech") == true &&
                                        text.isNotEmpty()
                                ) {
                                    // Any older pending speech is closed first. The rest of this
                                    // stream is then left unread for streamSpeech.
                                    discardInlineSpeech()
                                    synchronized(this) {
                                        inlineSpeech = InlineSpeech(text, conn, reader)
                                    }
                                    inlineHandedOff = true
                                }
                                return resultStatus to data
                            }
                            else -> Unit
                        }
                    }
                } finally {
                    if (!inlineHandedOff) reader.close()
                    timingPrefix?.let {
                        timings.put(
                            "${it}ReadMs",
                            android.os.SystemClock.elapsedRealtime() - headersReceivedAt,
                        )
                    }
                }
            }
            // A blank or unparseable body becomes an empty object, so the caller sees only the
            // status. For example, a 502 HTML page yields (502, {}) and request() throws with its
            // default message.
            val raw = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            val data = try {
                if (raw.isNotBlank()) JSONObject(raw) else JSONObject()
            } catch (_: Exception) {
                JSONObject()
            }
            timingPrefix?.let {
                timings.put("${it}ReadMs", android.os.SystemClock.elapsedRealtime() - headersReceivedAt)
            }
            return status to data
        } finally {
            // Si la voz inline se quedó con la conexión, se cierra al consumirla o descartarla.
            if (!inlineHandedOff) conn.disconnect()
        }
    }
}
