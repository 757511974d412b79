// Stand-in for the Kasab membership server, used by tests and the start example.
// JobService (create, target, approve, publish, cancel), AssignmentService (take a job, report),
// ReviewService (approve / reject / ask for a revision) and PointService (ledger and totals).
package kasab.stub;

import static kasab.stub.State.o;

import com.google.gson.JsonObject;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kasab.stub.KasabStubServer.Call;
import kasab.stub.KasabStubServer.Rpc;
import kasab.stub.KasabStubServer.RpcError;
import kasab.stub.State.Account;
import kasab.stub.State.Assignment;
import kasab.stub.State.Job;
import kasab.stub.State.LedgerEntry;
import kasab.stub.State.Submission;

final class WorkRpcs {
    /** Assignment statuses that give their slot back to the job's quota. */
    private static final Set<String> RELEASED = Set.of("rejected", "expired", "cancelled", "declined", "claim_rejected");
    private static final Set<String> OPEN = Set.of("working", "revision");
    /** Still in progress: the "pending" tab of the job's reports; what cancelling a job cancels. */
    private static final Set<String> PENDING = Set.of("delegated_pending", "claim_pending", "working", "submitted", "revision");

    private final State state;

    WorkRpcs(State state) { this.state = state; }

    void register(Map<String, Rpc> r) {
        r.put("JobService/ListJobs", this::listJobs);
        r.put("JobService/GetJob", c -> o("job", job(visibleJob(c, c.s("id")), c.user)));
        r.put("JobService/CreateJob", this::createJob);
        r.put("JobService/PreviewTargets", c -> {
            c.staff();
            Job probe = new Job();
            probe.targets = targets(c);
            return o("count", String.valueOf(audience(probe)));
        });
        r.put("JobService/SubmitForApproval", this::submitForApproval);
        r.put("JobService/RequestJobRevision", c -> decideJob(c, "needs_revision", "Catatan revisi wajib diisi.", "note"));
        r.put("JobService/RejectJob", c -> decideJob(c, "rejected", "Alasan penolakan wajib diisi.", "reason"));
        r.put("JobService/ApproveJob", this::approveJob);
        r.put("JobService/PublishJob", this::publishJob);
        r.put("JobService/CancelJob", this::cancelJob);
        r.put("AssignmentService/TakeJob", this::takeJob);
        r.put("AssignmentService/ListMyAssignments", this::listMyAssignments);
        r.put("AssignmentService/ListJobAssignments", this::listJobAssignments);
        r.put("AssignmentService/ListSubmissions", this::listSubmissions);
        r.put("AssignmentService/SubmitReport", this::submitReport);
        r.put("ReviewService/ListReviewQueue", this::listReviewQueue);
        r.put("ReviewService/ApproveReport", this::approveReport);
        r.put("ReviewService/RejectReport", this::rejectReport);
        r.put("ReviewService/RequestRevision", this::requestRevision);
        r.put("PointService/GetMyPoints", c -> o("total", String.valueOf(
                state.ledger.stream().filter(e -> e.memberId.equals(c.user.id)).mapToLong(e -> e.points).sum())));
        r.put("PointService/PointSummary", c -> {
            c.staff();
            return o("totalPoints", String.valueOf(state.ledger.stream().mapToLong(e -> e.points).sum()));
        });
        r.put("PointService/ListPointLedger", this::listPointLedger);
    }

    /** Runs before every call: overdue open assignments expire; jobs past their deadline or fully done close. */
    void sweep() {
        Instant now = Instant.now();
        boolean changed = false;
        for (Assignment a : state.assignments.values()) {
            if (OPEN.contains(a.status) && !a.effectiveDue().isEmpty() && State.instant(a.effectiveDue()).isBefore(now)) {
                a.status = "expired";
                a.finishedAt = a.effectiveDue();
                Job j = state.jobs.get(a.jobId);
                state.notify(a.memberId, "assignment_expired", "Batas waktu job terlewat", j.title, "job", j.id, "");
                changed = true;
            }
        }
        for (Job j : state.jobs.values()) {
            boolean pastDeadline = !deadline(j).isEmpty() && State.instant(deadline(j)).isBefore(now);
            if (j.status.equals("available") && (pastDeadline || count(j, "completed") >= j.quota)) {
                j.status = "closed";
                j.version++;
                changed = true;
            }
        }
        if (changed) state.workChanged();
    }

