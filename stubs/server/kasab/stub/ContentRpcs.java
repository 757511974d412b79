// Stand-in for the Kasab membership server, used by tests and the start example.
// ArticleService (draft → review → publish by another admin, with per-caller permission flags),
// ClientService (create, read, update with optimistic versions) and MediaService (upload URLs on
// this server, confirm, download URLs, delete).
package kasab.stub;

import static kasab.stub.State.o;

import com.google.gson.JsonObject;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import kasab.stub.KasabStubServer.Call;
import kasab.stub.KasabStubServer.Rpc;
import kasab.stub.KasabStubServer.RpcError;
import kasab.stub.State.Account;
import kasab.stub.State.Article;
import kasab.stub.State.Client;
import kasab.stub.State.Media;

final class ContentRpcs {
    static final int MAX_UPLOAD = 2_097_152;
    private static final Set<String> IMAGE_TYPES = Set.of("image/jpeg", "image/png", "image/webp");
    private static final Set<String> EDITABLE = Set.of("draft", "needs_revision");

    private final State state;

    ContentRpcs(State state) { this.state = state; }

    void register(Map<String, Rpc> r) {
        r.put("ArticleService/ListArticles", this::listArticles);
        r.put("ArticleService/GetArticle", c -> o("article", full(visibleArticle(c), c.user)));
        r.put("ArticleService/CreateArticle", this::createArticle);
        r.put("ArticleService/UpdateArticle", this::updateArticle);
        r.put("ArticleService/SubmitArticleForReview", this::submitArticle);
        r.put("ArticleService/PublishArticle", this::publishArticle);
        r.put("ArticleService/RequestArticleRevision", this::requestArticleRevision);
        r.put("ArticleService/ListArticleCategories", this::listArticleCategories);
        r.put("ArticleService/UpsertArticleCategory", this::upsertArticleCategory);
        r.put("ClientService/ListClients", this::listClients);
        r.put("ClientService/GetClient", c -> {
            c.staff();
            return o("client", client(existingClient(c)));
        });
        r.put("ClientService/CreateClient", this::createClient);
        r.put("ClientService/UpdateClient", this::updateClient);
        r.put("MediaService/RequestUpload", this::requestUpload);
        r.put("MediaService/ConfirmUpload", this::confirmUpload);
        r.put("MediaService/GetMediaUrls", this::mediaUrls);
        r.put("MediaService/DeleteMedia", this::deleteMedia);
    }

    // ── Articles ──────────────────────────────────────────────────────────────────────────────

    /** Everyone reads published articles; authors their own; admins the ones waiting for review. */
    private static boolean visible(Article a, Account me) {
        return a.status.equals("published") || a.authorId.equals(me.id)
                || me.canManage() && (a.status.equals("pending_review") || a.status.equals("needs_revision"));
    }

    private static boolean canEdit(Article a, Account me) { return a.authorId.equals(me.id) && EDITABLE.contains(a.status); }

    /** Publishing and asking for a revision are for an admin other than the author. */
    private static boolean canReview(Article a, Account me) {
        return me.canManage() && !a.authorId.equals(me.id) && a.status.equals("pending_review");
    }

    private Article visibleArticle(Call c) {
        Article a = state.articles.get(c.s("id"));
        if (a == null || !visible(a, c.user)) throw new RpcError("not_found", "Artikel tidak ditemukan.");
        return a;
    }

    private JsonObject summary(Article a) {
        State.ArticleCategory cat = state.articleCategory(a.categoryId);
        Account author = state.accounts.get(a.authorId);
        String excerpt = a.excerpt.isEmpty()
                ? a.content.replaceAll("!\\[[^\\]]*\\]\\([^)]*\\)", "").replaceAll("[#*_>`]", "").replaceAll("\\s+", " ").trim()
                : a.excerpt;
        return o("id", a.id, "title", a.title, "excerpt", excerpt.length() > 200 ? excerpt.substring(0, 200) + "…" : excerpt,
                "status", a.status, "categoryId", a.categoryId, "categoryName", cat == null ? "" : cat.name,
                "authorId", a.authorId, "authorName", author == null ? "" : author.name(), "coverMediaId", a.coverMediaId,
                "publishedAt", a.publishedAt, "createdAt", a.createdAt, "updatedAt", a.updatedAt, "version", a.version);
    }

