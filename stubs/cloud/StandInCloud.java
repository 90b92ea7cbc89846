/*
 * Stand-in for the cloud server that the app talks to (not the real server): a small HTTP server on
 * 127.0.0.1 that signs users in and serves audits, focus areas, document files and media items from
 * its own JSON data file (cloud-data.json, loaded into memory on start). The app's PUTs change that
 * in-memory copy only; the file is never written. Test-only code, no product data.
 */
package cloud;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StandInCloud {

    /** The bundled data file, relative to the project directory. */
    public static final String BUNDLED_DATA = "stubs/cloud/cloud-data.json";
    public static final String STALE_RECORD = "The record has been changed by another user. Refresh and try again.";
    public static final String WRONG_LOGIN = "Wrong user name or password";

    private static final String AUTH_HEADER = "X-IFSCloud-Authorization";
    private static final String TOKEN_PREFIX = "authenticate:";
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    /** Keys never sent to the app (app-side state, document bytes); keys starting with "_" are dropped too. */
    private static final Set<String> NEVER_SENT = Set.of("transferState", "transferMessage", "rowId", "tryMe",
            "current", "isCurrent", "complete", "searchDomainResult", "uuid", "error", "contentBase64");
    /** Audit fields the search domain query looks in. */
    private static final String[] SEARCH_FIELDS = { "auditId", "description", "supplierId", "supplierName",
            "customerId", "customerName", "auditorId", "auditorName", "externalAuditorName", "auditLocation",
            "authorityIdDesc", "auditTypeDesc", "auditGroupDesc", "businessAreaDesc", "projectDesc", "state" };
    private static final Map<String, String> CONTENT_TYPES = Map.of("pdf", "application/pdf", "txt", "text/plain",
            "jpg", "image/jpeg", "jpeg", "image/jpeg", "png", "image/png", "doc", "application/msword",
            "xls", "application/vnd.ms-excel");

    private final int requestedPort;
    private final Path dataFile;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> tokens = new ConcurrentHashMap<>(); // token -> user name as in the data
    private HttpServer server;
    private ExecutorService pool;

    // In-memory state read from the data file; guarded by this.
    private JsonObject config;
    private JsonArray users;
    private JsonArray audits;
    private JsonArray mediaItems;
    private long versionSeq;
    private long nextItemId;
    private long nextLibraryId;
    private String searchError;

    public StandInCloud(int port, Path dataFile) {
        this.requestedPort = port;
        this.dataFile = Objects.requireNonNull(dataFile, "dataFile");
    }

    /** Serves the bundled data file (see {@link #bundledDataFile()}). */
    public StandInCloud(int port) {
        this(port, bundledDataFile());
    }

    /** The bundled cloud-data.json, looked up from the working directory upwards. */
    public static Path bundledDataFile() {
        Path dir = Paths.get("").toAbsolutePath();
        for (Path d = dir; d != null; d = d.getParent()) {
            if (Files.isRegularFile(d.resolve(BUNDLED_DATA))) return d.resolve(BUNDLED_DATA);
        }
        throw new IllegalStateException("Cannot find " + BUNDLED_DATA + " from " + dir);
    }

    /** Loads the data file (unless already loaded, e.g. by a helper call or an earlier start) and serves. */
    public synchronized void start() throws IOException {
        if (server != null) throw new IllegalStateException("already started");
        ensureLoaded();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", requestedPort), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-cloud");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    public synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        pool.shutdownNow();
        server = null;
    }

    /** The bound port once started (useful with port 0), else the requested one. */
    public synchronized int port() {
        return server != null ? server.getAddress().getPort() : requestedPort;
    }

    public String address() {
        return "http://127.0.0.1:" + port();
    }

    // ------------------------------------------------------------------ helpers for tests ("another user")

    /** Drops all in-memory changes and issued tokens and reads the data file again. */
    public synchronized void reload() {
        try (Reader r = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
            JsonObject root = JsonParser.parseReader(r).getAsJsonObject();
            config = root.has("config") ? root.getAsJsonObject("config") : new JsonObject();
            users = root.getAsJsonArray("users");
            audits = root.getAsJsonArray("audits");
            mediaItems = root.has("mediaItems") ? root.getAsJsonArray("mediaItems") : new JsonArray();
            if (users == null || audits == null) throw new IllegalStateException(dataFile + " needs users and audits");
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read " + dataFile, e);
        }
        tokens.clear();
        versionSeq = 0;
        nextItemId = 1;
        nextLibraryId = 1001;
        for (JsonElement a : audits) {
            noteIds(a.getAsJsonObject());
            arr(a.getAsJsonObject(), "focusAreas").forEach(fa -> noteIds(fa.getAsJsonObject()));
        }
        for (JsonElement item : mediaItems) {
            nextItemId = Math.max(nextItemId, item.getAsJsonObject().get("itemId").getAsLong() + 1);
            noteIds(item.getAsJsonObject());
        }
    }

    /** The live audit (with focusAreas, documents incl. contentBase64): edits show in later answers. Null if none. */
    public synchronized JsonObject audit(String auditId) {
        ensureLoaded();
        return findAudit(auditId);
    }

    /** The live focus area, or null. */
    public synchronized JsonObject focusArea(String auditId, String referenceStandard, String referenceId) {
        ensureLoaded();
        return findFocusArea(auditId, referenceStandard, referenceId);
    }

    /** All audit ids, in answer order. */
    public synchronized List<String> auditIds() {
        ensureLoaded();
        List<String> ids = new ArrayList<>();
        audits.forEach(a -> ids.add(str(a.getAsJsonObject(), "auditId")));
        return ids;
    }

    /** Adds an audit as a live object; missing focusAreas/documents become empty arrays. */
    public synchronized void addAudit(JsonObject audit) {
        ensureLoaded();
        String id = str(audit, "auditId");
        if (id == null || findAudit(id) != null) throw new IllegalArgumentException("auditId missing or taken: " + id);
        if (!audit.has("focusAreas")) audit.add("focusAreas", new JsonArray());
        if (!audit.has("documents")) audit.add("documents", new JsonArray());
        noteIds(audit);
        audits.add(audit);
    }

    public synchronized boolean removeAudit(String auditId) {
        ensureLoaded();
        JsonObject a = findAudit(auditId);
        return a != null && audits.remove(a);
    }

    /** Gives the audit a new objVersion, as a save by another user would, and returns it. */
    public synchronized String touchAudit(String auditId) {
        ensureLoaded();
        return bumpVersion(Objects.requireNonNull(findAudit(auditId), auditId));
    }

    public synchronized void setPatchInstalled(boolean installed) {
        ensureLoaded();
        config.addProperty("patchInstalled", installed);
    }

    /** Copies of a library's stored items: libraryId, itemId, name, description, mediaItemType, image (Base64). */
    public synchronized List<JsonObject> mediaItems(String libraryId) {
        ensureLoaded();
        List<JsonObject> list = new ArrayList<>();
        itemsOf(libraryId).forEach(item -> list.add(item.deepCopy()));
        return list;
    }

    /** Answers later search domain queries with this business error; null searches again. */
    public synchronized void failSearch(String message) {
        searchError = message;
    }

    /** Invalidates every issued token, so the next request gets 401. */
    public void revokeTokens() {
        tokens.clear();
    }

    // ------------------------------------------------------------------ HTTP

    /** Answered with the status and {"errorText": message}. */
    private static final class HttpFail extends RuntimeException {
        final int status;
        HttpFail(int status, String message) { super(message); this.status = status; }
    }

    /** Answered with 200 and [{"error": {"errorText": message}}]. */
    private static final class BusinessError extends RuntimeException {
        BusinessError(String message) { super(message); }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath().replaceAll("/+", "/");
            String method = ex.getRequestMethod();
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            if (path.equalsIgnoreCase("/Auth.svc/signin")) {
                requireMethod(method, "POST");
                sendJson(ex, 200, signIn(readJsonObject(ex)));
                return;
            }
            String[] parts = path.split("/"); // "", "Downlink.svc", "resource", name
            String service = parts.length == 4 ? parts[1] + "/" + parts[2] : "";
            if (!Set.of("Downlink.svc/resource", "Uplink.svc/resource", "Downlink.svc/binaryresource").contains(service)) {
                throw new HttpFail(404, "Not found: " + path);
            }
            String name = URLDecoder.decode(parts[3], StandardCharsets.UTF_8);
            String user = authenticate(ex);
            JsonArray answer;
            if (service.equals("Downlink.svc/binaryresource")) {
                requireMethod(method, "GET");
                sendDocument(ex, name, query);
                return;
            } else if (service.equals("Downlink.svc/resource")) {
                requireMethod(method, "GET");
                synchronized (this) { answer = get(name, query, user); }
            } else {
                requireMethod(method, "PUT");
                JsonObject params = new JsonObject(); // record params from the body, URL params as fallback
                query.forEach(params::addProperty);
                readJsonObject(ex).entrySet().forEach(e -> params.add(e.getKey(), e.getValue()));
                synchronized (this) { answer = put(name, params); }
            }
            sendJson(ex, 200, answer);
        } catch (HttpFail f) {
            sendJson(ex, f.status, obj("errorText", f.getMessage()));
        } catch (BusinessError b) {
            sendJson(ex, 200, one(obj("error", obj("errorText", b.getMessage()))));
        } catch (RuntimeException e) {
            sendJson(ex, 500, obj("errorText", "Internal error: " + e));
        } finally {
            ex.close();
        }
    }

    private JsonObject signIn(JsonObject body) {
        String password = str(body, "password");
        JsonObject user;
        synchronized (this) { user = findUser(str(body, "user")); }
        if (user == null || password == null || !password.equals(str(user, "password"))) {
            throw new HttpFail(401, WRONG_LOGIN);
        }
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        tokens.put(token, str(user, "name"));
        return obj("token", token);
    }

    private String authenticate(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst(AUTH_HEADER);
        String user = header != null && header.startsWith(TOKEN_PREFIX) ? tokens.get(header.substring(TOKEN_PREFIX.length())) : null;
        if (user == null) throw new HttpFail(401, "Not signed in or the token is not valid");
        return user;
    }

    // ------------------------------------------------------------------ Downlink (GET)

    private JsonArray get(String resource, Map<String, String> q, String user) {
        List<JsonObject> list = new ArrayList<>();
        switch (resource) {
            case "AuditCompanion.AuditCompanionConfiguration": {
                JsonObject u = findUser(user);
                list.add(obj("isPatchInstalled", bool(config, "patchInstalled"),
                        "isCurrentUserAuditor", u != null && bool(u, "auditor"),
                        "canHandleMedia", bool(config, "canHandleMedia")));
                break;
            }
            case "AuditCompanion.Audit": {
                String action = q.getOrDefault("RecordAction", "");
                if (action.isEmpty()) {
                    String who = q.getOrDefault("CurrentUser", "");
                    if (who.isEmpty()) who = user; // no filter sent: the signed-in user's audits
                    for (JsonElement a : audits) {
                        if (who.equalsIgnoreCase(str(a.getAsJsonObject(), "auditorId"))) list.add(view(a.getAsJsonObject()));
                    }
                } else if (action.equalsIgnoreCase("SearchDomain")) {
                    if (searchError != null) throw new BusinessError(searchError);
                    list = search(q.getOrDefault("WhereClause", ""));
                } else {
                    throw new HttpFail(400, "Unsupported RecordAction: " + action);
                }
                break;
            }
            case "AuditCompanion.MediaItem": {
                requireMedia();
                String lu = q.get("Lu");
                if (lu == null || q.get("PrimaryKey") == null) throw new HttpFail(400, "Lu and PrimaryKey are required");
                Map<String, String> k = parseKey(q.get("PrimaryKey"));
                JsonObject owner;
                if (lu.equalsIgnoreCase("AudAudit")) {
                    owner = findAudit(k.get("AUDIT_ID"));
                } else if (lu.equalsIgnoreCase("AudAuditFocusArea")) {
                    owner = findFocusArea(k.get("AUDIT_ID"), k.get("REFERENCE_STANDARD"), k.get("REFERENCE_ID"));
                } else {
                    throw new HttpFail(400, "Unsupported Lu: " + lu);
                }
                // No image processing: the stored (app-downsized) JPEG doubles as the thumbnail.
                for (JsonObject item : itemsOf(owner == null ? null : str(owner, "mediaLibraryId"))) {
                    list.add(obj("libraryId", item.get("libraryId"), "itemId", item.get("itemId"), "thumbnailString", item.get("image")));
                }
                break;
            }
            case "AuditCompanion.MediaItemFull": {
                requireMedia();
                long itemId;
                try {
                    itemId = (long) Double.parseDouble(Objects.requireNonNull(q.get("ItemId")).trim());
                } catch (RuntimeException e) {
                    throw new HttpFail(400, "ItemId must be a number");
                }
                for (JsonElement e : mediaItems) {
                    JsonObject item = e.getAsJsonObject();
                    if (item.get("itemId").getAsLong() == itemId) {
                        list.add(obj("libraryId", item.get("libraryId"), "itemId", item.get("itemId"), "imageString", item.get("image")));
                    }
                }
                break;
            }
            default:
                throw new HttpFail(404, "Unknown resource: " + resource);
        }
        return page(list, q);
    }

    /** Audits of any auditor containing any keyword; rank = matched (keyword, field) pairs, highest first. */
    private List<JsonObject> search(String whereClause) {
        List<JsonObject> hits = new ArrayList<>();
        for (JsonElement e : audits) {
            JsonObject a = e.getAsJsonObject();
            long rank = 0;
            for (String word : whereClause.trim().toLowerCase(Locale.ROOT).split("\\s+")) {
                for (String field : SEARCH_FIELDS) {
                    String value = str(a, field);
                    if (!word.isEmpty() && value != null && value.toLowerCase(Locale.ROOT).contains(word)) rank++;
                }
            }
            if (rank > 0) {
                JsonObject v = view(a);
                v.addProperty("searchDomainRank", rank);
                hits.add(v);
            }
        }
        hits.sort(Comparator.comparingLong((JsonObject v) -> v.get("searchDomainRank").getAsLong()).reversed());
        return hits;
    }

    /** What the app receives for an audit: a copy without document bytes or app-side fields. */
    private static JsonObject view(JsonObject audit) {
        JsonObject v = clean(audit);
        JsonArray fas = new JsonArray();
        for (JsonElement e : arr(audit, "focusAreas")) {
            JsonObject fa = clean(e.getAsJsonObject());
            if (!fa.has("auditId")) fa.add("auditId", audit.get("auditId"));
            fa.add("documents", cleanAll(arr(e.getAsJsonObject(), "documents")));
            fas.add(fa);
        }
        v.add("focusAreas", fas);
        v.add("documents", cleanAll(arr(audit, "documents")));
        return v;
    }

    private static JsonObject clean(JsonObject o) {
        JsonObject c = new JsonObject();
        o.entrySet().forEach(e -> {
            if (!NEVER_SENT.contains(e.getKey()) && !e.getKey().startsWith("_")) c.add(e.getKey(), e.getValue().deepCopy());
        });
        return c;
    }

    private static JsonArray cleanAll(JsonArray docs) {
        JsonArray out = new JsonArray();
        docs.forEach(d -> out.add(clean(d.getAsJsonObject())));
        return out;
    }

    /** Zero-based page of pageSize items; no pageSize means everything. */
    private static JsonArray page(List<JsonObject> all, Map<String, String> q) {
        int size = intParam(q, "pageSize", Integer.MAX_VALUE);
        int page = intParam(q, "page", 0);
        if (size < 1 || page < 0) throw new HttpFail(400, "pageSize must be >= 1 and page >= 0");
        JsonArray out = new JsonArray();
        long from = (long) page * size;
        for (long i = from; i < all.size() && i < from + size; i++) out.add(all.get((int) i));
        return out;
    }

    // ------------------------------------------------------------------ Uplink (PUT)

    private JsonArray put(String resource, JsonObject p) {
        switch (resource) {
            case "AuditCompanion.Audit": {
                JsonObject audit = requireAudit(str(p, "AuditId"));
                checkObjIdAndVersion(audit, p);
                String action = Objects.requireNonNullElse(str(p, "RecordAction"), "MODIFY").toUpperCase(Locale.ROOT);
                if (action.equals("COMPLETE")) {
                    String id = str(audit, "auditId");
                    if (!"Scheduled".equals(str(audit, "state"))) {
                        throw new BusinessError("Audit " + id + " is " + str(audit, "state") + "; only a Scheduled audit can be completed.");
                    }
                    if (str(audit, "dateAuditScheduled") == null) throw new BusinessError("Audit " + id + " has no scheduled date.");
                    for (JsonElement fa : arr(audit, "focusAreas")) {
                        if (!bool(fa.getAsJsonObject(), "completedDb")) {
                            throw new BusinessError("All focus areas of audit " + id + " must be completed before the audit is completed.");
                        }
                    }
                } else if (!action.equals("MODIFY")) {
                    throw new BusinessError("Unsupported RecordAction: " + action);
                }
                // The app leaves null params out of its JSON body, so an absent note means null.
                audit.add("generalNotes", stringOrNull(p, "GeneralNotes"));
                audit.add("internalNotes", stringOrNull(p, "InternalNotes"));
                if (action.equals("COMPLETE")) {
                    audit.addProperty("state", "Completed");
                    audit.addProperty("dateAuditCompleted", LocalDateTime.now().format(DATE));
                }
                bumpVersion(audit);
                return one(obj("objId", audit.get("objId"), "objVersion", audit.get("objVersion")));
            }
            case "AuditCompanion.AudAuditFocusArea": {
                JsonObject fa = requireFocusArea(p);
                checkObjIdAndVersion(fa, p);
                String action = Objects.requireNonNullElse(str(p, "RecordAction"), "MODIFY");
                if (!action.equalsIgnoreCase("MODIFY")) throw new BusinessError("Unsupported RecordAction: " + action);
                String completed = str(p, "CompletedDb");
                if (completed != null) {
                    if (!completed.equalsIgnoreCase("TRUE") && !completed.equalsIgnoreCase("FALSE")) {
                        throw new HttpFail(400, "CompletedDb must be TRUE or FALSE");
                    }
                    fa.addProperty("completedDb", completed.equalsIgnoreCase("TRUE"));
                }
                fa.add("focusNotes", stringOrNull(p, "FocusNotes"));
                bumpVersion(fa);
                return one(obj("objId", fa.get("objId"), "objVersion", fa.get("objVersion")));
            }
            case "AuditCompanion.AuditMedia":
            case "AuditCompanion.FocusAreaMedia": {
                requireMedia();
                JsonObject owner = resource.endsWith(".AuditMedia") ? requireAudit(str(p, "AuditId")) : requireFocusArea(p);
                String media = str(p, "Media");
                if (media == null || media.isEmpty()) throw new BusinessError("No media data was sent.");
                byte[] bytes;
                try {
                    bytes = Base64.getDecoder().decode(media.replaceAll("\\s", ""));
                } catch (IllegalArgumentException e) {
                    throw new HttpFail(400, "Media is not valid Base64");
                }
                String current = str(owner, "mediaLibraryId");
                String library = str(p, "MediaLibraryId");
                if (library == null || library.isEmpty()) {
                    library = current != null && !current.isEmpty() ? current : Long.toString(nextLibraryId++);
                } else if (!library.equals(current)) {
                    throw new BusinessError("Media library " + library + " is not connected to this record.");
                }
                owner.addProperty("mediaLibraryId", library);
                owner.addProperty("mediaConnected", true);
                mediaItems.add(obj("libraryId", library, "itemId", nextItemId++, "name", str(p, "Name"),
                        "description", str(p, "Description"), "mediaItemType", str(p, "MediaItemTypeDb"),
                        "image", Base64.getEncoder().encodeToString(bytes)));
                return one(obj("mediaLibraryId", library));
            }
            default:
                throw new HttpFail(404, "Unknown resource: " + resource);
        }
    }

    private void checkObjIdAndVersion(JsonObject record, JsonObject p) {
        String objId = str(p, "ObjId");
        if (objId != null && !objId.isEmpty() && !objId.equals(str(record, "objId"))) {
            throw new BusinessError("The record does not exist (ObjId " + objId + "). Refresh and try again.");
        }
        if (!Objects.equals(str(p, "ObjVersion"), str(record, "objVersion"))) throw new BusinessError(STALE_RECORD);
    }

    /** New objVersion: one more than the highest numeric version seen, so it always differs from the old one. */
    private String bumpVersion(JsonObject record) {
        String next = Long.toString(++versionSeq);
        if (next.equals(str(record, "objVersion"))) next = Long.toString(++versionSeq);
        record.addProperty("objVersion", next);
        return next;
    }

    // ------------------------------------------------------------------ binary documents

    private void sendDocument(HttpExchange ex, String name, Map<String, String> q) throws IOException {
        if (!name.equals("AuditCompanion.Document")) throw new HttpFail(404, "Unknown binary resource: " + name);
        String[] keys = { "docClass", "docNo", "docSheet", "docRev" };
        for (String k : keys) {
            if (q.get(k) == null) throw new HttpFail(400, k + " is required");
        }
        int fileNo = intParam(q, "fileNo", Integer.MIN_VALUE);
        if (fileNo == Integer.MIN_VALUE) throw new HttpFail(400, "fileNo is required");
        JsonObject found = null;
        synchronized (this) {
            List<JsonElement> docs = new ArrayList<>();
            for (JsonElement a : audits) {
                arr(a.getAsJsonObject(), "documents").forEach(docs::add);
                arr(a.getAsJsonObject(), "focusAreas").forEach(fa -> arr(fa.getAsJsonObject(), "documents").forEach(docs::add));
            }
            for (JsonElement de : docs) {
                JsonObject d = de.getAsJsonObject();
                boolean same = d.has("fileNo") && d.get("fileNo").getAsInt() == fileNo;
                for (String k : keys) same &= q.get(k).equals(str(d, k));
                if (same && bool(d, "downloadable") && str(d, "contentBase64") != null) {
                    found = d.deepCopy();
                    break;
                }
            }
        }
        if (found == null) throw new HttpFail(404, "No such document file");
        byte[] bytes = Base64.getMimeDecoder().decode(str(found, "contentBase64"));
        String ext = Objects.requireNonNullElse(str(found, "fileExtension"), "").toLowerCase(Locale.ROOT);
        ex.getResponseHeaders().set("Content-Type", CONTENT_TYPES.getOrDefault(ext, "application/octet-stream"));
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    // ------------------------------------------------------------------ lookups

    private synchronized void ensureLoaded() {
        if (audits == null) reload();
    }

    /** Keeps new objVersions, library ids and item ids clear of those in the data. */
    private void noteIds(JsonObject record) {
        String v = str(record, "objVersion");
        if (v != null && v.matches("\\d{1,18}")) versionSeq = Math.max(versionSeq, Long.parseLong(v));
        String lib = record.has("libraryId") ? str(record, "libraryId") : str(record, "mediaLibraryId");
        if (lib != null && lib.matches("\\d{1,18}")) nextLibraryId = Math.max(nextLibraryId, Long.parseLong(lib) + 1);
    }

    private JsonObject findUser(String name) {
        for (JsonElement u : users) {
            if (name != null && name.equalsIgnoreCase(str(u.getAsJsonObject(), "name"))) return u.getAsJsonObject();
        }
        return null;
    }

    private JsonObject findAudit(String auditId) {
        for (JsonElement a : audits) {
            if (auditId != null && auditId.equals(str(a.getAsJsonObject(), "auditId"))) return a.getAsJsonObject();
        }
        return null;
    }

    private JsonObject findFocusArea(String auditId, String referenceStandard, String referenceId) {
        JsonObject audit = findAudit(auditId);
        for (JsonElement e : audit == null ? new JsonArray() : arr(audit, "focusAreas")) {
            JsonObject fa = e.getAsJsonObject();
            if (Objects.equals(referenceStandard, str(fa, "referenceStandard")) && Objects.equals(referenceId, str(fa, "referenceId"))) {
                return fa;
            }
        }
        return null;
    }

    private JsonObject requireAudit(String auditId) {
        JsonObject audit = findAudit(auditId);
        if (audit == null) throw new BusinessError("Audit " + auditId + " does not exist.");
        return audit;
    }

    private JsonObject requireFocusArea(JsonObject p) {
        String auditId = str(p, "AuditId");
        requireAudit(auditId);
        JsonObject fa = findFocusArea(auditId, str(p, "ReferenceStandard"), str(p, "ReferenceId"));
        if (fa == null) {
            throw new BusinessError("Focus area " + str(p, "ReferenceStandard") + " " + str(p, "ReferenceId")
                    + " of audit " + auditId + " does not exist.");
        }
        return fa;
    }

    private void requireMedia() {
        if (!bool(config, "canHandleMedia")) throw new BusinessError("Media handling is not available in this cloud.");
    }

    private List<JsonObject> itemsOf(String libraryId) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : mediaItems) {
            if (libraryId != null && libraryId.equals(str(e.getAsJsonObject(), "libraryId"))) list.add(e.getAsJsonObject());
        }
        list.sort(Comparator.comparingLong(o -> o.get("itemId").getAsLong()));
        return list;
    }

    /** "AUDIT_ID=A^REFERENCE_ID=R^REFERENCE_STANDARD=S^" (as the app sends) or positional "A^S^R^". */
    private static Map<String, String> parseKey(String key) {
        Map<String, String> named = new HashMap<>();
        List<String> positional = new ArrayList<>();
        for (String part : key.split("\\^")) {
            int eq = part.indexOf('=');
            if (eq > 0) named.put(part.substring(0, eq).trim().toUpperCase(Locale.ROOT), part.substring(eq + 1));
            else if (!part.isEmpty()) positional.add(part);
        }
        String[] order = { "AUDIT_ID", "REFERENCE_STANDARD", "REFERENCE_ID" };
        for (int i = 0; i < order.length && i < positional.size(); i++) named.putIfAbsent(order[i], positional.get(i));
        return named;
    }

    // ------------------------------------------------------------------ small JSON / HTTP utilities

    /** Builds an object from key, value pairs (values: JsonElement, String, Number, Boolean or null). */
    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            o.add((String) kv[i], v == null ? JsonNull.INSTANCE : v instanceof JsonElement ? (JsonElement) v
                    : v instanceof Number ? new JsonPrimitive((Number) v)
                    : v instanceof Boolean ? new JsonPrimitive((Boolean) v) : new JsonPrimitive(v.toString()));
        }
        return o;
    }

    private static JsonArray one(JsonObject o) {
        JsonArray a = new JsonArray();
        a.add(o);
        return a;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        if (e == null || e.isJsonNull()) return null;
        if (!e.isJsonPrimitive()) throw new HttpFail(400, key + " must be a plain value");
        return e.getAsString();
    }

    private static JsonElement stringOrNull(JsonObject o, String key) {
        String s = str(o, key);
        return s == null ? JsonNull.INSTANCE : new JsonPrimitive(s);
    }

    private static boolean bool(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() && e.getAsString().equalsIgnoreCase("true");
    }

    private static JsonArray arr(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    private static int intParam(Map<String, String> q, String name, int dflt) {
        String v = q.get(name);
        if (v == null || v.isEmpty()) return dflt;
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            throw new HttpFail(400, name + " must be an integer");
        }
    }

    private static void requireMethod(String method, String expected) {
        if (!expected.equalsIgnoreCase(method)) throw new HttpFail(405, "Use " + expected);
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            try {
                q.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
                throw new HttpFail(400, "Bad query string");
            }
        }
        return q;
    }

    private static JsonObject readJsonObject(HttpExchange ex) throws IOException {
        String text;
        try (InputStream in = ex.getRequestBody()) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        try {
            JsonElement e = JsonParser.parseString(text);
            if (e.isJsonObject()) return e.getAsJsonObject();
        } catch (JsonParseException e) {
            throw new HttpFail(400, "Malformed JSON body");
        }
        throw new HttpFail(400, "The body must be a JSON object");
    }

    private static void sendJson(HttpExchange ex, int status, JsonElement body) throws IOException {
        byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