    // ── Jobs ──────────────────────────────────────────────────────────────────────────────────

    private static String deadline(Job j) { return j.scheduleMode.equals("random") ? j.scheduleEndAt : ""; }

    private List<Assignment> assignmentsOf(Job j) {
        return state.assignments.values().stream().filter(a -> a.jobId.equals(j.id)).toList();
    }

    private long count(Job j, String status) { return assignmentsOf(j).stream().filter(a -> a.status.equals(status)).count(); }

    private long taken(Job j) { return assignmentsOf(j).stream().filter(a -> !RELEASED.contains(a.status)).count(); }

    private Assignment mine(Job j, Account me) {
        return assignmentsOf(j).stream().filter(a -> a.memberId.equals(me.id))
                .max(Comparator.comparing((Assignment a) -> a.startedAt)).orElse(null);
    }

    /** Target types are free strings; they are grouped by keyword. */
    private static String kind(String targetType) {
        String t = targetType.toLowerCase();
        if (t.contains("member") || t.contains("user")) return "member";
        if (t.matches(".*(region|province|regency|district|village|wilayah).*")) return "region";
        if (t.contains("occupation") || t.contains("pekerjaan")) return "occupation";
        if (t.contains("platform") || t.contains("social") || t.contains("sosmed")) return "platform";
        return t;
    }

    /**
     * An active member is in the audience when named by a member target, or when for every other
     * kind of target given they match at least one (regions, occupations, platforms). No targets: everyone.
     */
    private boolean inAudience(Job j, Account a) {
        if (!a.status.equals("active")) return false;
        Map<String, List<String>> groups = new LinkedHashMap<>();
        for (State.Target t : j.targets) groups.computeIfAbsent(kind(t.targetType), k -> new ArrayList<>()).add(t.refId);
        boolean named = groups.getOrDefault("member", List.of()).contains(a.id);
        groups.remove("member");
        if (groups.isEmpty()) return named || j.targets.isEmpty();
        for (Map.Entry<String, List<String>> g : groups.entrySet()) {
            boolean any = g.getValue().stream().anyMatch(ref -> switch (g.getKey()) {
                case "region" -> Arrays.stream(state.addressIds(a)).anyMatch(id -> id == State.num(ref));
                case "occupation" -> a.occupationSubIds.contains(State.num(ref));
                case "platform" -> a.accounts.stream().anyMatch(s -> s.platformId.equals(ref));
                default -> false;
            });
            if (!any) return named;
        }
        return true;
    }

    private long audience(Job j) { return state.accounts.values().stream().filter(a -> inAudience(j, a)).count(); }

    private String location(Job j) {
        List<String> names = new ArrayList<>();
        for (State.Target t : j.targets) {
            State.Region r = kind(t.targetType).equals("region") ? state.regions.get(State.num(t.refId)) : null;
            if (r != null) names.add(r.name);
        }
        return String.join(", ", names);
    }

    /** Why the member can't take the job now; "" when they can. */
    private String takeReason(Job j, Account me) {
        if (!j.status.equals("available")) return "Job ini tidak sedang dibuka.";
        if (!me.status.equals("active")) return "Profil Anda belum disetujui.";
        if (mine(j, me) != null) return "Anda sudah mengambil job ini.";
        if (!inAudience(j, me)) return "Job ini tidak ditujukan untuk Anda.";
        if (taken(j) >= j.quota) return "Kuota job sudah penuh.";
        if (!j.scheduleStartAt.isEmpty() && State.instant(j.scheduleStartAt).isAfter(Instant.now())) return "Job belum dimulai.";
        return "";
    }

    /** Staff see every job; members see jobs open to them and jobs they have taken. */
    private boolean visible(Job j, Account me) {
        return me.isStaff() || mine(j, me) != null
                || (j.status.equals("available") || j.status.equals("closed")) && inAudience(j, me);
    }