    private JsonObject full(Article a, Account me) {
        JsonObject j = summary(a);
        j.addProperty("content", a.content);
        j.add("mediaIds", State.GSON.toJsonTree(a.mediaIds));
        j.addProperty("revisionNote", a.revisionNote);
        j.addProperty("canEdit", canEdit(a, me));
        j.addProperty("canSubmit", canEdit(a, me));
        j.addProperty("canPublish", canReview(a, me));
        j.addProperty("canRequestRevision", canReview(a, me));
        return j;
    }

    private JsonObject listArticles(Call c) {
        List<String> statuses = c.list("statuses");
        String query = c.s("query").trim().toLowerCase();
        List<Article> all = state.articles.values().stream()
                .filter(a -> visible(a, c.user) && (statuses.isEmpty() || statuses.contains(a.status)))
                .filter(a -> !c.b("mine") || a.authorId.equals(c.user.id))
                .filter(a -> query.isEmpty() || (a.title + " " + a.excerpt + " " + a.content).toLowerCase().contains(query))
                .sorted(State.newestFirst((Article a) -> a.publishedAt.isEmpty() ? a.updatedAt : a.publishedAt)).toList();
        State.Page<Article> p = State.page(all, c.pageSize(20), c.pageToken());
        return o("articles", p.items().stream().map(this::summary).toList(), "page", o("nextPageToken", p.next()),
                "total", p.total());
    }

    private JsonObject createArticle(Call c) {
        Article a = new Article();
        a.authorId = c.manager().id;
        applyArticle(c, a);
        a.id = State.uuid();
        a.createdAt = a.updatedAt = State.nowTs();
        state.articles.put(a.id, a);
        state.bump("articles");
        return o("id", a.id);
    }

    private JsonObject updateArticle(Call c) {
        Article a = visibleArticle(c);
        if (!canEdit(a, c.user)) throw new RpcError("permission_denied", "Artikel ini tidak bisa Anda ubah sekarang.");
        checkVersion(c, a);
        applyArticle(c, a);
        return articleChanged(a, c.user);
    }

    private void applyArticle(Call c, Article a) {
        String title = c.required("title", "Judul artikel wajib diisi.");
        if (title.length() < 3) throw new RpcError("invalid_argument", "Judul artikel minimal 3 karakter.");
        String content = c.required("content", "Isi artikel wajib diisi.");
        State.ArticleCategory cat = state.articleCategory(c.s("categoryId"));
        if (cat == null || !cat.active) throw new RpcError("invalid_argument", "Pilih kategori artikel.");
        String excerpt = c.s("excerpt").trim();
        if (excerpt.length() > 500) throw new RpcError("invalid_argument", "Ringkasan maksimal 500 karakter.");
        List<String> mediaIds = new ArrayList<>(new LinkedHashSet<>(c.list("mediaIds")));
        String cover = c.s("coverMediaId");
        for (String id : cover.isEmpty() ? mediaIds : concat(mediaIds, cover)) {
            Media m = state.media.get(id);
            if (m == null || !m.confirmed) throw new RpcError("invalid_argument", "Gambar " + id + " tidak ditemukan.");
        }
        state.checkInlineMedia(content);
        a.title = title;
        a.content = content;
        a.categoryId = cat.id;
        a.excerpt = excerpt;
        a.coverMediaId = cover;
        a.mediaIds = mediaIds;
    }

    private static List<String> concat(List<String> list, String one) {
        List<String> out = new ArrayList<>(list);
        out.add(one);
        return out;
    }

    private static void checkVersion(Call c, Article a) {
        if (c.has("version") && c.i("version", 0) != a.version)
            throw new RpcError("aborted", "Artikel sudah diubah orang lain. Muat ulang lalu coba lagi.");
    }

    private JsonObject articleChanged(Article a, Account me) {
        a.version++;
        a.updatedAt = State.nowTs();
        state.bump("articles");
        return o("article", full(a, me));
    }

    private JsonObject submitArticle(Call c) {
        Article a = visibleArticle(c);
        if (!canEdit(a, c.user))
            throw new RpcError("failed_precondition", "Hanya penulis yang bisa mengajukan draf atau artikel yang perlu revisi.");
        checkVersion(c, a);
        a.status = "pending_review";
        state.notifyAll(x -> x.canManage() && !x.id.equals(a.authorId), "article_review", "Artikel menunggu review",
                a.title, "article", "", a.id);
        return articleChanged(a, c.user);
    }

