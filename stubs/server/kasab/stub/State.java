// Stand-in for the Kasab membership server, used by tests and the start example.
// The in-memory state: the data model, the seed loader, sync versions, notifications
// (with a push outbox per registered device) and the JSON and paging helpers the services share.
package kasab.stub;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import kasab.stub.KasabStubServer.Call;
import kasab.stub.KasabStubServer.RpcError;

final class State {
    static final Pattern JOBMEDIA = Pattern.compile("jobmedia:([0-9a-fA-F-]{36})");
    static final Gson GSON = new Gson();
    static final ZoneId JAKARTA = ZoneId.of("Asia/Jakarta");
    static final List<String> STAFF_ROLES = List.of("supervisor", "admin", "super_admin");

    // ── Model. Field names follow the seed file; Gson fills them. ──────────────────────────────

    static final class Account {
        String id = "", email = "", password = "", passwordHash = "", totpSecret = "";
        boolean googleSignIn;
        List<String> roles = new ArrayList<>();
        List<String> supervisorProvinceIds = new ArrayList<>();
        String status = "incomplete", fullName = "", birthPlace = "", birthDate = "", gender = "";
        String rt = "", rw = "", street = "", postalCode = "", whatsapp = "";
        String rejectedReason = "", submittedAt = "", approvedAt = "";
        int villageId;
        List<Integer> occupationSubIds = new ArrayList<>();
        List<SocialAccount> accounts = new ArrayList<>();

        boolean has(String role) { return roles.contains(role); }
        boolean isStaff() { return roles.stream().anyMatch(STAFF_ROLES::contains); }
        boolean canManage() { return has("admin") || has("super_admin"); }
        int rank() { return roles.stream().mapToInt(State::rank).max().orElse(0); }
        String name() { return fullName.isEmpty() ? email : fullName; }
    }

    static final class SocialAccount { String platformId = "", username = "", profileUrl = ""; }
    static final class Region { int id, parentId, level; String name = "", code = "", postalCode = ""; }
    static final class OccupationCategory { String id = "", name = ""; List<OccupationSub> subcategories = new ArrayList<>(); }
    static final class OccupationSub { int id; String name = ""; boolean active = true; }
    static final class Platform { String id = "", code = "", name = "", category = "", inputType = ""; boolean isRequired, isActive = true; }
    static final class JobCategory { String id = "", name = ""; int defaultPoints; boolean isActive = true; }

    static final class Client {
        String id = "", name = "", contactName = "", phone = "", email = "", notes = "";
        String rt = "", rw = "", street = "", postalCode = "", createdAt = "";
        int provinceId, regencyId, districtId, villageId, version = 1;
        boolean isActive = true;
    }

    static final class Target { String targetType = "", refId = ""; }

    static final class Job {
        String id = "", title = "", description = "", categoryId = "", clientId = "", claimMode = "";
        String scheduleMode = "", scheduleStartAt = "", scheduleEndAt = "", status = "draft", createdBy = "";
        String createdAt = "", publishedAt = "", reviewNote = "";
        int quota, pointsValue, workDurationMinutes, durationMinMinutes, durationMaxMinutes, submitGraceMinutes, version = 1;
        boolean clientVisibleToMember, evidenceRequired;
        List<Target> targets = new ArrayList<>();
    }

    static final class Assignment {
        String id = "", jobId = "", memberId = "", status = "working";
        String startedAt = "", workDueAt = "", dueAt = "", revisionDueAt = "", finishedAt = "";
        int pointsSnapshot, revisionCount;
        List<Submission> submissions = new ArrayList<>();

        String effectiveDue() { return revisionDueAt.isEmpty() ? dueAt : revisionDueAt; }
        Submission last() { return submissions.isEmpty() ? null : submissions.get(submissions.size() - 1); }
    }

    static final class Submission {
        String id = "", resultNote = "", resultUrl = "", submittedAt = "", reviewStatus = "pending", reviewNote = "";
        int versionNo;
        List<String> mediaIds = new ArrayList<>();
    }