    private Job visibleJob(Call c, String id) {
        Job j = state.jobs.get(id);
        if (j == null || !visible(j, c.user)) throw new RpcError("not_found", "Job tidak ditemukan.");
        return j;
    }

    private String displayTitle(Job j, Account me) {
        State.Client cl = state.clients.get(j.clientId);
        return cl != null && (me.isStaff() || j.clientVisibleToMember) ? cl.name + " — " + j.title : j.title;
    }

    private JsonObject job(Job j, Account me) {
        State.Client cl = state.clients.get(j.clientId);
        State.JobCategory cat = state.jobCategory(j.categoryId);
        Assignment mine = mine(j, me);
        String reason = takeReason(j, me);
        return o("id", j.id, "title", j.title, "displayTitle", displayTitle(j, me), "description", j.description,
                "status", j.status, "quota", j.quota, "takenCount", taken(j), "pointsValue", j.pointsValue,
                "workDurationMinutes", j.workDurationMinutes, "durationMinMinutes", j.durationMinMinutes,
                "durationMaxMinutes", j.durationMaxMinutes, "submitGraceMinutes", j.submitGraceMinutes,
                "categoryId", j.categoryId, "categoryName", cat == null ? "" : cat.name,
                "clientId", me.isStaff() ? j.clientId : "",
                "clientName", cl != null && (me.isStaff() || j.clientVisibleToMember) ? cl.name : "",
                "claimMode", j.claimMode, "evidenceRequired", j.evidenceRequired, "locationText", location(j),
                "scheduleMode", j.scheduleMode, "hardDeadlineAt", deadline(j), "publishedAt", j.publishedAt,
                "createdAt", j.createdAt, "recipientCount", audience(j), "canTake", reason.isEmpty(), "takeReason", reason,
                "myAssignmentId", mine == null ? "" : mine.id, "myAssignmentStatus", mine == null ? "" : mine.status,
                "myDueAt", mine == null ? "" : mine.effectiveDue(), "myStartedAt", mine == null ? "" : mine.startedAt,
                "myWorkDueAt", mine == null ? "" : mine.workDueAt,
                "myWorkDurationMinutes", mine == null ? 0 : j.workDurationMinutes,
                "createdBy", j.createdBy, "reviewNote", me.isStaff() ? j.reviewNote : "", "version", j.version);
    }

    private JsonObject listJobs(Call c) {
        Account me = c.user;
        List<String> statuses = c.list("statuses");
        String query = c.s("query").trim().toLowerCase(), clientId = c.s("clientId"), categoryId = c.s("categoryId");
        LocalDate from = date(c, "dateFrom"), to = date(c, "dateTo");
        boolean takeable = c.b("onlyTakeableByMe");
        List<Job> all = state.jobs.values().stream()
                .filter(j -> visible(j, me) && (statuses.isEmpty() || statuses.contains(j.status)))
                .filter(j -> query.isEmpty() || j.id.equalsIgnoreCase(query) || j.title.toLowerCase().contains(query)
                        || j.description.toLowerCase().contains(query))
                .filter(j -> (clientId.isEmpty() || j.clientId.equals(clientId)) && (categoryId.isEmpty() || j.categoryId.equals(categoryId)))
                .filter(j -> {
                    LocalDate d = State.instant(j.createdAt).atZone(State.JAKARTA).toLocalDate();
                    return (from == null || !d.isBefore(from)) && (to == null || !d.isAfter(to));
                })
                .filter(j -> !takeable || takeReason(j, me).isEmpty())
                .sorted(State.newestFirst((Job j) -> j.publishedAt.isEmpty() ? j.createdAt : j.publishedAt)).toList();
        State.Page<Job> p = State.page(all, c.pageSize(50), c.pageToken());
        return o("jobs", p.items().stream().map(j -> job(j, me)).toList(), "nextPageToken", p.next(),
                "totalCount", String.valueOf(p.total()));
    }

