// Stand-in for the Kasab membership server, used by tests and the start example.
// A Connect-RPC unary JSON server on 127.0.0.1 (JDK HttpServer + Gson): POST
// /membership.v1.<Service>/<Method> with a JSON body; errors answer {"code", "message"} with the
// HTTP status Connect uses. It also serves the media upload (PUT /upload/<id>?token=…), the media
// downloads (GET /media/<id>, /media/<id>/thumb) and a push outbox per registered device token
// (GET /push-outbox?token=…) that the host's part can hand to the app as FCM data messages.
package kasab.stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import kasab.stub.State.Account;
import kasab.stub.State.Session;

public final class KasabStubServer {
    /** Connect's code → HTTP status table, plus the app's own error codes for sign-in and step-up. */
    private static final Map<String, Integer> HTTP_STATUS = Map.ofEntries(
            Map.entry("canceled", 499), Map.entry("unknown", 500), Map.entry("invalid_argument", 400),
            Map.entry("deadline_exceeded", 504), Map.entry("not_found", 404), Map.entry("already_exists", 409),
            Map.entry("permission_denied", 403), Map.entry("resource_exhausted", 429),
            Map.entry("failed_precondition", 400), Map.entry("aborted", 409), Map.entry("out_of_range", 400),
            Map.entry("unimplemented", 501), Map.entry("internal", 500), Map.entry("unavailable", 503),
            Map.entry("data_loss", 500), Map.entry("unauthenticated", 401),
            Map.entry("AUTH_INVALID_CREDENTIALS", 400), Map.entry("AUTH_REAUTH_REQUIRED", 403));

    /** Procedures callable without an access token. */
    private static final Set<String> PUBLIC = Set.of("AuthService/LoginGoogle", "AuthService/LoginPassword",
            "AuthService/VerifyTwoFactor", "AuthService/ResetPasswordViaGoogle", "AuthService/RefreshSession",
            "AuthService/Logout", "NotificationService/UnregisterDevice");

    private static final String PREFIX = "/membership.v1.";
    private static final int MAX_BODY = 1 << 20;
    private static final Duration REFRESH_TTL = Duration.ofDays(30);
    private static final Duration REFRESH_REUSE_GRACE = Duration.ofSeconds(60);

    final State state;
    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final Map<String, Rpc> routes = new HashMap<>();
    private final byte[] signingKey = new byte[32];
    private final WorkRpcs work;
    private final ContentRpcs content;
    private volatile long accessTtlSeconds = Long.getLong("kasab.stub.accessTtlSeconds", 900L);

    interface Rpc { JsonObject handle(Call c); }

    /** A Connect error: the code goes to the envelope and picks the HTTP status. */
    static final class RpcError extends RuntimeException {
        final String code;
        RpcError(String code, String message) { super(message); this.code = code; }
    }

    private KasabStubServer(State state, int port) throws IOException {
        this.state = state;
        new SecureRandom().nextBytes(signingKey);
        work = new WorkRpcs(state);
        content = new ContentRpcs(state);
        new AuthRpcs(this).register(routes);
        new MemberRpcs(state).register(routes);
        work.register(routes);
        content.register(routes);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
    }

    /** Starts on 127.0.0.1:port (0 = a free port) with the seed named by -Dkasab.stub.seed. */
    public static KasabStubServer start(int port) throws IOException {
        Path seed = Path.of(System.getProperty("kasab.stub.seed", "stubs/server/seed.json"));
        return new KasabStubServer(State.load(seed), port);
    }

    public int port() { return http.getAddress().getPort(); }

    public String baseUrl() { return "http://127.0.0.1:" + port(); }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public void setAccessTokenTtlSeconds(long seconds) { accessTtlSeconds = seconds; }

    public static void main(String[] args) throws IOException {
        KasabStubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println(server.baseUrl());
    }

    // ── HTTP ──────────────────────────────────────────────────────────────────────────────────

