// Stand-in for the Kasab membership server, used by tests and the start example.
// MemberService (profiles, onboarding, approval, directory, social accounts, statistics) and
// MasterDataService (regions, occupations, platforms, job categories).
package kasab.stub;

import static kasab.stub.State.o;

import com.google.gson.JsonObject;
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
import java.util.function.Predicate;
import kasab.stub.KasabStubServer.Call;
import kasab.stub.KasabStubServer.Rpc;
import kasab.stub.KasabStubServer.RpcError;
import kasab.stub.State.Account;
import kasab.stub.State.OccupationCategory;
import kasab.stub.State.OccupationSub;
import kasab.stub.State.Region;

final class MemberRpcs {
    private static final int[][] AGE_BUCKETS = {{17, 24}, {25, 34}, {35, 44}, {45, 54}, {55, 64}, {65, -1}};

    private final State state;

    MemberRpcs(State state) { this.state = state; }

    void register(Map<String, Rpc> r) {
        r.put("MemberService/GetMyProfile", c -> o("profile", profile(c.user)));
        r.put("MemberService/GetMember", c -> {
            c.staff();
            return o("profile", profile(state.account(c.s("userId"))));
        });
        r.put("MemberService/RecordContactAccess", c -> {
            Account t = state.account(c.s("userId"));
            String channel = c.s("channel").isEmpty() ? "view_member" : c.s("channel");
            state.contactAccessLog.add(new State.ContactAccess(c.staff().id, t.id, channel, State.nowTs()));
            return new JsonObject();
        });
        r.put("MemberService/ListMembers", this::listMembers);
        r.put("MemberService/ApproveMember", this::approveMember);
        r.put("MemberService/RejectMember", this::rejectMember);
        r.put("MemberService/SubmitProfile", this::submitProfile);
        r.put("MemberService/UpdateMemberProfile", this::updateMemberProfile);
        r.put("MemberService/UpdateMyAccounts", this::updateMyAccounts);
        r.put("MemberService/GetMemberStatistics", this::statistics);
        r.put("MasterDataService/ListPlatforms", c -> o("platforms", state.platforms));
        r.put("MasterDataService/ListOccupations", this::listOccupations);
        r.put("MasterDataService/ListRegions", this::listRegions);
        r.put("MasterDataService/ListJobCategories", c -> o("categories",
                state.jobCategories.stream().filter(k -> k.isActive || !c.b("activeOnly")).toList()));
        r.put("MasterDataService/UpsertJobCategory", this::upsertJobCategory);
    }

    // ── Profiles ──────────────────────────────────────────────────────────────────────────────

    private static String id(int id) { return id == 0 ? "" : String.valueOf(id); }

    private JsonObject profile(Account a) {
        String[] names = new String[4];
        for (Region r : state.chain(a.villageId)) names[r.level - 1] = r.name;
        int[] ids = state.addressIds(a);
        List<JsonObject> occupations = new ArrayList<>();
        for (int subId : a.occupationSubIds) {
            OccupationSub s = state.occupationSub(subId);
            if (s != null) occupations.add(o("subId", id(subId), "name", s.name, "category", state.categoryOf(subId).name));
        }
        JsonObject first = occupations.isEmpty() ? new JsonObject() : occupations.get(0);
        return o("userId", a.id, "fullName", a.fullName, "email", a.email, "status", a.status,
                "rejectedReason", a.rejectedReason, "birthPlace", a.birthPlace, "birthDate", a.birthDate, "gender", a.gender,
                "rtRw", a.rt.isEmpty() ? "" : a.rt + "/" + a.rw, "street", a.street, "postalCode", a.postalCode,
                "whatsapp", a.whatsapp, "provinceId", id(ids[0]), "regencyId", id(ids[1]), "districtId", id(ids[2]),
                "villageId", id(ids[3]), "provinceName", names[0], "regencyName", names[1], "districtName", names[2],
                "villageName", names[3], "occupationSubId", Call.s(first, "subId"), "occupationName", Call.s(first, "name"),
                "occupationCategory", Call.s(first, "category"), "submittedAt", a.submittedAt, "approvedAt", a.approvedAt,
                "occupations", occupations, "accounts", a.accounts, "roles", a.roles,
                "supervisorScopes", a.supervisorProvinceIds.stream().map(p -> o("type", "SCOPE_TYPE_REGION", "refId", p)).toList());
    }

    private JsonObject submitProfile(Call c) {
        Account a = c.user;
        if (!a.status.equals("incomplete") && !a.status.equals("rejected"))
            throw new RpcError("failed_precondition", "Profil Anda sudah dikirim.");
        if (c.i("consentVersion", 0) < 1)
            throw new RpcError("invalid_argument", "Setujui kebijakan privasi terlebih dahulu.");
        applyProfile(c, a);
        a.status = "pending";
        a.submittedAt = State.nowTs();
        a.rejectedReason = "";
        state.memberChanged(a.id);
        state.notifyAll(Account::isStaff, "member_pending", "Pendaftaran baru menunggu persetujuan",
                a.fullName + " menunggu persetujuan.", "admin_pending", "", "");
        return o("status", a.status);
    }