    private static LocalDate date(Call c, String key) {
        try {
            return c.s(key).isEmpty() ? null : LocalDate.parse(c.s(key));
        } catch (DateTimeParseException e) {
            throw new RpcError("invalid_argument", "Tanggal harus berformat yyyy-MM-dd.");
        }
    }

    private List<State.Target> targets(Call c) {
        List<State.Target> out = new ArrayList<>();
        for (JsonObject o : c.objects("targets")) {
            State.Target t = new State.Target();
            t.targetType = Call.s(o, "targetType").trim();
            t.refId = Call.s(o, "refId").trim();
            if (t.targetType.isEmpty() || t.refId.isEmpty())
                throw new RpcError("invalid_argument", "Setiap target harus punya jenis dan id.");
            out.add(t);
        }
        return out;
    }

    private JsonObject createJob(Call c) {
        Account me = c.manager();
        Job j = new Job();
        j.title = c.required("title", "Judul job wajib diisi.");
        if (j.title.length() < 3) throw new RpcError("invalid_argument", "Judul job minimal 3 karakter.");
        j.description = c.required("description", "Deskripsi job wajib diisi.");
        state.checkInlineMedia(j.description);
        State.JobCategory cat = state.jobCategory(c.s("categoryId"));
        if (cat == null || !cat.isActive) throw new RpcError("invalid_argument", "Kategori job tidak dikenal.");
        j.categoryId = cat.id;
        if (!c.s("clientId").isEmpty()) {
            State.Client cl = state.clients.get(c.s("clientId"));
            if (cl == null || !cl.isActive) throw new RpcError("invalid_argument", "Klien tidak dikenal.");
            j.clientId = cl.id;
        }
        j.quota = c.i("quota", 0);
        j.pointsValue = c.i("pointsValue", cat.defaultPoints);
        if (j.quota < 1) throw new RpcError("invalid_argument", "Kuota minimal 1.");
        if (j.pointsValue < 0) throw new RpcError("invalid_argument", "Poin tidak boleh negatif.");
        j.workDurationMinutes = c.i("workDurationMinutes", 0);
        j.durationMinMinutes = c.i("durationMinMinutes", 0);
        j.durationMaxMinutes = c.i("durationMaxMinutes", 0);
        j.submitGraceMinutes = c.i("submitGraceMinutes", 0);
        if (j.workDurationMinutes < 0 || j.durationMinMinutes < 0 || j.durationMaxMinutes < 0 || j.submitGraceMinutes < 0)
            throw new RpcError("invalid_argument", "Durasi tidak boleh negatif.");
        if (j.durationMaxMinutes > 0 && j.durationMinMinutes > j.durationMaxMinutes)
            throw new RpcError("invalid_argument", "Durasi minimum tidak boleh melebihi durasi maksimum.");
        j.claimMode = c.s("claimMode");
        j.clientVisibleToMember = c.b("clientVisibleToMember");
        j.evidenceRequired = c.b("evidenceRequired");
        j.scheduleMode = c.s("scheduleMode");
        if (j.scheduleMode.equals("random")) {
            try {
                j.scheduleStartAt = State.ts(Instant.parse(c.s("scheduleStartAt")));
                j.scheduleEndAt = State.ts(Instant.parse(c.s("scheduleEndAt")));
            } catch (DateTimeParseException e) {
                throw new RpcError("invalid_argument", "Jadwal acak butuh waktu mulai dan selesai (RFC 3339).");
            }
            if (!j.scheduleStartAt.isEmpty() && j.scheduleStartAt.compareTo(j.scheduleEndAt) >= 0)
                throw new RpcError("invalid_argument", "Waktu selesai harus setelah waktu mulai.");
        }
        j.targets = targets(c);
        j.id = State.uuid();
        j.status = "draft";
        j.createdBy = me.id;
        j.createdAt = State.nowTs();
        state.jobs.put(j.id, j);
        state.workChanged();
        return o("id", j.id);
    }

    /** A job the caller (an admin) may move from one of the given statuses. */
    private Job managedJob(Call c, String message, String... from) {
        c.manager();
        Job j = state.jobs.get(c.s("id"));
        if (j == null) throw new RpcError("not_found", "Job tidak ditemukan.");
        if (!List.of(from).contains(j.status)) throw new RpcError("failed_precondition", message);
        return j;
    }