    /** Publish and request-revision checks: an admin other than the author, on an article in review. */
    private Article reviewable(Call c) {
        Article a = visibleArticle(c);
        c.manager();
        if (a.authorId.equals(c.user.id)) throw new RpcError("permission_denied", "Artikel harus ditinjau admin lain, bukan penulisnya.");
        if (!a.status.equals("pending_review")) throw new RpcError("failed_precondition", "Artikel ini tidak sedang menunggu review.");
        checkVersion(c, a);
        return a;
    }

    private JsonObject publishArticle(Call c) {
        Article a = reviewable(c);
        a.status = "published";
        a.publishedAt = State.nowTs();
        a.revisionNote = "";
        state.notify(a.authorId, "article_published", "Artikel Anda terbit", a.title, "article", "", a.id);
        state.notifyAll(x -> x.status.equals("active") && !x.id.equals(a.authorId), "article_new",
                "Artikel baru: " + a.title, summary(a).get("excerpt").getAsString(), "article", "", a.id);
        return articleChanged(a, c.user);
    }

    private JsonObject requestArticleRevision(Call c) {
        Article a = reviewable(c);
        a.revisionNote = c.required("note", "Catatan revisi wajib diisi.");
        a.status = "needs_revision";
        state.notify(a.authorId, "article_revision", "Artikel perlu revisi", a.title + ": " + a.revisionNote, "article", "", a.id);
        return articleChanged(a, c.user);
    }

    private JsonObject category(State.ArticleCategory k) {
        long count = state.articles.values().stream().filter(a -> a.categoryId.equals(k.id) && a.status.equals("published")).count();
        return o("id", k.id, "name", k.name, "sortOrder", k.sortOrder, "active", k.active, "articleCount", count);
    }

    private JsonObject listArticleCategories(Call c) {
        boolean all = c.b("includeInactive") && c.user.canManage();
        return o("categories", state.articleCategories.stream().filter(k -> k.active || all)
                .sorted(Comparator.comparingInt((State.ArticleCategory k) -> k.sortOrder).thenComparing(k -> k.name))
                .map(this::category).toList());
    }

    private JsonObject upsertArticleCategory(Call c) {
        c.manager();
        String id = c.s("id");
        String name = c.required("name", "Nama kategori wajib diisi.");
        if (name.length() < 2) throw new RpcError("invalid_argument", "Nama kategori minimal 2 karakter.");
        boolean create = id.isEmpty() || id.equals("0");
        State.ArticleCategory k = create ? new State.ArticleCategory() : state.articleCategory(id);
        if (k == null) throw new RpcError("not_found", "Kategori tidak ditemukan.");
        if (state.articleCategories.stream().anyMatch(x -> x != k && x.name.equalsIgnoreCase(name)))
            throw new RpcError("already_exists", "Kategori dengan nama ini sudah ada.");
        if (create) {
            k.id = String.valueOf(state.nextId());
            state.articleCategories.add(k);
        }
        k.name = name;
        k.sortOrder = c.i("sortOrder", 0);
        k.active = !c.has("active") || c.b("active");
        state.bump("articles");
        return o("category", category(k));
    }

    // ── Clients ───────────────────────────────────────────────────────────────────────────────

    private JsonObject client(Client k) {
        long jobs = state.jobs.values().stream().filter(j -> j.clientId.equals(k.id)).count();
        return o("id", k.id, "name", k.name, "contactName", k.contactName, "phone", k.phone, "email", k.email,
                "notes", k.notes, "isActive", k.isActive, "jobCount", jobs, "version", k.version,
                "provinceId", k.provinceId, "regencyId", k.regencyId, "districtId", k.districtId, "villageId", k.villageId,
                "rt", k.rt, "rw", k.rw, "street", k.street, "postalCode", k.postalCode, "createdAt", k.createdAt);
    }

    private Client existingClient(Call c) {
        Client k = state.clients.get(c.s("id"));
        if (k == null) throw new RpcError("not_found", "Klien tidak ditemukan.");
        return k;
    }

