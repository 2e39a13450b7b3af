// Replaces the IM server for this project (no IM server can be had here). Starts the HTTP JSON API
// (ImHttpApi) and the WebSocket endpoint (ImWsServer) on loopback, over one in-memory ImStore.
// In a test: ImServer server = ImServer.start(); server.baseUrl(); server.wsUrl(); server.issueToken("10001", "Ann", "");
// From one command: mvn -B -o -q exec:java -Dexec.classpathScope=test -Dexec.mainClass=imstub.ImServer
package imstub;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ImServer implements AutoCloseable {

    /** s3rver's address and bucket (stubs/s3rver/start.sh); uploads and media URLs point there. */
    static final String S3_ENDPOINT = setting("im.s3.endpoint", "IM_S3_ENDPOINT", "http://127.0.0.1:4568");
    static final String S3_BUCKET = setting("im.s3.bucket", "IM_S3_BUCKET", "im-media");
    static final String S3_REGION = "us-east-1";

    private final ImStore store = new ImStore();
    private final HttpServer http;
    final ImWsServer ws;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "im-stub-http");
        t.setDaemon(true);
        return t;
    });

    private ImServer(int httpPort, int wsPort) throws IOException {
        ws = new ImWsServer(store, wsPort);
        try {
            ws.startAndWait();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 0);
        http.createContext("/", new ImHttpApi(store, this));
        http.setExecutor(pool);
        http.start();
    }

    /** Starts on free loopback ports. */
    public static ImServer start() throws IOException {
        return start(0, 0);
    }

    public static ImServer start(int httpPort, int wsPort) throws IOException {
        return new ImServer(httpPort, wsPort);
    }

    /** The SDK's network baseUrl; the SDK adds /im-customer/ itself. */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** The SDK's wsUrl, with scheme and port so that the SDK adds neither. */
    public String wsUrl() {
        return "ws://127.0.0.1:" + ws.getPort() + "/ws";
    }

    public ImStore store() {
        return store;
    }

    /** A login token for the user (created when new), as the business API would hand it to the app. */
    public String issueToken(String userId, String nickname, String avatar) {
        return store.issueToken(userId, nickname, avatar);
    }

    /**
     * Signs the user out from the server side (as when its account is used elsewhere): every session gets
     * LOGOUT_RESPONSE{message, reason_code = code} with header{code, success = false}, then its connection is closed.
     */
    public void kick(String userId, int code, String message) {
        ws.kick(userId, code, message);
    }

    /** Where uploaded objects are read back: s3rver's path-style bucket URL. */
    String mediaDomain() {
        return S3_ENDPOINT + "/" + S3_BUCKET;
    }

    /** An STS-style upload ticket that points the SDK's S3 client at s3rver (path-style, its default keys). */
    Map<String, Object> uploadTicket(String type, String fileType) {
        Map<String, Object> t = new LinkedHashMap<>();
        String folder = type.trim().toLowerCase(Locale.ROOT);
        String ext = fileType == null || fileType.isBlank() ? "" : "." + fileType.trim().toLowerCase(Locale.ROOT);
        t.put("accessKeyId", "S3RVER");
        t.put("accessKeySecret", "S3RVER");
        t.put("securityToken", UUID.randomUUID().toString());
        t.put("endpoint", S3_ENDPOINT);
        t.put("baseUrl", mediaDomain());
        t.put("bucket", S3_BUCKET);
        t.put("region", S3_REGION);
        t.put("path", folder);
        t.put("objectKey", S3_BUCKET + "/" + folder + "/" + UUID.randomUUID().toString().replace("-", "") + ext);
        t.put("expiration", System.currentTimeMillis() + 3_600_000L);
        return t;
    }

    @Override
    public void close() {
        http.stop(0);
        pool.shutdownNow();
        try {
            ws.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static String setting(String property, String env, String fallback) {
        String v = System.getProperty(property);
        if (v == null || v.isBlank()) v = System.getenv(env);
        return v == null || v.isBlank() ? fallback : v.trim();
    }

    /** Runs until killed. Ports: -Dim.http.port (default 18080), -Dim.ws.port (default 18081). */
    public static void main(String[] args) throws Exception {
        ImServer server = start(Integer.parseInt(setting("im.http.port", "IM_HTTP_PORT", "18080")),
                Integer.parseInt(setting("im.ws.port", "IM_WS_PORT", "18081")));
        System.out.println("IM server replacement: baseUrl=" + server.baseUrl() + " wsUrl=" + server.wsUrl());
        Thread.currentThread().join();
    }
}