    private void jobChanged(Job j) {
        j.version++;
        state.workChanged();
    }

    private JsonObject submitForApproval(Call c) {
        Job j = managedJob(c, "Hanya job draf atau perlu revisi yang bisa diajukan.", "draft", "needs_revision");
        j.status = "pending_approval";
        jobChanged(j);
        state.notifyAll(a -> a.canManage() && a != c.user, "job_pending_approval", "Job menunggu persetujuan", j.title,
                "job", j.id, "");
        return new JsonObject();
    }

    /** RequestJobRevision and RejectJob: a pending job goes back to its creator with a note. */
    private JsonObject decideJob(Call c, String status, String noteRequired, String noteKey) {
        Job j = managedJob(c, "Job ini tidak sedang menunggu persetujuan.", "pending_approval");
        String note = c.required(noteKey, noteRequired);
        j.status = status;
        j.reviewNote = note;
        jobChanged(j);
        state.notify(j.createdBy, "job_" + status, status.equals("rejected") ? "Job ditolak" : "Job perlu revisi",
                j.title + ": " + note, "job", j.id, "");
        return new JsonObject();
    }

    private JsonObject approveJob(Call c) {
        Job j = managedJob(c, "Job ini tidak sedang menunggu persetujuan.", "pending_approval");
        int quota = c.i("quota", j.quota), points = c.i("pointsValue", j.pointsValue);
        if (quota < 1 || points < 0) throw new RpcError("invalid_argument", "Kuota minimal 1 dan poin tidak boleh negatif.");
        j.quota = quota;
        j.pointsValue = points;
        if (!j.createdBy.equals(c.user.id))
            state.notify(j.createdBy, "job_approved", "Job disetujui dan dibuka", j.title, "job", j.id, "");
        return publish(j);
    }

    private JsonObject publishJob(Call c) {
        return publish(managedJob(c, "Job ini tidak bisa dibuka dari statusnya sekarang.", "draft", "needs_revision", "pending_approval"));
    }

    private JsonObject publish(Job j) {
        j.status = "available";
        j.publishedAt = State.nowTs();
        j.reviewNote = "";
        jobChanged(j);
        state.notifyAll(a -> inAudience(j, a), "job_available", "Job baru: " + j.title,
                j.pointsValue + " poin · kuota " + j.quota, "job", j.id, "");
        return new JsonObject();
    }

    private JsonObject cancelJob(Call c) {
        Job j = managedJob(c, "Job ini sudah selesai atau dibatalkan.", "draft", "pending_approval", "needs_revision", "available", "rejected");
        j.status = "cancelled";
        j.reviewNote = c.s("reason").trim();
        for (Assignment a : assignmentsOf(j)) {
            if (!PENDING.contains(a.status)) continue;
            a.status = "cancelled";
            a.finishedAt = State.nowTs();
            state.notify(a.memberId, "assignment_cancelled", "Job dibatalkan: " + j.title, j.reviewNote, "job", j.id, "");
        }
        jobChanged(j);
        return new JsonObject();
    }

    // ── Assignments ───────────────────────────────────────────────────────────────────────────

    private JsonObject takeJob(Call c) {
        Job j = visibleJob(c, c.required("jobId", "jobId wajib diisi."));
        String reason = takeReason(j, c.user);
        if (!reason.isEmpty()) throw new RpcError(mine(j, c.user) != null ? "already_exists" : "failed_precondition", reason);
        Instant now = State.now();
        Assignment a = new Assignment();
        a.id = State.uuid();
        a.jobId = j.id;
        a.memberId = c.user.id;
        a.startedAt = State.ts(now);
        if (j.workDurationMinutes > 0) a.workDueAt = State.ts(now.plus(Duration.ofMinutes(j.workDurationMinutes)));
        int window = Math.max(j.durationMaxMinutes, j.workDurationMinutes);
        Instant due = now.plus(Duration.ofMinutes(window > 0 ? window + j.submitGraceMinutes : 24 * 60));
        if (!deadline(j).isEmpty() && State.instant(deadline(j)).isBefore(due)) due = State.instant(deadline(j));
        a.dueAt = State.ts(due);
        a.pointsSnapshot = j.pointsValue;
        state.assignments.put(a.id, a);
        state.workChanged();
        return o("assignmentId", a.id, "status", a.status);
    }