    private JsonObject listClients(Call c) {
        c.staff();
        String query = c.s("nameQuery").trim().toLowerCase();
        Predicate<Client> match = k -> query.isEmpty() || k.name.toLowerCase().contains(query)
                || k.contactName.toLowerCase().contains(query);
        List<Client> all = state.clients.values().stream().filter(match)
                .sorted(Comparator.comparing((Client k) -> k.name.toLowerCase())).toList();
        State.Page<Client> p = State.page(all, c.pageSize(20), c.pageToken());
        return o("clients", p.items().stream().map(this::client).toList(), "page", o("nextPageToken", p.next()),
                "totalCount", p.total());
    }

    private JsonObject createClient(Call c) {
        c.manager();
        Client k = new Client();
        applyClient(c, k);
        k.id = State.uuid();
        k.createdAt = State.nowTs();
        state.clients.put(k.id, k);
        state.bump("clients");
        return o("id", k.id);
    }

    private JsonObject updateClient(Call c) {
        c.manager();
        Client k = existingClient(c);
        if (c.i("version", -1) != k.version)
            throw new RpcError("aborted", "Data klien sudah diubah orang lain. Muat ulang lalu coba lagi.");
        applyClient(c, k);
        if (c.has("isActive")) k.isActive = c.b("isActive");
        k.version++;
        state.bump("clients");
        return o("version", k.version);
    }

    private void applyClient(Call c, Client k) {
        String name = c.required("name", "Nama klien wajib diisi.");
        if (name.length() < 2) throw new RpcError("invalid_argument", "Nama klien minimal 2 karakter.");
        if (state.clients.values().stream().anyMatch(x -> x != k && x.name.equalsIgnoreCase(name)))
            throw new RpcError("already_exists", "Klien dengan nama ini sudah ada.");
        String contact = c.s("contactName").trim(), email = c.s("email").trim(), phone = c.s("phone").trim();
        String notes = c.s("notes").trim(), rt = c.s("rt").trim(), rw = c.s("rw").trim(), postal = c.s("postalCode").trim();
        if (contact.length() > 150) throw new RpcError("invalid_argument", "Nama kontak maksimal 150 karakter.");
        if (notes.length() > 2000) throw new RpcError("invalid_argument", "Catatan maksimal 2000 karakter.");
        if (!email.isEmpty() && !email.matches("[^@\\s]+@[^@\\s]+")) throw new RpcError("invalid_argument", "Email klien tidak valid.");
        if (!phone.matches("[+0-9 ()-]*")) throw new RpcError("invalid_argument", "Nomor telepon hanya boleh berisi angka.");
        if (!rt.matches("\\d{0,3}") || !rw.matches("\\d{0,3}")) throw new RpcError("invalid_argument", "RT dan RW harus berupa angka (maksimal 3 digit).");
        if (!postal.matches("(\\d{5})?")) throw new RpcError("invalid_argument", "Kode pos harus 5 digit.");
        int[] ids = {c.i("provinceId", 0), c.i("regencyId", 0), c.i("districtId", 0), c.i("villageId", 0)};
        long given = Arrays.stream(ids).filter(x -> x > 0).count();
        State.Region village = state.regions.get(ids[3]);
        if (given != 0 && (given != 4 || village == null || village.level != 4))
            throw new RpcError("invalid_argument", "Alamat klien harus lengkap sampai desa/kelurahan, atau dikosongkan.");
        if (village != null) state.checkAddress(c, village);
        k.name = name;
        k.contactName = contact;
        k.phone = phone;
        k.email = email;
        k.notes = notes;
        k.rt = rt;
        k.rw = rw;
        k.street = c.s("street").trim();
        k.postalCode = postal;
        k.provinceId = ids[0];
        k.regencyId = ids[1];
        k.districtId = ids[2];
        k.villageId = ids[3];
    }

    // ── Media ─────────────────────────────────────────────────────────────────────────────────

    private JsonObject requestUpload(Call c) {
        String kind = c.s("kind");
        switch (kind) {
            case "submission_evidence" -> {
                if (!c.user.status.equals("active")) throw new RpcError("permission_denied", "Profil Anda belum disetujui.");
            }
            case "job_attachment", "article_attachment" -> c.manager();
            default -> throw new RpcError("invalid_argument", "Jenis media tidak dikenal.");
        }
        String type = c.s("contentType").toLowerCase();
        if (!IMAGE_TYPES.contains(type)) throw new RpcError("invalid_argument", "Hanya JPEG, PNG, atau WebP.");
        long size = c.l("sizeBytes", 0);
        if (size < 1 || size > MAX_UPLOAD) throw new RpcError("invalid_argument", "Ukuran foto 1 byte sampai 2 MB.");
        String sha = c.s("sha256Hex");
        if (!sha.matches("[0-9a-f]{64}")) throw new RpcError("invalid_argument", "sha256Hex harus 64 digit heksadesimal kecil.");
        Media m = new Media();
        m.id = State.uuid();
        m.ownerId = c.user.id;
        m.kind = kind;
        m.contentType = type;
        m.sizeBytes = size;
        m.sha256Hex = sha;
        m.uploadToken = KasabStubServer.randomToken();
        state.media.put(m.id, m);
        return o("mediaId", m.id, "uploadUrl", c.origin() + "/upload/" + m.id + "?token=" + m.uploadToken);
    }