    private JsonObject updateMemberProfile(Call c) {
        Account a = c.s("userId").isEmpty() ? c.user : state.account(c.s("userId"));
        if (a != c.user) c.manager();
        if (a.status.equals("incomplete"))
            throw new RpcError("failed_precondition", "Lengkapi profil lewat pendaftaran terlebih dahulu.");
        applyProfile(c, a);
        state.memberChanged(a.id);
        return new JsonObject();
    }

    /** Validates the SubmitProfile / UpdateMemberProfile fields and writes them to the account. */
    private void applyProfile(Call c, Account a) {
        String fullName = c.required("fullName", "Nama lengkap wajib diisi.");
        String birthPlace = c.required("birthPlace", "Tempat lahir wajib diisi.");
        LocalDate birth;
        try {
            birth = LocalDate.parse(c.s("birthDate"));
        } catch (DateTimeParseException e) {
            throw new RpcError("invalid_argument", "Tanggal lahir harus berformat yyyy-MM-dd.");
        }
        if (birth.plusYears(17).isAfter(LocalDate.now(State.JAKARTA)))
            throw new RpcError("invalid_argument", "Usia minimal 17 tahun.");
        String gender = c.s("gender");
        if (!gender.equals("L") && !gender.equals("P")) throw new RpcError("invalid_argument", "Jenis kelamin harus L atau P.");
        Region village = state.regions.get(c.i("villageId", 0));
        if (village == null || village.level != 4) throw new RpcError("invalid_argument", "Pilih desa/kelurahan.");
        state.checkAddress(c, village);
        String rt = c.s("rt").trim(), rw = c.s("rw").trim();
        if (!rt.matches("\\d{1,3}") || !rw.matches("\\d{1,3}"))
            throw new RpcError("invalid_argument", "RT dan RW harus berupa angka (maksimal 3 digit).");
        String postal = c.s("postalCode").trim().isEmpty() ? village.postalCode : c.s("postalCode").trim();
        if (!postal.matches("\\d{5}")) throw new RpcError("invalid_argument", "Kode pos harus 5 digit.");
        String whatsapp = c.s("whatsapp").trim();
        if (!whatsapp.matches("\\d{9,15}"))
            throw new RpcError("invalid_argument", "Nomor WhatsApp harus 9–15 digit angka.");
        Set<Integer> occ = new LinkedHashSet<>();
        if (c.i("occupationSubId", 0) > 0) occ.add(c.i("occupationSubId", 0));
        for (String s : c.list("occupationSubIds")) occ.add(State.num(s));
        if (occ.isEmpty()) throw new RpcError("invalid_argument", "Pilih minimal 1 pekerjaan.");
        if (occ.size() > 5) throw new RpcError("invalid_argument", "Pilih paling banyak 5 pekerjaan.");
        for (int id : occ) {
            OccupationSub s = state.occupationSub(id);
            if (s == null || !s.active) throw new RpcError("invalid_argument", "Pekerjaan tidak dikenal.");
        }
        a.fullName = fullName;
        a.birthPlace = birthPlace;
        a.birthDate = birth.toString();
        a.gender = gender;
        a.villageId = village.id;
        a.rt = "%03d".formatted(Integer.parseInt(rt));
        a.rw = "%03d".formatted(Integer.parseInt(rw));
        a.street = c.s("street").trim();
        a.postalCode = postal;
        a.whatsapp = whatsapp;
        a.occupationSubIds = new ArrayList<>(occ);
    }

    private JsonObject updateMyAccounts(Call c) {
        List<State.SocialAccount> list = new ArrayList<>();
        Set<String> platformsSeen = new LinkedHashSet<>();
        for (JsonObject j : c.objects("accounts")) {
            State.SocialAccount s = new State.SocialAccount();
            s.platformId = Call.s(j, "platformId");
            s.username = Call.s(j, "username").trim().replaceFirst("^@", "");
            s.profileUrl = Call.s(j, "profileUrl").trim();
            State.Platform p = state.platform(s.platformId);
            if (p == null || !p.isActive) throw new RpcError("invalid_argument", "Platform tidak dikenal.");
            if (s.username.isEmpty()) throw new RpcError("invalid_argument", "Nama akun " + p.name + " wajib diisi.");
            if (!s.profileUrl.isEmpty() && !s.profileUrl.matches("(?i)https?://.+"))
                throw new RpcError("invalid_argument", "Tautan profil " + p.name + " harus diawali https://.");
            if (!platformsSeen.add(s.platformId))
                throw new RpcError("invalid_argument", "Satu platform hanya boleh berisi satu akun.");
            for (Account other : state.accounts.values()) {
                if (other == c.user) continue;
                for (State.SocialAccount o : other.accounts)
                    if (o.platformId.equals(s.platformId) && o.username.equalsIgnoreCase(s.username))
                        throw new RpcError("already_exists", "Akun @" + s.username + " di " + p.name + " sudah dipakai akun lain.");
            }
            list.add(s);
        }
        c.user.accounts = list;
        state.memberChanged(c.user.id);
        return new JsonObject();
    }