    private JsonObject assignment(Assignment a, Account me) {
        Job j = state.jobs.get(a.jobId);
        Submission last = a.last();
        return o("id", a.id, "jobId", j.id, "status", a.status, "jobTitle", j.title, "jobDisplayTitle", displayTitle(j, me),
                "jobStatus", j.status, "dueAt", a.dueAt, "revisionDueAt", a.revisionDueAt, "pointsSnapshot", a.pointsSnapshot,
                "jobPointsValue", j.pointsValue, "startedAt", a.startedAt, "workDueAt", a.workDueAt,
                "workDurationMinutes", j.workDurationMinutes, "finishedAt", a.finishedAt, "revisionCount", a.revisionCount,
                "reviewNote", last == null ? "" : last.reviewNote);
    }

    private JsonObject listMyAssignments(Call c) {
        Set<String> statuses = new LinkedHashSet<>(c.list("statuses"));
        if (!c.s("status").isEmpty()) statuses.add(c.s("status"));
        List<Assignment> all = state.assignments.values().stream()
                .filter(a -> a.memberId.equals(c.user.id) && (statuses.isEmpty() || statuses.contains(a.status)))
                .sorted(State.newestFirst((Assignment a) -> a.startedAt)).toList();
        State.Page<Assignment> p = State.page(all, c.pageSize(25), c.pageToken());
        return o("assignments", p.items().stream().map(a -> assignment(a, c.user)).toList(),
                "page", o("nextPageToken", p.next()), "totalCount", String.valueOf(p.total()));
    }

    private JsonObject listJobAssignments(Call c) {
        c.staff();
        Job j = visibleJob(c, c.required("jobId", "jobId wajib diisi."));
        List<String> statuses = c.list("statuses");
        List<Assignment> all = assignmentsOf(j).stream().filter(a -> statuses.isEmpty() || statuses.contains(a.status))
                .sorted(State.newestFirst((Assignment a) -> a.startedAt)).toList();
        State.Page<Assignment> p = State.page(all, c.pageSize(25), c.pageToken());
        List<JsonObject> rows = p.items().stream().map(a -> {
            Account m = state.accounts.get(a.memberId);
            Submission last = a.last();
            return o("id", a.id, "memberId", m.id, "status", a.status, "memberName", m.name(), "memberEmail", m.email,
                    "startedAt", a.startedAt, "workDueAt", a.workDueAt, "dueAt", a.effectiveDue(),
                    "lastSubmittedAt", last == null ? "" : last.submittedAt, "reviewStatus", last == null ? "" : last.reviewStatus,
                    "revisionCount", a.revisionCount, "pointsSnapshot", a.pointsSnapshot, "finishedAt", a.finishedAt,
                    "workDurationMinutes", j.workDurationMinutes);
        }).toList();
        long done = assignmentsOf(j).stream().filter(a -> a.status.equals("completed") || a.status.equals("rejected")).count();
        long pending = assignmentsOf(j).stream().filter(a -> PENDING.contains(a.status)).count();
        return o("rows", rows, "nextPageToken", p.next(), "doneCount", done, "pendingCount", pending,
                "totalCount", String.valueOf(p.total()));
    }

    /** An assignment the caller owns, or any assignment for staff. */
    private Assignment readableAssignment(Call c) {
        Assignment a = state.assignments.get(c.s("assignmentId"));
        if (a == null || !(a.memberId.equals(c.user.id) || c.user.isStaff()))
            throw new RpcError("not_found", "Tugas tidak ditemukan.");
        return a;
    }

