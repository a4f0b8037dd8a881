// Stand-in for the voice service's two outside servers (design: voice-service.md, "Outside servers"):
//   - the app backend https://voice-backend.example (OrkiVoiceApi, HttpURLConnection): BackendStandIn;
//   - the realtime speech-to-text WebSocket https://stt-rt.soniox.com/transcribe-websocket (OrkiRealtimeStt,
//     OkHttp): SpeechToTextStandIn.
// One MockWebServer with TLS on 127.0.0.1:443 answers for both names (routed by path); when another run on
// this machine already holds that port, it takes the next free 127.0.0.x (up to .20). Its certificate, signed
// by a root generated at start, names both hosts. start() writes into ${standin.dir} (default target/standin;
// give parallel runs their own) a hosts file (both names -> that address) and a PKCS12 trust store
// (password "changeit") holding the root, so a run reaches the stand-in by JVM settings only, with no change
// to the app's code:
//   -Djdk.net.hosts.file=target/standin/hosts
//   -Djavax.net.ssl.trustStore=target/standin/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit
//   -Djavax.net.ssl.trustStoreType=PKCS12
// The JVM reads these lazily (first name lookup, first default trust manager), so start() must run before
// any HTTPS client of the app is built (OrkiRealtimeStt's shared OkHttpClient reads the trust store when the
// class is first used). Conscrypt as provider #1 (as Robolectric installs it) honours the trust store too.
// With the hosts file set, every name lookup goes to that file: it also lists localhost. Property
// standin.port (default 443) moves the port, for tests with their own clients only. State is static, so
// one per class loader: call start(), say() and requests() from the same side (e.g. inside the sandbox).
// requests() records every request (path, headers, body summary), and under the speech-to-text path the
// socket's config, end and error events; voiced() tells the text of the speech the backend streamed last.
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import okhttp3.Headers;
import okhttp3.Protocol;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import org.json.JSONException;
import org.json.JSONObject;

public final class StandIns {
    public static final String BACKEND_HOST = "voice-backend.example";
    public static final String STT_HOST = "stt-rt.soniox.com";
    public static final String STT_PATH = "/transcribe-websocket";
    public static final String TRUST_STORE_PASSWORD = "changeit";

    /** One recorded request or speech-to-text event: path, headers (first value of each), body summary. */
    public record Recorded(String path, Map<String, String> headers, String body) {
    }

    private static final List<Recorded> REQUESTS = new CopyOnWriteArrayList<>();
    static volatile String voiced;
    private static StandIns running;

    /** Realtime API keys issued by /api/orki/realtime-token; the speech-to-text side accepts only these. */
    private final Set<String> sttKeys = ConcurrentHashMap.newKeySet();
    private final BackendStandIn backend = new BackendStandIn(sttKeys);
    private final Path dir;
    private MockWebServer server;
    private String address;

    private StandIns(Path dir) {
        this.dir = dir;
    }

    /** Starts the stand-in once (later calls return the running one) and writes the hosts file and trust store. */
    public static synchronized StandIns start() throws IOException {
        if (running != null) return running;
        StandIns started = new StandIns(Paths.get(System.getProperty("standin.dir", "target/standin")).toAbsolutePath());
        started.begin(Integer.getInteger("standin.port", 443));
        running = started;
        return started;
    }

    private void begin(int port) throws IOException {
        HeldCertificate root = new HeldCertificate.Builder().certificateAuthority(0).commonName("Orki stand-in root").build();
        HeldCertificate leaf = new HeldCertificate.Builder().signedBy(root).commonName(BACKEND_HOST)
            .addSubjectAlternativeName(BACKEND_HOST).addSubjectAlternativeName(STT_HOST).build();
        HandshakeCertificates certificates = new HandshakeCertificates.Builder().heldCertificate(leaf, root.certificate()).build();
        Dispatcher dispatcher = new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getRequestUrl() != null ? request.getRequestUrl().encodedPath() : request.getPath();
                return STT_PATH.equals(path) ? SpeechToTextStandIn.upgrade(request, sttKeys) : backend.answer(path, request);
            }
        };
        for (int last = 1; server == null; last++) {
            MockWebServer candidate = new MockWebServer();
            candidate.useHttps(certificates.sslSocketFactory(), false);
            candidate.setProtocols(List.of(Protocol.HTTP_1_1));
            candidate.setDispatcher(dispatcher);
            try {
                candidate.start(InetAddress.getByAddress(new byte[] {127, 0, 0, (byte) last}), port);
                server = candidate;
                address = "127.0.0." + last;
            } catch (BindException busy) {
                if (last == 20) throw busy;
            }
        }
        Files.createDirectories(dir);
        Files.write(hostsFile(), (address + " " + BACKEND_HOST + " " + STT_HOST + "\n127.0.0.1 localhost\n").getBytes(StandardCharsets.US_ASCII));
        try (OutputStream out = Files.newOutputStream(trustStore())) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(null, null);
            store.setCertificateEntry("orki-standin-root", root.certificate());
            store.store(out, TRUST_STORE_PASSWORD.toCharArray());
        } catch (GeneralSecurityException e) {
            throw new IOException("Cannot write the stand-in trust store", e);
        }
    }

    /** Everything received so far, oldest first. */
    public static List<Recorded> requests() {
        return List.copyOf(REQUESTS);
    }

    public static void clearRequests() {
        REQUESTS.clear();
    }

    /** The text of the speech the backend streamed last (a voice turn's inline speech or /api/orki/speak); null before any. */
    public static String voiced() {
        return voiced;
    }

    public int port() {
        return server.getPort();
    }

    /** The loopback address the names point at: 127.0.0.1, or the next free 127.0.0.x when another run holds the port. */
    public String address() {
        return address;
    }

    public Path hostsFile() {
        return dir.resolve("hosts");
    }

    public Path trustStore() {
        return dir.resolve("truststore.p12");
    }

    /** Stops the server; a later start() starts a new one (new certificate, same files rewritten). */
    public static synchronized void shutdown() throws IOException {
        if (running != null) running.server.shutdown();
        running = null;
    }

    static void record(String path, Headers headers, String body) {
        Map<String, String> copy = new LinkedHashMap<>();
        if (headers != null) for (String name : headers.names()) copy.put(name, headers.get(name));
        REQUESTS.add(new Recorded(path, Collections.unmodifiableMap(copy), body));
    }

    /** A JSONObject from key, value pairs; a null value leaves its key out. (Android's org.json throws checked exceptions.) */
    static JSONObject obj(Object... keyValues) {
        try {
            JSONObject out = new JSONObject();
            for (int i = 0; i < keyValues.length; i += 2) out.put((String) keyValues[i], keyValues[i + 1]);
            return out;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
