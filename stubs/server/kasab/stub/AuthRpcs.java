// Stand-in for the Kasab membership server, used by tests and the start example.
// AuthService (password, Google and TOTP sign-in, refresh, step-up, passwords, logout),
// UserAdminService (staff roles, behind step-up), NotificationService and SyncService.
package kasab.stub;

import static kasab.stub.State.o;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import kasab.stub.KasabStubServer.Call;
import kasab.stub.KasabStubServer.Rpc;
import kasab.stub.KasabStubServer.RpcError;
import kasab.stub.State.Account;
import kasab.stub.State.Notification;

final class AuthRpcs {
    static final String GOOGLE_ISSUER = "https://accounts.google.com";
    /** The server client id the app asks Google for (core/util/GoogleSignIn.kt). */
    static final String GOOGLE_AUDIENCE = "YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com";
    private static final Duration CHALLENGE_TTL = Duration.ofMinutes(5);
    private static final Duration STEP_UP_TTL = Duration.ofMinutes(5);
    private static final int MAX_CODE_ATTEMPTS = 5;
    private static final int MIN_PASSWORD = 10;

    private final KasabStubServer server;
    private final State state;

    AuthRpcs(KasabStubServer server) {
        this.server = server;
        this.state = server.state;
    }

    void register(Map<String, Rpc> r) {
        r.put("AuthService/LoginPassword", this::loginPassword);
        r.put("AuthService/LoginGoogle", this::loginGoogle);
        r.put("AuthService/VerifyTwoFactor", this::verifyTwoFactor);
        r.put("AuthService/ResetPasswordViaGoogle", this::resetPasswordViaGoogle);
        r.put("AuthService/RefreshSession", c -> o("session",
                server.refresh(c.required("refreshToken", "Sesi berakhir, silakan masuk lagi."), c.s("deviceId"))));
        r.put("AuthService/GetSecurityStatus", this::securityStatus);
        r.put("AuthService/ChangePassword", this::changePassword);
        r.put("AuthService/SetPassword", this::setPassword);
        r.put("AuthService/Reauthenticate", this::reauthenticate);
        r.put("AuthService/Logout", this::logout);
        r.put("UserAdminService/CreateAdmin", this::createAdmin);
        r.put("UserAdminService/RevokeAdmin", this::revokeAdmin);
        r.put("UserAdminService/AppointSupervisor", this::appointSupervisor);
        r.put("UserAdminService/RevokeSupervisor", this::revokeSupervisor);
        r.put("NotificationService/ListNotifications", this::listNotifications);
        r.put("NotificationService/GetUnreadCount", c -> {
            long n = inbox(c.user).stream().filter(x -> !x.read).count();
            return o("count", n, "unreadCount", n);
        });
        r.put("NotificationService/MarkRead", this::markRead);
        r.put("NotificationService/RegisterDevice", this::registerDevice);
        r.put("NotificationService/UnregisterDevice", c -> {
            state.devices.remove(c.required("token", "Token perangkat wajib diisi."));
            return new JsonObject();
        });
        r.put("SyncService/GetSyncInfo", this::syncInfo);
    }

    // ── Sign-in ───────────────────────────────────────────────────────────────────────────────

    private JsonObject loginPassword(Call c) {
        Account a = state.accountByEmail(c.s("email"));
        if (a == null || !State.passwordMatches(a, c.s("password")))
            throw new RpcError("AUTH_INVALID_CREDENTIALS", "Email atau kata sandi salah.");
        return signIn(a, c);
    }

    private JsonObject loginGoogle(Call c) {
        return signIn(googleAccount(c.s("idToken"), c.s("nonce")), c);
    }

    /** A session, or a 2FA challenge for an account with a TOTP secret. */
    private JsonObject signIn(Account a, Call c) {
        String device = c.required("deviceId", "deviceId wajib diisi.");
        if (a.totpSecret.isEmpty()) return o("session", server.openSession(a, device), "userId", a.id);
        State.Challenge ch = new State.Challenge();
        ch.id = State.uuid();
        ch.userId = a.id;
        ch.deviceId = device;
        ch.expiresAt = Instant.now().plus(CHALLENGE_TTL);
        state.challenges.put(ch.id, ch);
        return o("challenge", o("challengeId", ch.id));
    }