    private JsonObject listSubmissions(Call c) {
        List<JsonObject> out = readableAssignment(c).submissions.stream().map(s -> o("id", s.id, "versionNo", s.versionNo,
                "reviewStatus", s.reviewStatus, "reviewNote", s.reviewNote, "resultNote", s.resultNote,
                "resultUrl", s.resultUrl, "mediaIds", s.mediaIds, "submittedAt", s.submittedAt)).toList();
        return o("submissions", out);
    }

    private JsonObject submitReport(Call c) {
        Assignment a = readableAssignment(c);
        if (!a.memberId.equals(c.user.id)) throw new RpcError("permission_denied", "Hanya anggota yang mengerjakan yang bisa melapor.");
        if (!OPEN.contains(a.status))
            throw new RpcError("failed_precondition", "Laporan hanya bisa dikirim saat job sedang dikerjakan atau perlu revisi.");
        Job j = state.jobs.get(a.jobId);
        Submission s = new Submission();
        s.resultNote = c.s("resultNote").trim();
        s.resultUrl = c.s("resultUrl").trim();
        s.mediaIds = new ArrayList<>(new LinkedHashSet<>(c.list("mediaIds")));
        if (s.mediaIds.size() > 5) throw new RpcError("invalid_argument", "Maksimal 5 foto bukti.");
        for (String id : s.mediaIds) {
            State.Media m = state.media.get(id);
            if (m == null || !m.confirmed || !m.ownerId.equals(c.user.id) || !m.kind.equals("submission_evidence"))
                throw new RpcError("invalid_argument", "Foto bukti tidak ditemukan atau belum selesai diunggah.");
        }
        state.checkInlineMedia(s.resultNote);
        if (s.resultNote.isEmpty()) throw new RpcError("invalid_argument", "Catatan laporan wajib diisi.");
        if (j.evidenceRequired && s.mediaIds.isEmpty()) throw new RpcError("invalid_argument", "Job ini wajib melampirkan foto bukti.");
        if (!s.resultUrl.isEmpty() && !s.resultUrl.matches("(?i)https?://\\S+"))
            throw new RpcError("invalid_argument", "Tautan hasil harus diawali http:// atau https://.");
        s.id = State.uuid();
        s.versionNo = a.submissions.size() + 1;
        s.submittedAt = State.nowTs();
        a.submissions.add(s);
        a.status = "submitted";
        state.workChanged();
        state.notifyAll(Account::canManage, "report_submitted", "Laporan baru menunggu review",
                c.user.name() + " — " + j.title, "review", j.id, "");
        return o("versionNo", s.versionNo);
    }

    // ── Review ────────────────────────────────────────────────────────────────────────────────

    private JsonObject listReviewQueue(Call c) {
        c.staff();
        List<Assignment> all = state.assignments.values().stream().filter(a -> a.status.equals("submitted"))
                .sorted(Comparator.comparing((Assignment a) -> a.last().submittedAt)).toList();
        State.Page<Assignment> p = State.page(all, c.pageSize(25), c.pageToken());
        List<JsonObject> entries = p.items().stream().map(a -> {
            Job j = state.jobs.get(a.jobId);
            Account m = state.accounts.get(a.memberId);
            return o("assignmentId", a.id, "jobId", j.id, "jobTitle", j.title, "memberName", m.name(), "memberEmail", m.email,
                    "submittedAt", a.last().submittedAt, "pointsValue", a.pointsSnapshot, "revisionCount", a.revisionCount,
                    "versionNo", a.last().versionNo);
        }).toList();
        return o("entries", entries, "nextPageToken", p.next(), "totalCount", String.valueOf(p.total()));
    }

    /** A submitted report an admin may decide on. */
    private Assignment submitted(Call c) {
        c.manager();
        Assignment a = state.assignments.get(c.s("assignmentId"));
        if (a == null) throw new RpcError("not_found", "Laporan tidak ditemukan.");
        if (!a.status.equals("submitted")) throw new RpcError("failed_precondition", "Laporan ini sudah diputuskan.");
        return a;
    }

