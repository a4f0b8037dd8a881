// Stand-in for the app's backend https://voice-backend.example (OrkiVoiceApi; voice-service.md, "Outside
// servers"), served by StandIns. Every endpoint is POST under /api/orki/ and answers in the shapes that
// OrkiVoiceApi, OrkiProposal, OrkiRules, OrkiScreenHandoff and OrkiExecutionReceipt parse.
// Auth: any "Authorization: Bearer <token>" passes unless the token is blank or starts with "expired"
// (then 401, which OrkiVoiceApi turns into OrkiSessionExpired).
// The brain behind voice-turn (and act) can't be rebuilt; it answers from the transcript, leading wake word
// removed (requireWakeWord is not enforced):
//   - "sí/dale/confirmo..." while a voice proposal waits in the conversation (or is named by
//     expectedProposalToken) confirms it: executed at once with an inline `do` receipt when the context says
//     inlineConfirmed and no binding is named, else handed back confirmed for /api/orki/do; "no/cancelá..."
//     cancels it (kind cancelled, action null). A request naming expectedProposalToken gets confirmationBinding echoed;
//   - completing many tasks ("completá todas las tareas", or 11..500 of them) -> a one-step screen plan
//     (contextual_plan_step, actionClass mass) that OrkiScreenHandoff.offer accepts;
//   - creating / completing a task -> a proposal (crear_tarea / completar_tarea, ORKI_WRITE, actionClass write)
//     that asks for confirmation, with confirmationBinding {version 1, proposalToken, proposalDigest,
//     conversationId}; /api/orki/do with its token and confirmed=true reports done, once (then 409);
//   - anything else -> one line that repeats what was asked; the wake word alone -> a question.
//   An adopted request (requestInputMode MAIN_REQUEST_ADOPTION_V1) also gets message, text and
//   act.requestAdoptionAcknowledgement as OrkiRequestAdoptionHttp.firstResponseAllowed reads them.
// voice-turn answers NDJSON (accepted, result, then with data.inline.speech the audio lines and done); speak
// answers NDJSON audio lines or {audio, fallback:false}; listen answers {text} from SpeechToTextStandIn's
// transcript. The MP3 is silence: MPEG-1 Layer III frames, 32 kHz mono 32 kbit/s (144 bytes, 36 ms each),
// 60 ms per character of text, 0.3 s to 6 s.
package standin;