    static final class LedgerEntry { long entryId; String memberId = "", jobId = "", type = "", createdAt = ""; int points; }
    static final class ArticleCategory { String id = "", name = ""; int sortOrder; boolean active = true; }

    static final class Article {
        String id = "", title = "", excerpt = "", content = "", categoryId = "", authorId = "", coverMediaId = "";
        String status = "draft", revisionNote = "", publishedAt = "", createdAt = "", updatedAt = "";
        int version = 1;
        List<String> mediaIds = new ArrayList<>();
    }

    static final class Media {
        String id = "", ownerId = "", kind = "", contentType = "", sha256Hex = "", uploadToken = "";
        long sizeBytes;
        byte[] bytes;
        boolean confirmed;
    }

    static final class Notification {
        long id;
        String userId = "", type = "", title = "", body = "", open = "", jobId = "", articleId = "", createdAt = "";
        boolean read;
    }

    static final class Session {
        String id = "", userId = "", deviceId = "", refreshToken = "", previousRefreshToken = "";
        Instant refreshExpiresAt, rotatedAt;
        boolean revoked;
    }

    static final class Challenge { String id = "", userId = "", deviceId = ""; Instant expiresAt; int attempts; }
    static final class StepUp { String userId = ""; Instant expiresAt; }

    static final class Device {
        String token = "", userId = "", deviceId = "";
        final List<JsonObject> outbox = new ArrayList<>();
    }

    record ContactAccess(String staffId, String memberId, String channel, String at) {}

    /** The seed file's shape. */
    static final class Seed {
        List<Account> accounts = new ArrayList<>();
        List<Region> regions = new ArrayList<>();
        List<OccupationCategory> occupationCategories = new ArrayList<>();
        List<Platform> platforms = new ArrayList<>();
        List<JobCategory> jobCategories = new ArrayList<>();
        List<Client> clients = new ArrayList<>();
        List<Job> jobs = new ArrayList<>();
        List<LedgerEntry> ledger = new ArrayList<>();
        List<ArticleCategory> articleCategories = new ArrayList<>();
        List<Article> articles = new ArrayList<>();
    }

    // ── The state ─────────────────────────────────────────────────────────────────────────────

    final Map<String, Account> accounts = new LinkedHashMap<>();
    final Map<Integer, Region> regions = new LinkedHashMap<>();
    final List<OccupationCategory> occupations;
    final List<Platform> platforms;
    final List<JobCategory> jobCategories;
    final Map<String, Client> clients = new LinkedHashMap<>();
    final Map<String, Job> jobs = new LinkedHashMap<>();
    final Map<String, Assignment> assignments = new LinkedHashMap<>();
    final List<LedgerEntry> ledger;
    final List<ArticleCategory> articleCategories;
    final Map<String, Article> articles = new LinkedHashMap<>();
    final Map<String, Media> media = new HashMap<>();
    final List<Notification> notifications = new ArrayList<>();
    final Map<String, Device> devices = new HashMap<>();
    final Map<String, Session> sessions = new HashMap<>();
    final Map<String, Challenge> challenges = new HashMap<>();
    final Map<String, StepUp> stepUps = new HashMap<>();
    final Map<String, JsonObject> idempotent = new HashMap<>();
    final List<ContactAccess> contactAccessLog = new ArrayList<>();
    private final Map<String, Long> counters = new HashMap<>();
    private long lastNumericId;

    private State(Seed seed) {
        for (Account a : seed.accounts) {
            if (!a.password.isEmpty()) a.passwordHash = hashPassword(a.id, a.password);
            a.password = "";
            accounts.put(a.id, a);
        }
        seed.regions.forEach(r -> regions.put(r.id, r));
        occupations = seed.occupationCategories;
        platforms = seed.platforms;
        jobCategories = seed.jobCategories;
        seed.clients.forEach(c -> clients.put(c.id, c));
        seed.jobs.forEach(j -> jobs.put(j.id, j));
        ledger = seed.ledger;
        articleCategories = seed.articleCategories;
        seed.articles.forEach(a -> articles.put(a.id, a));
        lastNumericId = 1000;
        for (LedgerEntry e : ledger) lastNumericId = Math.max(lastNumericId, e.entryId);
    }