    private JsonObject approveReport(Call c) {
        Assignment a = submitted(c);
        Job j = state.jobs.get(a.jobId);
        Submission last = a.last();
        boolean onTime = !State.instant(last.submittedAt).isAfter(State.instant(a.effectiveDue()));
        last.reviewStatus = "approved";
        last.reviewNote = c.s("note").trim();
        a.status = "completed";
        a.finishedAt = State.nowTs();
        if (onTime && a.pointsSnapshot > 0) {
            LedgerEntry e = new LedgerEntry();
            e.entryId = state.nextId();
            e.memberId = a.memberId;
            e.jobId = j.id;
            e.type = "job_completed";
            e.points = a.pointsSnapshot;
            e.createdAt = State.nowTs();
            state.ledger.add(e);
            state.bump("point_ledger");
        }
        state.workChanged();
        state.notify(a.memberId, "report_approved", onTime ? "Laporan disetujui: +" + a.pointsSnapshot + " poin"
                : "Laporan disetujui (terlambat, tanpa poin)", j.title, "job", j.id, "");
        return new JsonObject();
    }

    private JsonObject rejectReport(Call c) {
        Assignment a = submitted(c);
        String note = c.required("note", "Alasan penolakan wajib diisi.");
        a.last().reviewStatus = "rejected";
        a.last().reviewNote = note;
        a.status = "rejected";
        a.finishedAt = State.nowTs();
        state.workChanged();
        Job j = state.jobs.get(a.jobId);
        state.notify(a.memberId, "report_rejected", "Laporan ditolak", j.title + ": " + note, "job", j.id, "");
        return new JsonObject();
    }

    /** Asks the member to redo the report within `hours` (0 keeps the current due time). */
    private JsonObject requestRevision(Call c) {
        Assignment a = submitted(c);
        String note = c.required("note", "Catatan revisi wajib diisi.");
        int hours = c.i("hours", 24);
        if (hours < 0 || hours > 999) throw new RpcError("invalid_argument", "Waktu revisi harus 0–999 jam.");
        a.last().reviewStatus = "revision_requested";
        a.last().reviewNote = note;
        a.status = "revision";
        a.revisionCount++;
        if (hours > 0) a.revisionDueAt = State.ts(State.now().plus(Duration.ofHours(hours)));
        state.workChanged();
        Job j = state.jobs.get(a.jobId);
        state.notify(a.memberId, "report_revision", "Laporan perlu revisi", j.title + ": " + note, "job", j.id, "");
        return new JsonObject();
    }

    // ── Points ────────────────────────────────────────────────────────────────────────────────

    /** Staff read everyone's ledger, members their own. */
    private JsonObject listPointLedger(Call c) {
        String query = c.s("query").trim().toLowerCase();
        Comparator<LedgerEntry> order = switch (c.s("sort")) {
            case "oldest" -> Comparator.comparing((LedgerEntry e) -> e.createdAt);
            case "points_desc" -> Comparator.comparingInt((LedgerEntry e) -> e.points).reversed();
            case "points_asc" -> Comparator.comparingInt((LedgerEntry e) -> e.points);
            default -> State.newestFirst((LedgerEntry e) -> e.createdAt);
        };
        List<JsonObject> all = state.ledger.stream()
                .filter(e -> c.user.isStaff() || e.memberId.equals(c.user.id)).sorted(order)
                .map(e -> {
                    Account m = state.accounts.get(e.memberId);
                    Job j = state.jobs.get(e.jobId);
                    return o("entryId", String.valueOf(e.entryId), "memberId", m.id, "memberName", m.name(),
                            "memberEmail", m.email, "jobId", e.jobId, "jobTitle", j == null ? "" : j.title, "type", e.type,
                            "points", e.points, "createdAt", e.createdAt);
                })
                .filter(r -> query.isEmpty() || (Call.s(r, "memberName") + " " + Call.s(r, "memberEmail") + " "
                        + Call.s(r, "jobTitle")).toLowerCase().contains(query))
                .toList();
        State.Page<JsonObject> p = State.page(all, c.pageSize(25), c.pageToken());
        return o("rows", p.items(), "nextPageToken", p.next(), "totalCount", String.valueOf(p.total()));
    }
}
