// Stand-in for the Soniox realtime speech-to-text WebSocket wss://stt-rt.soniox.com/transcribe-websocket
// (OrkiRealtimeStt; voice-service.md, "Outside servers"), served by StandIns on the same port.
// Protocol as OrkiRealtimeStt speaks it: the first text frame is the config (api_key, model, audio_format
// pcm_s16le, sample_rate 16000, num_channels 1, enable_endpoint_detection, enable_speaker_diarization,
// context.terms); then binary PCM frames; an empty text frame ends the audio. Answers, one per PCM frame:
//   {"tokens":[{"text","start_ms","end_ms","confidence","is_final","speaker"?}],"final_audio_proc_ms","total_audio_proc_ms"}
// with partial (is_final false) tokens; after the end frame one message with the final tokens, then one with
// "finished":true. The socket stays open (OrkiRealtimeStt cancels it; it reacts to onClosed only).
// Errors: {"error_code","error_type","error_message"}, then close: 401 "unauthenticated" for an api_key that
// /api/orki/realtime-token did not issue; 400 "invalid_request" for another audio format, rate or channel
// count, or audio before the config.
// Words cannot be recognised here: say(transcript) gives the words of the audio the microphone plays next.
// say() queues; a session claims the next queued transcript when it first hears voiced audio (one that hears
// only silence claims nothing and ends with no words); with the queue empty it reuses the last claimed one
// (a retry of the same audio, or the /api/orki/listen batch fallback, gets the same words).
// Timing: 20 ms frames; a frame is voiced when its RMS exceeds 3x the session's quiet level (10th percentile
// of frame RMS), bounded to 150..800; voiced frames at most 160 ms apart join a stretch; stretches under
// 60 ms are dropped. Words go evenly over the voiced stretches received so far (each word inside one
// stretch, never across a pause). While audio arrives one more word shows per 250 ms of voiced audio
// (partials); the end frame places all of them (finals). Tokens carry a leading space except the first, as
// Soniox's do, so the final tokens joined are the final text. Speaker "1" when the config asks for
// diarization. No "<end>"/"<fin>" control token: OrkiRealtimeStt sends enable_endpoint_detection false and
// never asks to finalize early, so neither would come.
package standin;