    private void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            if (path.startsWith(PREFIX)) {
                rpc(ex, path.substring(PREFIX.length()));
            } else if (path.startsWith("/upload/") && method.equals("PUT")) {
                byte[] body = ex.getRequestBody().readNBytes(ContentRpcs.MAX_UPLOAD + 1);
                String type = ex.getRequestHeaders().getFirst("Content-Type");
                String error;
                synchronized (state) {
                    error = content.storeUpload(path.substring(8), query(ex, "token"), type, body);
                }
                sendText(ex, error == null ? 200 : 400, error == null ? "" : error);
            } else if (path.startsWith("/media/") && method.equals("GET")) {
                State.Media m;
                synchronized (state) {
                    m = content.download(path.substring(7).replaceFirst("/thumb$", ""));
                }
                if (m == null) {
                    sendText(ex, 404, "Berkas tidak ditemukan.");
                } else {
                    ex.getResponseHeaders().set("Content-Type", m.contentType);
                    send(ex, 200, m.bytes);
                }
            } else if (path.equals("/push-outbox") && method.equals("GET")) {
                List<JsonObject> out = new ArrayList<>();
                synchronized (state) {
                    State.Device d = state.devices.get(query(ex, "token"));
                    if (d != null) {
                        out.addAll(d.outbox);
                        d.outbox.clear();
                    }
                }
                sendJson(ex, 200, State.o("messages", out));
            } else {
                sendText(ex, 404, "Tidak ditemukan.");
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                sendJson(ex, 500, State.o("code", "internal", "message", "Terjadi galat di server."));
            } catch (IOException ignored) {
                // The client is gone.
            }
        } finally {
            ex.close();
        }
    }

    private void rpc(HttpExchange ex, String procedure) throws IOException {
        if (!ex.getRequestMethod().equals("POST")) {
            ex.getResponseHeaders().set("Allow", "POST");
            sendJson(ex, 405, State.o("code", "unimplemented", "message", "Gunakan POST."));
            return;
        }
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.toLowerCase().startsWith("application/json")) {
            sendJson(ex, 415, State.o("code", "invalid_argument", "message", "Content-Type harus application/json."));
            return;
        }
        Rpc rpc = routes.get(procedure);
        if (rpc == null) {
            sendJson(ex, 404, State.o("code", "unimplemented", "message", "Prosedur tidak dikenal: " + procedure));
            return;
        }
        try (InputStream in = ex.getRequestBody()) {
            byte[] raw = in.readNBytes(MAX_BODY + 1);
            if (raw.length > MAX_BODY) throw new RpcError("resource_exhausted", "Permintaan terlalu besar.");
            Call c = new Call(parse(raw), ex.getRequestHeaders());
            JsonObject out;
            synchronized (state) {
                work.sweep();
                if (!PUBLIC.contains(procedure)) authenticate(c);
                String key = c.header("idempotency-key");
                String replayKey = c.user == null || key.isEmpty() ? null : c.user.id + " " + procedure + " " + key;
                out = replayKey == null ? null : state.idempotent.get(replayKey);
                if (out == null) {
                    out = rpc.handle(c);
                    if (replayKey != null) state.idempotent.put(replayKey, out);
                }
            }
            c.responseHeaders.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
            sendJson(ex, 200, out);
        } catch (RpcError e) {
            sendJson(ex, HTTP_STATUS.getOrDefault(e.code, 400), State.o("code", e.code, "message", e.getMessage()));
        }
    }

    private static JsonObject parse(byte[] raw) {
        String text = new String(raw, StandardCharsets.UTF_8);
        if (text.isBlank()) return new JsonObject();
        try {
            JsonElement e = JsonParser.parseString(text);
            if (e.isJsonObject()) return e.getAsJsonObject();
        } catch (JsonParseException ignored) {
            // Answered below.
        }
        throw new RpcError("invalid_argument", "Badan permintaan bukan objek JSON.");
    }

    private static String query(HttpExchange ex, String name) {
        String q = ex.getRequestURI().getRawQuery();
        if (q == null) return "";
        for (String part : q.split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0 && part.substring(0, eq).equals(name))
                return URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8);
        }
        return "";
    }

    private static void sendJson(HttpExchange ex, int status, JsonObject body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json");
        send(ex, status, body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void sendText(HttpExchange ex, int status, String text) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        send(ex, status, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
    }

    // ── Sessions and access tokens (HS256 JWTs signed with a per-start key) ──────────────────

    /** A new session for the device; answers the `session` object of the login responses. */
    JsonObject openSession(Account a, String deviceId) {
        Session s = new Session();
        s.id = State.uuid();
        s.userId = a.id;
        s.deviceId = deviceId;
        s.refreshToken = randomToken();
        s.refreshExpiresAt = Instant.now().plus(REFRESH_TTL);
        state.sessions.put(s.id, s);
        return State.o("accessToken", accessToken(a, s), "refreshToken", s.refreshToken);
    }

    /** Rotates the refresh token. A token replaced less than a minute ago still answers the new pair. */
    JsonObject refresh(String refreshToken, String deviceId) {
        Instant now = Instant.now();
        for (Session s : state.sessions.values()) {
            boolean current = s.refreshToken.equals(refreshToken);
            boolean justRotated = s.previousRefreshToken.equals(refreshToken) && s.rotatedAt != null
                    && s.rotatedAt.plus(REFRESH_REUSE_GRACE).isAfter(now);
            if (refreshToken.isEmpty() || !(current || justRotated)) continue;
            if (s.revoked || s.refreshExpiresAt.isBefore(now) || !s.deviceId.equals(deviceId)) break;
            if (current) {
                s.previousRefreshToken = s.refreshToken;
                s.refreshToken = randomToken();
                s.rotatedAt = now;
                s.refreshExpiresAt = now.plus(REFRESH_TTL);
            }
            return State.o("accessToken", accessToken(state.accounts.get(s.userId), s), "refreshToken", s.refreshToken);
        }
        throw new RpcError("unauthenticated", "Sesi berakhir, silakan masuk lagi.");
    }

    private String accessToken(Account a, Session s) {
        long now = Instant.now().getEpochSecond();
        List<String> roles = a.isStaff() ? a.roles.stream().filter(State.STAFF_ROLES::contains).toList() : List.of("member");
        String header = b64(State.o("alg", "HS256", "typ", "JWT").toString());
        String payload = b64(State.o("iss", "kasab-stub", "sub", a.id, "roles", roles, "sid", s.id,
                "iat", now, "exp", now + accessTtlSeconds).toString());
        return header + "." + payload + "." + sign(header + "." + payload);
    }

    /** The session behind a correctly signed token; null when the token is malformed or forged. */
    Session sessionOf(String token, boolean allowExpired) {
        String[] parts = token.split("\\.");
        if (parts.length != 3 || !MessageDigest.isEqual(sign(parts[0] + "." + parts[1]).getBytes(StandardCharsets.UTF_8),
                parts[2].getBytes(StandardCharsets.UTF_8))) return null;
        JsonObject claims = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8))
                .getAsJsonObject();
        if (!allowExpired && claims.get("exp").getAsLong() <= Instant.now().getEpochSecond()) return null;
        Session s = state.sessions.get(claims.get("sid").getAsString());
        return s == null || s.revoked ? null : s;
    }

    private void authenticate(Call c) {
        String auth = c.header("authorization");
        if (!auth.regionMatches(true, 0, "Bearer ", 0, 7))
            throw new RpcError("unauthenticated", "Silakan masuk terlebih dahulu.");
        Session s = sessionOf(auth.substring(7).trim(), false);
        if (s == null) throw new RpcError("unauthenticated", "Sesi berakhir, silakan masuk lagi.");
        c.user = state.accounts.get(s.userId);
    }

    private String sign(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(signingKey, "HmacSHA256"));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static String b64(String s) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    static String randomToken() {
        byte[] b = new byte[32];
        new SecureRandom().nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    // ── TOTP (RFC 6238: HMAC-SHA1, 30 s step, 6 digits) ──────────────────────────────────────

    public static String totp(String base32Secret, long epochSeconds) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(base32(base32Secret), "HmacSHA1"));
            byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(Math.floorDiv(epochSeconds, 30L)).array());
            int o = h[h.length - 1] & 0x0f;
            int bin = ((h[o] & 0x7f) << 24) | ((h[o + 1] & 0xff) << 16) | ((h[o + 2] & 0xff) << 8) | (h[o + 3] & 0xff);
            return String.format("%06d", bin % 1_000_000);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] base32(String s) {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
        String clean = s.replace("=", "").replace(" ", "").toUpperCase();
        byte[] out = new byte[clean.length() * 5 / 8];
        int buffer = 0, bits = 0, n = 0;
        for (char ch : clean.toCharArray()) {
            int v = alphabet.indexOf(ch);
            if (v < 0) throw new IllegalArgumentException("Not base32: " + s);
            buffer = (buffer << 5) | v;
            bits += 5;
            if (bits >= 8) {
                out[n++] = (byte) (buffer >> (bits - 8));
                bits -= 8;
            }
        }
        return out;
    }

    // ── One call: the request body, its headers, the caller and headers to answer ────────────

    static final class Call {
        final JsonObject body;
        private final Headers headers;
        final Map<String, String> responseHeaders = new HashMap<>();
        Account user;

        Call(JsonObject body, Headers headers) {
            this.body = body;
            this.headers = headers;
        }

        String header(String name) {
            String v = headers.getFirst(name);
            return v == null ? "" : v.trim();
        }

        /** The Host the client used, so URLs handed out reach this server the same way. */
        String origin() { return "http://" + header("Host"); }

        boolean has(String key) { return body.has(key) && !body.get(key).isJsonNull(); }

        String s(String key) { return s(body, key); }

        static String s(JsonObject o, String key) {
            JsonElement e = o.get(key);
            if (e == null || e.isJsonNull()) return "";
            return e.isJsonPrimitive() ? e.getAsString() : e.toString();
        }

        /** An integer given as a JSON number or a numeric string (proto3 JSON int64). */
        long l(String key, long def) {
            if (!has(key)) return def;
            try {
                return Long.parseLong(body.get(key).getAsString().trim());
            } catch (RuntimeException e) {
                throw new RpcError("invalid_argument", "Kolom " + key + " harus berupa bilangan bulat.");
            }
        }

        int i(String key, int def) {
            long v = l(key, def);
            if (v != (int) v) throw new RpcError("invalid_argument", "Kolom " + key + " di luar jangkauan.");
            return (int) v;
        }

        boolean b(String key) { return has(key) && body.get(key).isJsonPrimitive() && body.get(key).getAsString().equalsIgnoreCase("true"); }

        List<String> list(String key) {
            List<String> out = new ArrayList<>();
            if (has(key) && body.get(key).isJsonArray()) {
                for (JsonElement e : body.getAsJsonArray(key)) if (e.isJsonPrimitive()) out.add(e.getAsString());
            }
            return out;
        }

        List<JsonObject> objects(String key) {
            List<JsonObject> out = new ArrayList<>();
            if (has(key) && body.get(key).isJsonArray()) {
                for (JsonElement e : body.getAsJsonArray(key)) if (e.isJsonObject()) out.add(e.getAsJsonObject());
            }
            return out;
        }

        /** Page size from `page.pageSize` (nested style) or `pageSize` (flat style). */
        int pageSize(int def) {
            JsonElement p = body.get("page");
            if (p != null && p.isJsonObject() && p.getAsJsonObject().has("pageSize"))
                return new Call(p.getAsJsonObject(), headers).i("pageSize", def);
            return i("pageSize", def);
        }

        String pageToken() {
            JsonElement p = body.get("page");
            if (p != null && p.isJsonObject()) {
                String t = s(p.getAsJsonObject(), "pageToken");
                if (!t.isEmpty()) return t;
            }
            return s("pageToken");
        }

        /** A non-blank, trimmed string field, or invalid_argument with the message given. */
        String required(String key, String message) {
            String v = s(key).trim();
            if (v.isEmpty()) throw new RpcError("invalid_argument", message);
            return v;
        }

        Account staff() {
            if (!user.isStaff()) throw new RpcError("permission_denied", "Fitur ini hanya untuk staf.");
            return user;
        }

        Account manager() {
            if (!user.canManage()) throw new RpcError("permission_denied", "Hanya admin yang boleh melakukan ini.");
            return user;
        }
    }
}