import static standin.StandIns.obj;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Normalizer;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import okhttp3.MediaType;
import okhttp3.MultipartReader;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class BackendStandIn {
    private static final Pattern WAKE = Pattern.compile("^\\W*(?:(?:ok[a-z]*|hola|oye|che|ey|hey|bueno|dale)[\\s,]+)?"
        + "h?or\\s?(?:k|qu|g)[iíy](?![\\p{L}\\p{N}_])[\\s,.:;!-]*", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    private static final Pattern YES = Pattern.compile("^(si|dale|confirmo|ok|okay|de una|hacelo|claro|correcto)\\b");
    private static final Pattern NO = Pattern.compile("^(no|cancela|cancelalo|deja|dejalo|mejor no)\\b");
    private static final Pattern MANY = Pattern.compile("\\b(complet|termin|cerr|marc)\\w*\\b.*\\b(todas|(\\d+) tareas)\\b");
    private static final Pattern CREATE = Pattern.compile("\\b(crea|crear|creame|agrega|agregame|anota|anotame|nueva)\\b.*\\btarea\\b\\s*(.*)");
    private static final Pattern COMPLETE = Pattern.compile("\\b(completa|completar|termina|terminar|marca)\\b.*\\btarea\\b\\s*(.*)");
    /** MPEG-1 Layer III, no CRC, 32 kbit/s, 32 kHz, no padding, mono; side info and main data all zero = silence. */
    private static final byte[] SILENT_FRAME = Arrays.copyOf(new byte[] {(byte) 0xFF, (byte) 0xFB, 0x18, (byte) 0xC0}, 144);

    private final Set<String> sttKeys;
    /** Proposal token -> proposal, for every proposal issued (voice and screen). */
    private final Map<String, JSONObject> issued = new ConcurrentHashMap<>();
    /** Conversation id -> token of the voice proposal waiting for a spoken yes/no. */
    private final Map<String, String> pending = new ConcurrentHashMap<>();
    private final Set<String> executed = ConcurrentHashMap.newKeySet();

    BackendStandIn(Set<String> sttKeys) {
        this.sttKeys = sttKeys;
    }

    MockResponse answer(String path, RecordedRequest request) {
        byte[] body = request.getBody().readByteArray();
        String type = request.getHeader("Content-Type");
        Map<String, Object> parts = type != null && type.startsWith("multipart/") ? multipart(type, body) : null;
        StandIns.record(path, request.getHeaders(), summary(type, body, parts));
        if (!"POST".equals(request.getMethod())) return json(405, obj("error", "Method not allowed"));
        String auth = String.valueOf(request.getHeader("Authorization"));
        String token = auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
        if (token.isEmpty() || token.startsWith("expired")) return json(401, obj("error", "Sesión vencida"));
        boolean ndjson = String.valueOf(request.getHeader("Accept")).contains("ndjson");
        String text = new String(body, StandardCharsets.UTF_8);
        try {
            switch (path) {
                case "/api/orki/realtime-token":
                    String key = "standin-rt-" + UUID.randomUUID();
                    sttKeys.add(key);
                    return json(200, obj("token", key, "provider", "soniox", "keyterms", new JSONArray().put("Orki").put("tarea"),
                        "filterBackgroundAudio", false, "expiresInSeconds", 300));
                case "/api/orki/voice-turn":
                    if (parts == null || !(parts.get("transcript") instanceof String) || !(parts.get("context") instanceof String)) {
                        return json(400, obj("error", "Faltan el contexto o el transcript."));
                    }
                    JSONObject data = turn((String) parts.get("transcript"), new JSONObject((String) parts.get("context")));
                    if (!ndjson) return json(200, data);
                    StringBuilder out = new StringBuilder(obj("type", "accepted") + "\n" + obj("type", "result", "status", 200, "data", data) + "\n");
                    JSONObject inline = data.optJSONObject("inline");
                    return ndjson(inline != null && inline.optBoolean("speech") ? audioLines(out, inline.optString("text")) : out);
                case "/api/orki/speak":
                    String say = new JSONObject(text).optString("text").trim();
                    if (say.isEmpty()) return json(400, obj("error", "Falta el texto."));
                    if (ndjson) return ndjson(audioLines(new StringBuilder(), say));
                    return json(200, obj("audio", Base64.getEncoder().encodeToString(mp3(say)), "fallback", false));
                case "/api/orki/act":
                    JSONObject payload = new JSONObject(text);
                    return json(200, turn(payload.optString("message"), payload));
                case "/api/orki/do":
                    return doAction(new JSONObject(text));
                case "/api/orki/listen":
                    Object wav = parts == null ? null : parts.get("audio");
                    if (!(wav instanceof byte[]) || !new String((byte[]) wav, StandardCharsets.ISO_8859_1).startsWith("RIFF")) {
                        return json(400, obj("error", "Falta el audio WAV."));
                    }
                    return json(200, obj("text", SpeechToTextStandIn.claim()));
                case "/api/orki/voice-metrics":
                    return json(200, obj("ok", true));
                default:
                    return json(404, obj("error", "Not found"));
            }
        } catch (JSONException e) {
            return json(400, obj("error", "JSON inválido"));
        }
    }

    /** The data of one voice or text turn; context carries conversationId, the inline flags and the binding fields. */
    private JSONObject turn(String transcript, JSONObject context) throws JSONException {
        String conversation = context.optString("conversationId", "voz");
        Matcher wake = WAKE.matcher(transcript);
        String asked = (wake.find() ? transcript.substring(wake.end()) : transcript).trim();
        String folded = Normalizer.normalize(asked.toLowerCase(Locale.ROOT), Normalizer.Form.NFD)
            .replaceAll("\\p{M}+", "").replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
        String expected = context.optString("expectedProposalToken", "");
        String waiting = expected.isEmpty() ? pending.remove(conversation) : expected;
        pending.remove(conversation);
        JSONObject proposal = waiting == null || executed.contains(waiting) ? null : issued.get(waiting);
        Matcher create = CREATE.matcher(folded);
        Matcher complete = COMPLETE.matcher(folded);
        JSONObject data;
        if (proposal != null && YES.matcher(folded).find()) {
            JSONObject action = new JSONObject(proposal.toString()).put("userConfirmation", true);
            // A bound reply (expectedProposalToken) gets the confirmed proposal back for a bound /api/orki/do.
            if (context.optBoolean("inlineConfirmed") && expected.isEmpty() && executed.add(waiting)) {
                String summary = done(action);
                data = reply("outcome", summary, false).put("executionStatus", "completed").put("action", action)
                    .put("inline", obj("do", obj("status", 200, "confirmed", true, "data", obj("ok", true, "summary", summary))));
            } else {
                data = reply("answer", "Dale, lo hago.", false).put("action", action).put("endConversation", false);
            }
        } else if (proposal != null && NO.matcher(folded).find()) {
            data = reply("cancelled", "Listo, no hago nada.", false);
        } else if (folded.isEmpty()) {
            data = reply("question", "¿Sí? Decime qué necesitás.", true);
        } else if (MANY.matcher(folded).find() && !create.find()) {
            data = screenPlan(folded, conversation);
        } else if (create.reset().find() || complete.find()) {
            boolean creating = create.reset().find();
            String title = (creating ? create : complete).group(2).replaceFirst("^(para|de|que|llamada)\\s+", "").trim();
            title = title.isEmpty() ? "sin título" : title;
            String prompt = creating ? "¿Creo la tarea «" + title + "»?" : "¿Marco como completada la tarea «" + title + "»?";
            String token = "standin-p-" + UUID.randomUUID();
            // No explicit user intent: the app reads the proposal back and waits for the "Sí".
            JSONObject action = obj("name", creating ? "crear_tarea" : "completar_tarea", "args", obj(creating ? "titulo" : "tarea", title),
                "prompt", prompt, "token", token, "confirm", true, "capability", "ORKI_WRITE", "actionClass", "write", "kind", "write",
                "userConfirmation", false, "explicitUserIntent", false);
            issued.put(token, action);
            pending.put(conversation, token);
            data = reply("confirmation", prompt, true).put("action", action).put("confirmationBinding", binding(action, conversation));
        } else {
            data = reply("answer", "Entendí: " + asked, false);
        }
        if (!expected.isEmpty() && issued.containsKey(expected)) data.put("confirmationBinding", binding(issued.get(expected), conversation));
        if ("MAIN_REQUEST_ADOPTION_V1".equals(context.optString("requestInputMode"))) {
            JSONObject receipt = context.optJSONObject("requestAdoption");
            JSONObject ack = new JSONObject(receipt == null ? "{}" : receipt.toString()).put("conversationId", conversation);
            data.put("message", transcript).put("text", transcript).put("act", obj("requestAdoptionAcknowledgement", ack, "action", data.opt("action")));
            data.remove("inline");
        }
        if (context.optBoolean("inlineVoice")) {
            JSONObject inline = data.optJSONObject("inline");
            data.put("inline", (inline == null ? new JSONObject() : inline).put("speech", true).put("text", data.getString("say")));
        }
        return data.put("timing", obj("actMs", 1));
    }

    /** A reply line; closing ones end the conversation and carry no action. */
    private static JSONObject reply(String kind, String say, boolean expectsReply) {
        return obj("ok", true, "kind", kind, "say", say, "summary", say, "expectsReply", expectsReply, "endConversation", !expectsReply,
            "action", JSONObject.NULL);
    }

    /** A one-step completar_tareas plan for 11..500 tasks (12 unless the request names a count), as OrkiScreenHandoff.offer reads it. */
    private JSONObject screenPlan(String folded, String conversation) throws JSONException {
        Matcher many = MANY.matcher(folded);
        many.find();
        int count = many.group(3) == null ? 12 : Math.max(11, Math.min(500, Integer.parseInt(many.group(3))));
        String planId = "plan-" + UUID.randomUUID();
        String token = "standin-p-" + UUID.randomUUID();
        JSONArray ids = new JSONArray();
        JSONArray titles = new JSONArray();
        for (int i = 1; i <= count; i++) {
            ids.put("task-" + i);
            titles.put("Tarea " + i);
        }
        String prompt = "Tenés " + count + " tareas para completar. Confirmalas en la pantalla.";
        JSONObject action = obj("name", "contextual_plan_step", "args", obj("planId", planId, "stepId", "step-1", "revision", 1),
            "prompt", prompt, "token", token, "confirm", true, "capability", "ORKI_WRITE", "actionClass", "mass", "kind", "write",
            "userConfirmation", false, "voiceConfirmationAllowed", false);
        issued.put(token, action);
        JSONObject batch = obj("count", count, "args", obj("taskIds", ids, "titles", titles,
            "scope", obj("organizationId", "org-standin", "assignedToId", "user-standin"), "snapshot", sha256(ids.toString())));
        JSONObject step = obj("id", "step-1", "action", "completar_tareas", "status", "pending_confirmation", "confirmationToken", token,
            "receipt", JSONObject.NULL, "executionKey", JSONObject.NULL, "tool", obj("capability", "ORKI_WRITE", "actionClass", "mass"),
            "batch", batch);
        JSONObject plan = obj("id", planId, "revision", 1, "updatedAt", System.currentTimeMillis(), "conversationId", conversation,
            "organizationId", "org-standin", "userId", "user-standin", "evaluation", obj("accepted", true),
            "clarification", JSONObject.NULL, "steps", new JSONArray().put(step));
        return reply("confirmation", prompt, false).put("action", action).put("plan", plan).put("endConversation", false);
    }

    private MockResponse doAction(JSONObject payload) {
        String token = payload.optString("confirmationToken", "");
        JSONObject proposal = issued.get(token);
        String error = proposal == null || !proposal.optString("name").equals(payload.optString("action"))
            || !payload.optString("expectedProposalToken", token).equals(token) ? "Esa propuesta ya no es válida."
            : !payload.optBoolean("confirmed") ? "Falta la confirmación."
            : !executed.add(token) ? "Esa propuesta ya se ejecutó." : null;
        return error != null ? json(409, obj("ok", false, "error", error)) : json(200, obj("ok", true, "summary", done(proposal)));
    }

    private static String done(JSONObject proposal) {
        JSONObject args = proposal.optJSONObject("args");
        switch (proposal.optString("name")) {
            case "crear_tarea": return "Listo, creé la tarea «" + args.optString("titulo") + "».";
            case "completar_tarea": return "Listo, completé la tarea «" + args.optString("tarea") + "».";
            default: return "Listo, hecho.";
        }
    }

    private static JSONObject binding(JSONObject action, String conversation) {
        return obj("version", 1, "proposalToken", action.optString("token"),
            "proposalDigest", sha256(String.valueOf(action.optJSONObject("args"))), "conversationId", conversation);
    }

    /** Silent MP3 whose length follows the text: 60 ms a character, 0.3 s to 6 s, 36 ms frames. */
    static byte[] mp3(String text) {
        int frames = (Math.max(300, Math.min(6_000, text.length() * 60)) + 35) / 36;
        byte[] out = new byte[frames * SILENT_FRAME.length];
        for (int i = 0; i < frames; i++) System.arraycopy(SILENT_FRAME, 0, out, i * SILENT_FRAME.length, SILENT_FRAME.length);
        return out;
    }

    /** Appends {"type":"audio"} lines (8 frames each) and {"type":"done"}. */
    private static StringBuilder audioLines(StringBuilder out, String text) {
        StandIns.voiced = text;
        byte[] audio = mp3(text);
        for (int at = 0; at < audio.length; at += 8 * SILENT_FRAME.length) {
            byte[] piece = Arrays.copyOfRange(audio, at, Math.min(audio.length, at + 8 * SILENT_FRAME.length));
            out.append(obj("type", "audio", "audio", Base64.getEncoder().encodeToString(piece))).append('\n');
        }
        return out.append(obj("type", "done")).append('\n');
    }

    /** Multipart fields: text parts as String, file parts (with a filename) as byte[]; null when unreadable. */
    private static Map<String, Object> multipart(String type, byte[] body) {
        MediaType media = MediaType.parse(type);
        String boundary = media == null ? null : media.parameter("boundary");
        if (boundary == null) return null;
        Map<String, Object> parts = new LinkedHashMap<>();
        try (MultipartReader reader = new MultipartReader(new Buffer().write(body), boundary)) {
            for (MultipartReader.Part part = reader.nextPart(); part != null; part = reader.nextPart()) {
                String disposition = String.valueOf(part.headers().get("Content-Disposition"));
                Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(disposition);
                byte[] bytes = part.body().readByteArray();
                if (name.find()) parts.put(name.group(1), disposition.contains("filename=") ? bytes : new String(bytes, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            return null;
        }
        return parts;
    }

    private static String summary(String type, byte[] body, Map<String, Object> parts) {
        if (parts == null) {
            String text = new String(body, StandardCharsets.UTF_8);
            return type == null || !type.contains("json") ? "<" + body.length + " bytes " + type + ">"
                : text.length() > 4000 ? text.substring(0, 4000) + "…" : text;
        }
        StringBuilder out = new StringBuilder();
        parts.forEach((name, value) -> out.append(name).append('=')
            .append(value instanceof byte[] ? "<" + ((byte[]) value).length + " bytes>" : value).append("; "));
        return out.toString().trim();
    }

    static String sha256(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static MockResponse json(int status, JSONObject body) {
        return new MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString());
    }

    private static MockResponse ndjson(StringBuilder lines) {
        return new MockResponse().setHeader("Content-Type", "application/x-ndjson; charset=utf-8").setBody(lines.toString());
    }
}