    // ── Approval queue and directory ──────────────────────────────────────────────────────────

    private JsonObject approveMember(Call c) {
        c.staff();
        Account a = pending(c);
        a.status = "active";
        a.approvedAt = State.nowTs();
        a.rejectedReason = "";
        state.memberChanged(a.id);
        state.notify(a.id, "member_approved", "Pendaftaran Anda disetujui",
                "Selamat bergabung! Anda sudah bisa mengambil job.", "dashboard", "", "");
        return new JsonObject();
    }

    private JsonObject rejectMember(Call c) {
        c.staff();
        String reason = c.required("reason", "Alasan penolakan wajib diisi.");
        Account a = pending(c);
        a.status = "rejected";
        a.rejectedReason = reason;
        state.memberChanged(a.id);
        state.notify(a.id, "member_rejected", "Data pendaftaran perlu perbaikan", reason, "dashboard", "", "");
        return new JsonObject();
    }

    private Account pending(Call c) {
        Account a = state.account(c.s("userId"));
        if (!a.status.equals("pending"))
            throw new RpcError("failed_precondition", "Anggota ini tidak sedang menunggu persetujuan.");
        return a;
    }

    private JsonObject listMembers(Call c) {
        c.staff();
        String status = c.s("status"), query = c.s("nameQuery").trim().toLowerCase(), gender = c.s("gender");
        int regionId = State.num(c.s("regionId"));
        List<String> platformIds = c.list("platformIds"), occupationIds = c.list("occupationIds"), roles = c.list("roles");
        int ageFrom = c.i("ageFrom", -1), ageTo = c.i("ageTo", -1);
        Predicate<Account> match = a -> (status.isEmpty() || a.status.equals(status))
                && (query.isEmpty() || a.fullName.toLowerCase().contains(query) || a.email.toLowerCase().contains(query))
                && (regionId == 0 || Arrays.stream(state.addressIds(a)).anyMatch(id -> id == regionId))
                && (platformIds.isEmpty() || a.accounts.stream().anyMatch(s -> platformIds.contains(s.platformId)))
                && (occupationIds.isEmpty() || a.occupationSubIds.stream().anyMatch(s -> occupationIds.contains(String.valueOf(s))))
                && (roles.isEmpty() || a.roles.stream().anyMatch(roles::contains))
                && (gender.isEmpty() || a.gender.equals(gender))
                && (ageFrom < 0 && ageTo < 0 || inAgeRange(State.age(a), ageFrom, ageTo));
        Comparator<Account> order = status.equals("pending")
                ? Comparator.comparing((Account a) -> a.submittedAt)
                : Comparator.comparing((Account a) -> a.name().toLowerCase());
        List<Account> all = state.accounts.values().stream().filter(match).sorted(order).toList();
        State.Page<Account> p = State.page(all, c.pageSize(25), c.pageToken());
        List<JsonObject> rows = p.items().stream().map(a -> {
            JsonObject pr = profile(a);
            return o("userId", a.id, "fullName", a.fullName, "email", a.email, "status", a.status, "whatsapp", a.whatsapp,
                    "villageName", pr.get("villageName"), "occupationName", pr.get("occupationName"),
                    "submittedAt", a.submittedAt, "rejectedReason", a.rejectedReason, "roles", a.roles);
        }).toList();
        return o("members", rows, "page", o("nextPageToken", p.next()), "totalCount", p.total());
    }

    private static boolean inAgeRange(Integer age, int from, int to) {
        return age != null && (from < 0 || age >= from) && (to < 0 || age <= to);
    }