    static State load(Path seedFile) throws IOException {
        try (Reader r = Files.newBufferedReader(seedFile, StandardCharsets.UTF_8)) {
            return new State(GSON.fromJson(r, Seed.class));
        }
    }

    // ── Ids, time, passwords ──────────────────────────────────────────────────────────────────

    static String uuid() { return UUID.randomUUID().toString(); }
    long nextId() { return ++lastNumericId; }
    static Instant now() { return Instant.now().truncatedTo(ChronoUnit.SECONDS); }
    static String ts(Instant t) { return t == null ? "" : t.truncatedTo(ChronoUnit.SECONDS).toString(); }
    static String nowTs() { return ts(now()); }
    static Instant instant(String rfc3339) { return rfc3339 == null || rfc3339.isEmpty() ? null : Instant.parse(rfc3339); }

    /** A numeric id from a string, or 0 when it isn't one. */
    static int num(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static int rank(String role) {
        return switch (role) { case "super_admin" -> 3; case "admin" -> 2; case "supervisor" -> 1; default -> 0; };
    }

    static String hashPassword(String salt, String password) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest((salt + ":" + password).getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(d);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static boolean passwordMatches(Account a, String password) {
        return !a.passwordHash.isEmpty() && MessageDigest.isEqual(
                a.passwordHash.getBytes(StandardCharsets.UTF_8), hashPassword(a.id, password).getBytes(StandardCharsets.UTF_8));
    }

    // ── Lookups ───────────────────────────────────────────────────────────────────────────────

    Account accountByEmail(String email) {
        return accounts.values().stream().filter(a -> a.email.equalsIgnoreCase(email.trim())).findFirst().orElse(null);
    }

    Account account(String id) {
        Account a = accounts.get(id);
        if (a == null) throw new RpcError("not_found", "Anggota tidak ditemukan.");
        return a;
    }

    /** The region and its ancestors, province first. Empty when the id is unknown. */
    List<Region> chain(int regionId) {
        List<Region> out = new ArrayList<>();
        for (Region r = regions.get(regionId); r != null; r = regions.get(r.parentId)) out.add(0, r);
        return out;
    }

    /** The account's address ids from province (index 0) to village (index 3); 0 where unknown. */
    int[] addressIds(Account a) {
        int[] ids = new int[4];
        for (Region r : chain(a.villageId)) ids[r.level - 1] = r.id;
        return ids;
    }

    /** Province, regency and district ids, when sent (non-zero), must be the village's ancestors. */
    void checkAddress(Call c, Region village) {
        String[] keys = {"provinceId", "regencyId", "districtId"};
        for (Region r : chain(village.id)) {
            if (r.level < 4 && c.i(keys[r.level - 1], 0) != 0 && c.i(keys[r.level - 1], 0) != r.id)
                throw new RpcError("invalid_argument", "Alamat tidak cocok: provinsi, kabupaten atau kecamatan bukan milik desa ini.");
        }
    }

    /** Every `jobmedia:<id>` in the text must be an uploaded image. */
    void checkInlineMedia(String text) {
        Matcher m = JOBMEDIA.matcher(text);
        while (m.find()) {
            State.Media md = media.get(m.group(1).toLowerCase());
            if (md == null || !md.confirmed) throw new RpcError("invalid_argument", "Gambar " + m.group(1) + " tidak ditemukan.");
        }
    }

    OccupationSub occupationSub(int id) {
        for (OccupationCategory c : occupations) for (OccupationSub s : c.subcategories) if (s.id == id) return s;
        return null;
    }

    OccupationCategory categoryOf(int subId) {
        for (OccupationCategory c : occupations) for (OccupationSub s : c.subcategories) if (s.id == subId) return c;
        return null;
    }

    Platform platform(String id) { return platforms.stream().filter(p -> p.id.equals(id)).findFirst().orElse(null); }
    JobCategory jobCategory(String id) { return jobCategories.stream().filter(c -> c.id.equals(id)).findFirst().orElse(null); }
    ArticleCategory articleCategory(String id) { return articleCategories.stream().filter(c -> c.id.equals(id)).findFirst().orElse(null); }

    static Integer age(Account a) {
        if (a.birthDate.isEmpty()) return null;
        return Period.between(LocalDate.parse(a.birthDate), LocalDate.now(JAKARTA)).getYears();
    }

    // ── Sync versions: one counter per resource, plus one per (resource, user) ───────────────

    static final List<String> RESOURCES = List.of("profile", "master", "regions", "assignments", "point_ledger",
            "statistics", "articles", "clients", "notifications", "jobs");

    void bump(String resource) { counters.merge(resource, 1L, Long::sum); }
    void bump(String resource, String userId) { counters.merge(resource + ":" + userId, 1L, Long::sum); }

    /** A member changed: their profile and the statistics over everyone. */
    void memberChanged(String userId) { bump("profile", userId); bump("statistics"); }

    /** A job or assignment changed; the lists, the dashboards and the client job counts follow. */
    void workChanged() { bump("jobs"); bump("assignments"); bump("clients"); }

    /** Null for an unknown resource. The dashboard aggregates the resources it shows. */
    String version(String resource, String userId) {
        if (resource.equals("dashboard")) {
            StringBuilder sb = new StringBuilder();
            for (String r : List.of("profile", "jobs", "assignments", "point_ledger", "statistics", "articles", "notifications"))
                sb.append(sb.length() == 0 ? "" : "-").append(version(r, userId));
            return sb.toString();
        }
        if (!RESOURCES.contains(resource)) return null;
        return counters.getOrDefault(resource, 0L) + "." + counters.getOrDefault(resource + ":" + userId, 0L);
    }

    // ── Notifications: an inbox row plus a push message queued for each of the user's devices ─

    void notify(String userId, String type, String title, String body, String open, String jobId, String articleId) {
        Notification n = new Notification();
        n.id = nextId();
        n.userId = userId;
        n.type = type;
        n.title = title;
        n.body = body;
        n.open = open;
        n.jobId = jobId;
        n.articleId = articleId;
        n.createdAt = nowTs();
        notifications.add(n);
        bump("notifications", userId);
        JsonObject push = o("open", open, "job_id", jobId, "article_id", articleId, "title", title, "body", body);
        devices.values().stream().filter(d -> d.userId.equals(userId)).forEach(d -> d.outbox.add(push));
    }

    void notifyAll(Predicate<Account> who, String type, String title, String body, String open, String jobId, String articleId) {
        accounts.values().stream().filter(who).toList()
                .forEach(a -> notify(a.id, type, title, body, open, jobId, articleId));
    }

    // ── JSON and paging helpers ───────────────────────────────────────────────────────────────

    /** An object from key/value pairs; null values are left out. */
    static JsonObject o(Object... kv) {
        JsonObject j = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) if (kv[i + 1] != null) j.add((String) kv[i], GSON.toJsonTree(kv[i + 1]));
        return j;
    }

    record Page<T>(List<T> items, String next, int total) {}

    /** Offset paging: the token is the offset of the next page. */
    static <T> Page<T> page(List<T> all, int pageSize, String token) {
        int size = pageSize <= 0 ? 25 : Math.min(pageSize, 200);
        int offset;
        try {
            offset = token.isEmpty() ? 0 : Integer.parseInt(token);
        } catch (NumberFormatException e) {
            offset = -1;
        }
        if (offset < 0 || offset > all.size()) throw new RpcError("invalid_argument", "Token halaman tidak valid.");
        int end = Math.min(all.size(), offset + size);
        return new Page<>(all.subList(offset, end), end < all.size() ? String.valueOf(end) : "", all.size());
    }

    /** Newest first by an RFC 3339 UTC field (these sort as text); blank sorts last. */
    static <T> Comparator<T> newestFirst(Function<T, String> time) {
        return Comparator.comparing(time, Comparator.reverseOrder());
    }
}