import static standin.StandIns.obj;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Set;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.ByteString;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SpeechToTextStandIn {
    private static final Deque<String> QUEUE = new ArrayDeque<>();
    private static String last = "";

    private SpeechToTextStandIn() {
    }

    /** Sets the words spoken in the audio the microphone plays next (queued; see the top of this file). */
    public static synchronized void say(String transcript) {
        QUEUE.add(transcript == null ? "" : transcript.trim());
    }

    /** Forgets the queued and the last transcript. */
    public static synchronized void forget() {
        QUEUE.clear();
        last = "";
    }

    static synchronized String claim() {
        if (!QUEUE.isEmpty()) last = QUEUE.poll();
        return last;
    }

    static MockResponse upgrade(RecordedRequest request, Set<String> keys) {
        StandIns.record(StandIns.STT_PATH, request.getHeaders(), "websocket upgrade");
        return new MockResponse().withWebSocketUpgrade(new Session(keys));
    }

    /** One realtime session; OkHttp calls it from one reader thread. */
    private static final class Session extends WebSocketListener {
        private final Set<String> keys;
        private final List<Double> levels = new ArrayList<>();
        private final short[] frame = new short[320];
        private int filled;
        private int lowByte = -1;
        private long bytes;
        private JSONObject config;
        private String[] words;
        private boolean ended;

        Session(Set<String> keys) {
            this.keys = keys;
        }

        @Override
        public void onMessage(WebSocket socket, String text) {
            if (ended) return;
            if (config == null) {
                try {
                    config = new JSONObject(text);
                } catch (JSONException e) {
                    fail(socket, 400, "invalid_request", "The first message must be the JSON config.");
                    return;
                }
                StandIns.record(StandIns.STT_PATH, null, "config " + text);
                if (!keys.contains(config.optString("api_key"))) {
                    fail(socket, 401, "unauthenticated", "Invalid or unknown API key.");
                } else if (!"pcm_s16le".equals(config.optString("audio_format")) || config.optInt("sample_rate") != 16_000
                    || config.optInt("num_channels") != 1) {
                    fail(socket, 400, "invalid_request", "Only pcm_s16le, 16000 Hz, 1 channel is supported here.");
                }
                return;
            }
            if (!text.isEmpty()) return;
            ended = true;
            JSONArray finals = tokens(words == null ? 0 : words.length, true);
            StringBuilder said = new StringBuilder();
            for (int i = 0; i < finals.length(); i++) said.append(finals.optJSONObject(i).optString("text"));
            StandIns.record(StandIns.STT_PATH, null, "end audio_ms=" + audioMs() + " voiced_ms=" + voicedMs(stretches()) + " text=" + said);
            socket.send(message(finals, null).toString());
            socket.send(message(new JSONArray(), true).toString());
        }

        @Override
        public void onMessage(WebSocket socket, ByteString audio) {
            if (ended) return;
            if (config == null) {
                fail(socket, 400, "invalid_request", "Audio arrived before the config.");
                return;
            }
            for (int i = 0; i < audio.size(); i++, bytes++) {
                if (lowByte < 0) {
                    lowByte = audio.getByte(i) & 0xff;
                    continue;
                }
                frame[filled++] = (short) (lowByte | (audio.getByte(i) << 8));
                lowByte = -1;
                if (filled < frame.length) continue;
                double sum = 0;
                for (short sample : frame) sum += (double) sample * sample;
                levels.add(Math.sqrt(sum / frame.length));
                filled = 0;
            }
            List<int[]> stretches = stretches();
            if (words == null && !stretches.isEmpty()) {
                String transcript = claim();
                words = transcript.isEmpty() ? new String[0] : transcript.split("\\s+");
            }
            int shown = words == null ? 0 : (int) Math.min(words.length, Math.ceil(voicedMs(stretches) / 250.0));
            socket.send(message(tokens(shown, false), null).toString());
        }

        /**
         * The first count words over the voiced stretches so far: word i goes to the stretch holding the middle
         * of its even share of the voiced time, and each stretch splits evenly among its words.
         */
        private JSONArray tokens(int count, boolean isFinal) {
            JSONArray out = new JSONArray();
            List<int[]> stretches = stretches();
            int total = voicedMs(stretches);
            if (count == 0 || total == 0) return out;
            int[] owner = new int[count];
            int[] owned = new int[stretches.size()];
            for (int i = 0; i < count; i++) {
                long middle = (2L * i + 1) * total / (2L * count);
                while (middle >= length(stretches.get(owner[i]))) middle -= length(stretches.get(owner[i]++));
                owned[owner[i]]++;
            }
            for (int i = 0, nth = 0; i < count; i++) {
                nth = i > 0 && owner[i] == owner[i - 1] ? nth + 1 : 0;
                int[] stretch = stretches.get(owner[i]);
                int start = stretch[0] * 20 + length(stretch) * nth / owned[owner[i]];
                int end = stretch[0] * 20 + length(stretch) * (nth + 1) / owned[owner[i]];
                out.put(obj("text", (i == 0 ? "" : " ") + words[i], "start_ms", start, "end_ms", end, "confidence", 0.99,
                    "is_final", isFinal, "speaker", config.optBoolean("enable_speaker_diarization") ? "1" : null));
            }
            return out;
        }

        /** Voiced stretches as [startFrame, endFrame) of 20 ms frames. */
        private List<int[]> stretches() {
            List<int[]> out = new ArrayList<>();
            double[] sorted = levels.stream().mapToDouble(Double::doubleValue).sorted().toArray();
            double threshold = sorted.length == 0 ? 0 : Math.max(150, Math.min(800, 3 * sorted[sorted.length / 10]));
            int[] current = null;
            for (int i = 0; i < sorted.length; i++) {
                if (levels.get(i) <= threshold) continue;
                if (current != null && i - current[1] < 9) {
                    current[1] = i + 1;
                    continue;
                }
                if (current != null && current[1] - current[0] >= 3) out.add(current);
                current = new int[] {i, i + 1};
            }
            if (current != null && current[1] - current[0] >= 3) out.add(current);
            return out;
        }

        private static int length(int[] stretch) {
            return (stretch[1] - stretch[0]) * 20;
        }

        private static int voicedMs(List<int[]> stretches) {
            return stretches.stream().mapToInt(Session::length).sum();
        }

        private int audioMs() {
            return (int) (bytes / 32);
        }

        private JSONObject message(JSONArray tokens, Boolean finished) {
            return obj("tokens", tokens, "final_audio_proc_ms", ended ? audioMs() : 0, "total_audio_proc_ms", audioMs(),
                "finished", finished);
        }

        private void fail(WebSocket socket, int code, String type, String message) {
            ended = true;
            StandIns.record(StandIns.STT_PATH, null, "error " + code + " " + type);
            socket.send(obj("tokens", new JSONArray(), "error_code", code, "error_type", type, "error_message", message).toString());
            socket.close(1000, type);
        }
    }
}