    private JsonObject statistics(Call c) {
        c.staff();
        List<Account> members = state.accounts.values().stream().filter(a -> a.status.equals("active")).toList();
        Map<String, Integer> genders = new LinkedHashMap<>();
        genders.put("L", 0);
        genders.put("P", 0);
        members.forEach(a -> genders.merge(a.gender, 1, Integer::sum));
        List<JsonObject> byGender = new ArrayList<>();
        genders.forEach((g, n) -> byGender.add(o("gender", g, "count", n)));
        List<JsonObject> byAge = new ArrayList<>();
        for (int[] b : AGE_BUCKETS) {
            long n = members.stream().filter(a -> inAgeRange(State.age(a), b[0], b[1])).count();
            byAge.add(o("ageFrom", b[0], "ageTo", b[1] < 0 ? null : b[1], "count", n));
        }
        List<JsonObject> byPlatform = state.platforms.stream().map(p -> o("platformId", p.id, "code", p.code, "name", p.name,
                "count", members.stream().filter(a -> a.accounts.stream().anyMatch(s -> s.platformId.equals(p.id))).count())).toList();
        List<JsonObject> byOccupation = new ArrayList<>();
        for (OccupationCategory cat : state.occupations) {
            for (OccupationSub s : cat.subcategories) {
                long n = members.stream().filter(a -> a.occupationSubIds.contains(s.id)).count();
                if (n > 0) byOccupation.add(o("subId", id(s.id), "name", s.name, "categoryName", cat.name, "count", n));
            }
        }
        JsonObject out = o("totalMembers", members.size(), "byGender", byGender, "byAge", byAge,
                "byPlatform", byPlatform, "byOccupation", byOccupation);
        for (int level = 1; level <= 4; level++) {
            int l = level;
            List<JsonObject> rows = state.regions.values().stream().filter(r -> r.level == l)
                    .map(r -> o("regionId", id(r.id), "name", r.name, "count",
                            members.stream().filter(a -> state.addressIds(a)[l - 1] == r.id).count()))
                    .filter(j -> j.get("count").getAsLong() > 0)
                    .sorted(Comparator.comparingLong((JsonObject j) -> j.get("count").getAsLong()).reversed()).toList();
            out.add("byRegionLevel" + level, State.GSON.toJsonTree(rows));
        }
        return out;
    }

    // ── Master data ───────────────────────────────────────────────────────────────────────────

    private JsonObject listOccupations(Call c) {
        boolean activeOnly = c.b("activeOnly");
        List<JsonObject> cats = new ArrayList<>();
        for (OccupationCategory cat : state.occupations) {
            List<JsonObject> subs = cat.subcategories.stream().filter(s -> s.active || !activeOnly)
                    .map(s -> o("id", id(s.id), "name", s.name, "active", s.active)).toList();
            if (!subs.isEmpty() || !activeOnly) cats.add(o("id", cat.id, "name", cat.name, "subcategories", subs));
        }
        return o("categories", cats);
    }

    private JsonObject listRegions(Call c) {
        String query = c.s("query").trim().toLowerCase();
        int level = c.i("level", 0), parent = State.num(c.s("parentId"));
        Predicate<Region> match;
        int limit = 500;
        if (!query.isEmpty()) {
            if (query.length() < 2) throw new RpcError("invalid_argument", "Ketik minimal 2 huruf untuk mencari.");
            int searchLevel = level == 0 ? 4 : level;
            limit = Math.max(1, Math.min(c.i("limit", 20), 100));
            match = r -> r.level == searchLevel && r.name.toLowerCase().contains(query)
                    && (parent == 0 || state.chain(r.id).stream().anyMatch(a -> a.id == parent));
        } else {
            match = r -> r.parentId == parent && (level == 0 || r.level == level);
        }
        List<JsonObject> rows = state.regions.values().stream().filter(match)
                .sorted(Comparator.comparing((Region r) -> r.name)).limit(limit).map(this::region).toList();
        return o("regions", rows);
    }

    private JsonObject region(Region r) {
        List<Region> chain = state.chain(r.id);
        String[] ids = {"", "", "", ""};
        StringBuilder path = new StringBuilder();
        for (Region a : chain) {
            ids[a.level - 1] = id(a.id);
            path.insert(0, (path.length() == 0 ? "" : ", ")).insert(0, a.name);
        }
        return o("id", id(r.id), "parentId", String.valueOf(r.parentId), "level", String.valueOf(r.level), "name", r.name,
                "code", r.code, "postalCode", r.postalCode, "path", path.toString(), "provinceId", ids[0],
                "regencyId", ids[1], "districtId", ids[2], "villageId", ids[3]);
    }

    private JsonObject upsertJobCategory(Call c) {
        c.manager();
        String name = c.required("name", "Nama kategori wajib diisi.");
        if (name.length() < 2) throw new RpcError("invalid_argument", "Nama kategori minimal 2 karakter.");
        int points = c.i("defaultPoints", 0);
        if (points < 0) throw new RpcError("invalid_argument", "Poin bawaan tidak boleh negatif.");
        State.JobCategory k = state.jobCategories.stream().filter(x -> x.name.equalsIgnoreCase(name)).findFirst().orElse(null);
        if (k == null) {
            k = new State.JobCategory();
            k.id = String.valueOf(state.nextId());
            state.jobCategories.add(k);
        }
        k.name = name;
        k.defaultPoints = points;
        k.isActive = !c.has("isActive") || c.b("isActive");
        state.bump("master");
        return o("id", k.id);
    }
}