    /** The PUT to an upload URL. Answers an error message, or null when the bytes were stored. */
    String storeUpload(String mediaId, String token, String contentType, byte[] bytes) {
        Media m = state.media.get(mediaId);
        if (m == null || m.confirmed || !MessageDigest.isEqual(m.uploadToken.getBytes(StandardCharsets.UTF_8),
                token.getBytes(StandardCharsets.UTF_8)))
            return "Tautan unggah tidak valid atau sudah dipakai.";
        String type = contentType == null ? "" : contentType.split(";")[0].trim().toLowerCase();
        if (!type.equals(m.contentType)) return "Content-Type harus " + m.contentType + ".";
        if (bytes.length != m.sizeBytes) return "Ukuran berkas tidak sama dengan yang diminta.";
        if (!sha256(bytes).equals(m.sha256Hex)) return "SHA-256 berkas tidak cocok.";
        if (!looksLike(type, bytes)) return "Isi berkas bukan " + type + ".";
        m.bytes = bytes;
        return null;
    }

    private static String sha256(byte[] b) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(b));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean looksLike(String type, byte[] b) {
        return switch (type) {
            case "image/jpeg" -> b.length > 3 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8;
            case "image/png" -> b.length > 8 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G';
            default -> b.length > 12 && new String(b, 0, 4, StandardCharsets.ISO_8859_1).equals("RIFF")
                    && new String(b, 8, 4, StandardCharsets.ISO_8859_1).equals("WEBP");
        };
    }

    private JsonObject confirmUpload(Call c) {
        Media m = ownMedia(c);
        if (m == null) throw new RpcError("not_found", "Media tidak ditemukan.");
        if (m.bytes == null) throw new RpcError("failed_precondition", "Berkas belum diunggah.");
        m.confirmed = true;
        return o("mediaId", m.id);
    }

    /** Download URLs on this server. The thumbnail is the same image: the stand-in doesn't resize. */
    private JsonObject mediaUrls(Call c) {
        List<JsonObject> urls = new ArrayList<>();
        for (String id : c.list("mediaIds")) {
            Media m = download(id);
            if (m != null) {
                String base = c.origin() + "/media/" + m.id;
                urls.add(o("mediaId", m.id, "fullUrl", base, "thumbUrl", base + "/thumb"));
            }
        }
        return o("urls", urls);
    }

    private JsonObject deleteMedia(Call c) {
        Media m = ownMedia(c);
        if (m == null) return new JsonObject();
        String ref = "jobmedia:" + m.id;
        boolean used = state.assignments.values().stream().anyMatch(a -> a.submissions.stream()
                        .anyMatch(s -> s.mediaIds.contains(m.id) || s.resultNote.contains(ref)))
                || state.articles.values().stream().anyMatch(a -> a.coverMediaId.equals(m.id) || a.mediaIds.contains(m.id)
                        || a.content.contains(ref))
                || state.jobs.values().stream().anyMatch(j -> j.description.contains(ref));
        if (used) throw new RpcError("failed_precondition", "Foto ini sudah dipakai dan tidak bisa dihapus.");
        state.media.remove(m.id);
        return new JsonObject();
    }

    /** The caller's media (admins may handle anyone's); null when there is no such media. */
    private Media ownMedia(Call c) {
        Media m = state.media.get(c.s("mediaId"));
        if (m != null && !m.ownerId.equals(c.user.id) && !c.user.canManage())
            throw new RpcError("permission_denied", "Media ini milik orang lain.");
        return m;
    }

    /** A confirmed upload, or null. */
    Media download(String id) {
        Media m = state.media.get(id);
        return m != null && m.confirmed ? m : null;
    }
}