    private JsonObject verifyTwoFactor(Call c) {
        State.Challenge ch = state.challenges.get(c.s("challengeId"));
        if (ch == null || ch.expiresAt.isBefore(Instant.now()) || !ch.deviceId.equals(c.s("deviceId")))
            throw new RpcError("failed_precondition", "Sesi verifikasi kedaluwarsa. Silakan masuk lagi.");
        Account a = state.accounts.get(ch.userId);
        long now = Instant.now().getEpochSecond();
        String code = c.s("code").trim();
        boolean ok = false;
        for (int step = -1; step <= 1; step++) ok |= KasabStubServer.totp(a.totpSecret, now + step * 30L).equals(code);
        if (!ok) {
            if (++ch.attempts >= MAX_CODE_ATTEMPTS) {
                state.challenges.remove(ch.id);
                throw new RpcError("resource_exhausted", "Terlalu banyak percobaan. Silakan masuk lagi.");
            }
            throw new RpcError("AUTH_INVALID_CREDENTIALS", "Kode verifikasi salah.");
        }
        state.challenges.remove(ch.id);
        return o("session", server.openSession(a, ch.deviceId), "userId", a.id);
    }

    /**
     * The stand-in for Google's ID tokens: base64url({"alg":"none","typ":"JWT"}).base64url(claims).stand-in,
     * issued by accounts.google.com for the app's server client id, unexpired, with the request's nonce
     * (when it sends one), for a known account that may sign in with Google.
     */
    private Account googleAccount(String idToken, String nonce) {
        String[] p = idToken.split("\\.");
        JsonObject header, claims;
        try {
            header = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(p[0]), StandardCharsets.UTF_8)).getAsJsonObject();
            claims = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(p[1]), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new RpcError("AUTH_INVALID_CREDENTIALS", "Token Google tidak valid.");
        }
        // Google's ID tokens may carry the issuer either as "accounts.google.com" or with the
        // https prefix. This stub compares iss only with GOOGLE_ISSUER, so the form without the
        // prefix is refused.
        boolean valid = p.length == 3 && p[2].equals("stand-in")
                && Call.s(header, "alg").equals("none") && Call.s(header, "typ").equals("JWT")
                && Call.s(claims, "iss").equals(GOOGLE_ISSUER) && Call.s(claims, "aud").equals(GOOGLE_AUDIENCE)
                && Call.s(claims, "exp").matches("\\d+") && Long.parseLong(Call.s(claims, "exp")) > Instant.now().getEpochSecond()
                && (nonce.isEmpty() || nonce.equals(Call.s(claims, "nonce")));
        if (!valid) throw new RpcError("AUTH_INVALID_CREDENTIALS", "Token Google tidak valid atau kedaluwarsa.");
        Account a = state.accountByEmail(Call.s(claims, "email"));
        if (a == null || !a.googleSignIn)
            throw new RpcError("AUTH_INVALID_CREDENTIALS", "Akun Google ini tidak terdaftar di Kasab.");
        return a;
    }

    private JsonObject logout(Call c) {
        String auth = c.header("authorization");
        State.Session current = auth.regionMatches(true, 0, "Bearer ", 0, 7) ? server.sessionOf(auth.substring(7).trim(), true) : null;
        String device = c.s("deviceId");
        for (State.Session s : state.sessions.values()) {
            boolean sameDevice = !device.isEmpty() && s.deviceId.equals(device) && (current == null || s.userId.equals(current.userId));
            if (s == current || sameDevice) s.revoked = true;
        }
        return new JsonObject();
    }

    // ── Passwords and step-up ─────────────────────────────────────────────────────────────────

    private JsonObject resetPasswordViaGoogle(Call c) {
        Account a = googleAccount(c.s("idToken"), c.s("nonce"));
        a.passwordHash = State.hashPassword(a.id, newPassword(c.s("newPassword")));
        return new JsonObject();
    }

    private JsonObject securityStatus(Call c) {
        Account a = c.user;
        return o("passwordSet", !a.passwordHash.isEmpty(), "totpEnabled", !a.totpSecret.isEmpty(),
                "totpRequired", !a.totpSecret.isEmpty(), "linkedGoogleEmail", a.googleSignIn ? a.email : "");
    }

    private JsonObject changePassword(Call c) {
        Account a = c.user;
        if (a.passwordHash.isEmpty())
            throw new RpcError("failed_precondition", "Akun ini belum punya kata sandi. Buat kata sandi lewat verifikasi Google.");
        if (!State.passwordMatches(a, c.s("oldPassword")))
            throw new RpcError("AUTH_INVALID_CREDENTIALS", "Kata sandi lama salah.");
        a.passwordHash = State.hashPassword(a.id, newPassword(c.s("newPassword")));
        return new JsonObject();
    }

    private JsonObject setPassword(Call c) {
        requireStepUp(c);
        c.user.passwordHash = State.hashPassword(c.user.id, newPassword(c.s("password")));
        return new JsonObject();
    }

    /** Login asks for at least 10 characters, so a shorter password could never be used. */
    private static String newPassword(String p) {
        if (p.length() < MIN_PASSWORD) throw new RpcError("invalid_argument", "Kata sandi minimal 10 karakter.");
        return p;
    }

    /** Proves the caller again; answers the step-up token in the `x-step-up` response header. */
    private JsonObject reauthenticate(Call c) {
        Account a = c.user;
        if (c.has("idToken")) {
            if (googleAccount(c.s("idToken"), c.s("nonce")) != a)
                throw new RpcError("AUTH_INVALID_CREDENTIALS", "Akun Google tidak cocok dengan akun yang sedang masuk.");
        } else if (a.passwordHash.isEmpty()) {
            throw new RpcError("AUTH_INVALID_CREDENTIALS", "Akun ini masuk lewat Google dan belum punya kata sandi.");
        } else if (!State.passwordMatches(a, c.s("password"))) {
            throw new RpcError("AUTH_INVALID_CREDENTIALS", "Kata sandi salah.");
        }
        String token = KasabStubServer.randomToken();
        State.StepUp su = new State.StepUp();
        su.userId = a.id;
        su.expiresAt = Instant.now().plus(STEP_UP_TTL);
        state.stepUps.put(token, su);
        c.responseHeaders.put("x-step-up", token);
        return o("expiresAt", State.ts(su.expiresAt));
    }

    /** A step-up token stays valid for a few minutes, so one action may spend it on two calls. */
    private void requireStepUp(Call c) {
        State.StepUp su = state.stepUps.get(c.header("x-step-up"));
        if (su == null || !su.userId.equals(c.user.id) || su.expiresAt.isBefore(Instant.now()))
            throw new RpcError("AUTH_REAUTH_REQUIRED", "Verifikasi ulang identitas Anda diperlukan. Coba lagi.");
    }

    // ── Staff roles ───────────────────────────────────────────────────────────────────────────

    private JsonObject createAdmin(Call c) {
        if (!c.user.has("super_admin"))
            throw new RpcError("permission_denied", "Hanya super admin yang boleh mengangkat admin.");
        requireStepUp(c);
        Account t = state.accountByEmail(c.required("email", "Email anggota wajib diisi."));
        if (t == null) throw new RpcError("not_found", "Tidak ada anggota dengan email itu.");
        requireActive(t);
        if (t.has("admin") || t.has("super_admin")) throw new RpcError("already_exists", "Anggota ini sudah admin.");
        t.roles.add("admin");
        rolesChanged(t, "Anda sekarang admin Kasab.");
        return new JsonObject();
    }

    private JsonObject revokeAdmin(Call c) {
        Account t = roleTarget(c);
        if (!t.has("admin") && !t.has("super_admin")) throw new RpcError("failed_precondition", "Anggota ini bukan admin.");
        t.roles.remove("admin");
        rolesChanged(t, "Peran admin Anda dicabut.");
        return new JsonObject();
    }

    private JsonObject appointSupervisor(Call c) {
        c.manager();
        requireStepUp(c);
        Account t = state.account(c.s("userId"));
        requireActive(t);
        if (t.rank() >= c.user.rank())
            throw new RpcError("permission_denied", "Peran Anda tidak cukup untuk mengubah peran anggota ini.");
        List<String> provinces = new ArrayList<>();
        for (JsonObject s : c.objects("scopes")) {
            State.Region r = state.regions.get(State.num(Call.s(s, "refId")));
            if (!Call.s(s, "type").equals("SCOPE_TYPE_REGION") || r == null || r.level != 1)
                throw new RpcError("invalid_argument", "Cakupan supervisor harus berupa provinsi.");
            provinces.add(String.valueOf(r.id));
        }
        if (!t.has("supervisor")) t.roles.add("supervisor");
        t.supervisorProvinceIds = provinces;
        rolesChanged(t, "Anda sekarang supervisor Kasab.");
        return new JsonObject();
    }

    private JsonObject revokeSupervisor(Call c) {
        Account t = roleTarget(c);
        if (!t.has("supervisor")) throw new RpcError("failed_precondition", "Anggota ini bukan supervisor.");
        t.roles.remove("supervisor");
        t.supervisorProvinceIds = new ArrayList<>();
        rolesChanged(t, "Peran supervisor Anda dicabut.");
        return new JsonObject();
    }

    /** A revocation target: never oneself, and every role of it ranks below the caller's. */
    private Account roleTarget(Call c) {
        c.manager();
        requireStepUp(c);
        Account t = state.account(c.s("userId"));
        if (t == c.user) throw new RpcError("permission_denied", "Anda tidak bisa mencabut peran sendiri.");
        if (t.rank() >= c.user.rank())
            throw new RpcError("permission_denied", "Peran Anda tidak cukup untuk mengubah peran anggota ini.");
        return t;
    }

    private static void requireActive(Account t) {
        if (!t.status.equals("active")) throw new RpcError("failed_precondition", "Anggota ini belum melengkapi profil.");
    }

    private void rolesChanged(Account t, String title) {
        state.memberChanged(t.id);
        state.notify(t.id, "role_changed", title, "Masuk ulang bila menu staf belum berubah.", "dashboard", "", "");
    }

    // ── Notifications ─────────────────────────────────────────────────────────────────────────

    private List<Notification> inbox(Account a) {
        return state.notifications.stream().filter(n -> n.userId.equals(a.id))
                .sorted(Comparator.comparing((Notification n) -> n.createdAt).thenComparingLong(n -> n.id).reversed())
                .toList();
    }

    private JsonObject listNotifications(Call c) {
        State.Page<Notification> p = State.page(inbox(c.user), c.pageSize(20), c.pageToken());
        List<JsonObject> items = p.items().stream().map(n -> o("id", String.valueOf(n.id), "type", n.type, "title", n.title,
                "body", n.body, "open", n.open, "jobId", n.jobId, "articleId", n.articleId, "createdAt", n.createdAt,
                "read", n.read)).toList();
        return o("notifications", items, "page", o("nextPageToken", p.next()), "nextPageToken", p.next(),
                "totalCount", String.valueOf(p.total()));
    }

    private JsonObject markRead(Call c) {
        List<String> ids = c.list("ids");
        if (!c.b("all") && ids.isEmpty()) throw new RpcError("invalid_argument", "Pilih notifikasi yang akan ditandai.");
        for (Notification n : inbox(c.user)) if (c.b("all") || ids.contains(String.valueOf(n.id))) n.read = true;
        state.bump("notifications", c.user.id);
        return new JsonObject();
    }

    private JsonObject registerDevice(Call c) {
        String token = c.required("token", "Token perangkat wajib diisi.");
        String device = c.s("deviceId").isEmpty() ? c.header("x-device-id") : c.s("deviceId");
        state.devices.values().removeIf(d -> !device.isEmpty() && d.deviceId.equals(device) && !d.token.equals(token));
        State.Device d = state.devices.computeIfAbsent(token, k -> new State.Device());
        d.token = token;
        d.userId = c.user.id;
        d.deviceId = device;
        return new JsonObject();
    }

    // ── Sync versions ─────────────────────────────────────────────────────────────────────────

    private JsonObject syncInfo(Call c) {
        List<String> asked = c.list("resource");
        if (asked.isEmpty()) {
            asked = new ArrayList<>(State.RESOURCES);
            asked.add("dashboard");
        }
        List<JsonObject> rows = new ArrayList<>();
        for (String r : asked) {
            String v = state.version(r, c.user.id);
            if (v != null) rows.add(o("resource", r, "version", v));
        }
        return o("rows", rows);
    }
}
