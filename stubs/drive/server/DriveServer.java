/*
 * Small working replacement of the Google Drive v3 REST service, which can't be had on this
 * machine: an HTTP server on the loopback address that keeps files in a folder of this machine and
 * answers what the app's Drive client (google-api-services-drive through google-api-client) sends:
 *   POST  drive/v3/files                          files.create, metadata only (a folder)
 *   POST  upload/drive/v3/files?uploadType=...    files.create with metadata + media
 *   GET   drive/v3/files?q=&pageSize=&pageToken=  files.list (q: name, mimeType, trashed, starred
 *                                                 with = / !=, '<id>' in parents, joined by and)
 *   GET   drive/v3/files/<id>[?alt=media]         files.get: metadata, or the content (Range too;
 *         (or download/drive/v3/files/<id>?alt=media)  the client's executeMediaAsInputStream)
 *   PATCH upload/drive/v3/files/<id>?uploadType=  files.update with media (the client sends POST
 *         (or PATCH drive/v3/files/<id>)          with X-HTTP-Method-Override: PATCH)
 * uploadType multipart, media and resumable (the client's default; then PUT to the session URL).
 * Every request needs "Authorization: Bearer <token>" (any token; there is one local account).
 * "fields" selects the answer's fields (e.g. "id, parents", "nextPageToken, files(id, name)").
 *
 * Settings (system properties): drive.dir, the folder that keeps the files (default drive-data),
 * drive.port, the port (default 8099; 0 = any free port). It prints the root URL for the app's
 * setting drive.root.url. Start it with (JDK only, no build needed):
 *   java -Ddrive.dir=target/drive -Ddrive.port=8099 stubs/drive/server/DriveServer.java
 * Tests start it in-process: DriveServer.start(folder, 0) ... rootUrl() ... stop().
 *
 * Storage: per file <id>.json (its metadata) and <id>.bin (its content) in drive.dir.
 */
package drive.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

/**
 * Imitates a small part of the Google Drive v3 REST service over HTTP on the loopback address.
 * handle sends each request to create, get, update, list, download or a resumable upload session,
 * and all of these share the in-memory files map, which is guarded by this. Each change is written
 * as <id>.json and <id>.bin in dir, and load reads these back at start, ordered by createdTime and
 * then id. Unlike Google Drive, it accepts any bearer token, keeps only the drive space, and hands
 * out page tokens that are plain decimal offsets into the matching files.
 */
public final class DriveServer {
    public static final String FOLDER_MIME = "application/vnd.google-apps.folder";
    private static final String ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";

    private final Path dir;
    private final HttpServer http;
    private final Map<String, Map<String, Object>> files = new LinkedHashMap<>();
    private final Map<String, Upload> uploads = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    /** A resumable upload in progress: the file (null for a create), its metadata and the bytes so far. */
    private static final class Upload {
        String fileId;
        Map<String, Object> metadata;
        String contentType;
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    }

    public static void main(String[] args) throws IOException {
        Path dir = Path.of(System.getProperty("drive.dir", "drive-data"));
        DriveServer server = start(dir, Integer.getInteger("drive.port", 8099));
        System.out.println("Drive replacement keeping files in " + dir.toAbsolutePath());
        System.out.println("Start the app with -Ddrive.root.url=" + server.rootUrl());
    }

    public static DriveServer start(Path dir, int port) throws IOException {
        return new DriveServer(dir, port);
    }

    private DriveServer(Path dir, int port) throws IOException {
        this.dir = dir;
        Files.createDirectories(dir);
        load();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newFixedThreadPool(4));
        http.start();
    }

    /** The root URL of this server, for the app's setting drive.root.url. */
    public String rootUrl() {
        InetSocketAddress bound = http.getAddress();
        String host = bound.getAddress().getHostAddress();
        if (host.contains(":")) {
            host = "[" + host + "]";
        }
        return "http://" + host + ":" + bound.getPort() + "/";
    }

    public void stop() {
        http.stop(0);
        ((java.util.concurrent.ExecutorService) http.getExecutor()).shutdownNow();
    }

    // ---------------------------------------------------------------- HTTP

    private static final class HttpError extends Exception {
        final int code;
        final String reason;

        HttpError(int code, String reason, String message) {
            super(message);
            this.code = code;
            this.reason = reason;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            if (method == null) method = ex.getRequestMethod();
            method = method.toUpperCase();
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            // Any non-blank bearer token passes here, whereas Google Drive checks the token and
            // its scopes and answers 401 for one it rejects.
            if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).isBlank()) {
                throw new HttpError(401, "authError", "Request is missing required authentication credential.");
            }
            Map<String, String> params = query(ex.getRequestURI().getRawQuery());
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            String encoding = ex.getRequestHeaders().getFirst("Content-Encoding");
            if (encoding != null && encoding.contains("gzip") && body.length > 0) {
                body = new java.util.zip.GZIPInputStream(new java.io.ByteArrayInputStream(body)).readAllBytes();
            }
            if (params.containsKey("upload_id")) {
                resumeUpload(ex, params, body);
            } else if (path.equals("/drive/v3/files") && method.equals("POST")) {
                Map<String, Object> meta = body.length == 0 ? new LinkedHashMap<>() : asObject(Json.parse(utf8(body)));
                answer(ex, 200, select(create(meta, null, null), params.get("fields"), false));
            } else if (path.equals("/drive/v3/files") && method.equals("GET")) {
                answer(ex, 200, list(params));
            } else if (path.startsWith("/download/drive/v3/files/") && method.equals("GET") && "media".equals(params.get("alt"))) {
                download(ex, path.substring("/download/drive/v3/files/".length()));
            } else if (path.startsWith("/drive/v3/files/") && method.equals("GET")) {
                String id = path.substring("/drive/v3/files/".length());
                if ("media".equals(params.get("alt"))) download(ex, id);
                else answer(ex, 200, select(get(id), params.get("fields"), false));
            } else if (path.startsWith("/drive/v3/files/") && method.equals("PATCH")) {
                Map<String, Object> meta = body.length == 0 ? new LinkedHashMap<>() : asObject(Json.parse(utf8(body)));
                answer(ex, 200, select(update(path.substring("/drive/v3/files/".length()), meta, null, null), params.get("fields"), false));
            } else if ((path.equals("/upload/drive/v3/files") && method.equals("POST"))
                    || (path.startsWith("/upload/drive/v3/files/") && method.equals("PATCH"))) {
                String id = path.length() > "/upload/drive/v3/files/".length() ? path.substring("/upload/drive/v3/files/".length()) : null;
                upload(ex, id, params, body);
            } else {
                throw new HttpError(404, "notFound", "Not Found: " + method + " " + path);
            }
        } catch (HttpError e) {
            error(ex, e.code, e.reason, e.getMessage());
        } catch (RuntimeException e) {
            error(ex, 400, "badRequest", String.valueOf(e.getMessage()));
        } finally {
            ex.close();
        }
    }

    private void upload(HttpExchange ex, String id, Map<String, String> params, byte[] body) throws IOException, HttpError {
        String type = params.get("uploadType");
        if (type == null) throw new HttpError(400, "required", "Required parameter: uploadType");
        String contentType = ex.getRequestHeaders().getFirst("Content-Type");
        Map<String, Object> meta = new LinkedHashMap<>();
        byte[] media;
        String mediaType;
        switch (type) {
            case "media":
                media = body;
                mediaType = contentType;
                break;
            case "multipart": {
                List<byte[][]> parts = multipart(body, contentType);
                if (parts.size() != 2) throw new HttpError(400, "badContent", "multipart upload needs metadata and media");
                meta = asObject(Json.parse(utf8(parts.get(0)[1])));
                mediaType = headerOf(parts.get(1)[0], "content-type");
                media = parts.get(1)[1];
                break;
            }
            case "resumable": {
                Upload upload = new Upload();
                upload.fileId = id;
                if (id != null) get(id);
                upload.metadata = body.length == 0 ? new LinkedHashMap<>() : asObject(Json.parse(utf8(body)));
                upload.contentType = ex.getRequestHeaders().getFirst("X-Upload-Content-Type");
                String uploadId = newId();
                synchronized (this) {
                    uploads.put(uploadId, upload);
                }
                String location = rootUrl() + "upload/drive/v3/files" + (id == null ? "" : "/" + id)
                        + "?uploadType=resumable&upload_id=" + uploadId
                        + (params.containsKey("fields") ? "&fields=" + java.net.URLEncoder.encode(params.get("fields"), StandardCharsets.UTF_8) : "");
                ex.getResponseHeaders().set("Location", location);
                ex.sendResponseHeaders(200, -1);
                return;
            }
            default:
                throw new HttpError(400, "invalidParameter", "Invalid uploadType: " + type);
        }
        Map<String, Object> file = id == null ? create(meta, media, mediaType) : update(id, meta, media, mediaType);
        answer(ex, 200, select(file, params.get("fields"), false));
    }

    /** A chunk of a resumable upload: "Content-Range: bytes a-b/total" (or bytes * /total to ask). */
    private void resumeUpload(HttpExchange ex, Map<String, String> params, byte[] body) throws IOException, HttpError {
        Upload upload;
        synchronized (this) {
            upload = uploads.get(params.get("upload_id"));
        }
        if (upload == null) throw new HttpError(404, "notFound", "No upload session " + params.get("upload_id"));
        String range = ex.getRequestHeaders().getFirst("Content-Range");
        long total = -1;
        if (range != null && range.startsWith("bytes ")) {
            String spec = range.substring(6).trim();
            String totalText = spec.substring(spec.indexOf('/') + 1);
            if (!totalText.equals("*")) total = Long.parseLong(totalText);
            if (!spec.startsWith("*")) {
                long first = Long.parseLong(spec.substring(0, spec.indexOf('-')));
                if (first != upload.bytes.size()) throw new HttpError(400, "badContent", "chunk starts at " + first + ", expected " + upload.bytes.size());
                upload.bytes.write(body);
            }
        } else {
            upload.bytes.write(body);
            total = upload.bytes.size();
        }
        if (total < 0 || upload.bytes.size() < total) {
            if (upload.bytes.size() > 0) ex.getResponseHeaders().set("Range", "bytes=0-" + (upload.bytes.size() - 1));
            ex.sendResponseHeaders(308, -1);
            return;
        }
        synchronized (this) {
            uploads.remove(params.get("upload_id"));
        }
        byte[] media = upload.bytes.toByteArray();
        Map<String, Object> file = upload.fileId == null ? create(upload.metadata, media, upload.contentType)
                : update(upload.fileId, upload.metadata, media, upload.contentType);
        answer(ex, 200, select(file, params.get("fields"), false));
    }

    private void download(HttpExchange ex, String id) throws IOException, HttpError {
        Map<String, Object> file = get(id);
        if (FOLDER_MIME.equals(file.get("mimeType"))) {
            throw new HttpError(403, "fileNotDownloadable", "Only files with binary content can be downloaded.");
        }
        byte[] content = Files.readAllBytes(dir.resolve(id + ".bin"));
        String mime = (String) file.get("mimeType");
        ex.getResponseHeaders().set("Content-Type", mime == null ? "application/octet-stream" : mime);
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=") && content.length > 0) {
            String spec = range.substring(6);
            long first = Long.parseLong(spec.substring(0, spec.indexOf('-')));
            String lastText = spec.substring(spec.indexOf('-') + 1);
            long last = lastText.isEmpty() ? content.length - 1 : Math.min(Long.parseLong(lastText), content.length - 1);
            if (first >= content.length || first > last) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + content.length);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + first + "-" + last + "/" + content.length);
            ex.sendResponseHeaders(206, last - first + 1);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(content, (int) first, (int) (last - first + 1));
            }
            return;
        }
        ex.sendResponseHeaders(200, content.length == 0 ? -1 : content.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(content);
        }
    }

    private static void answer(HttpExchange ex, int code, Object json) throws IOException {
        byte[] bytes = Json.write(json).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Errors in Google's JSON error format, which the client turns into GoogleJsonResponseException. */
    private static void error(HttpExchange ex, int code, String reason, String message) throws IOException {
        Map<String, Object> detail = new LinkedHashMap<>();
        detail.put("domain", "global");
        detail.put("reason", reason);
        detail.put("message", message);
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("code", code);
        error.put("message", message);
        error.put("errors", List.of(detail));
        answer(ex, code, Map.of("error", error));
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> params = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return params;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    /** multipart/related: each part as {headers, body}. */
    private static List<byte[][]> multipart(byte[] body, String contentType) throws HttpError {
        if (contentType == null || !contentType.contains("boundary=")) throw new HttpError(400, "badContent", "multipart without boundary");
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        List<byte[][]> parts = new ArrayList<>();
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start = skipLineEnd(body, start);
            int next = indexOf(body, delimiter, start);
            if (next < 0) throw new HttpError(400, "badContent", "unterminated multipart body");
            int end = next;
            if (end > start && body[end - 1] == '\n') end--;
            if (end > start && body[end - 1] == '\r') end--;
            byte[] crlf2 = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
            int split = indexOf(body, crlf2, start);
            int bodyStart = split + 4;
            if (split < 0 || split > end) {
                split = indexOf(body, "\n\n".getBytes(StandardCharsets.ISO_8859_1), start);
                bodyStart = split + 2;
            }
            if (split < 0 || split > end) throw new HttpError(400, "badContent", "multipart part without headers");
            byte[] headers = java.util.Arrays.copyOfRange(body, start, split);
            byte[] content = java.util.Arrays.copyOfRange(body, bodyStart, Math.max(bodyStart, end));
            parts.add(new byte[][]{headers, content});
            at = next;
        }
        return parts;
    }

    private static int skipLineEnd(byte[] b, int i) {
        if (i < b.length && b[i] == '\r') i++;
        if (i < b.length && b[i] == '\n') i++;
        return i;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static String headerOf(byte[] headers, String name) {
        for (String line : new String(headers, StandardCharsets.ISO_8859_1).split("\r?\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) return line.substring(colon + 1).trim();
        }
        return null;
    }

    // ---------------------------------------------------------------- files

    private synchronized Map<String, Object> get(String id) throws HttpError {
        Map<String, Object> file = files.get(id);
        if (file == null) throw new HttpError(404, "notFound", "File not found: " + id + ".");
        return file;
    }

    private synchronized Map<String, Object> create(Map<String, Object> meta, byte[] media, String mediaType) throws IOException, HttpError {
        Map<String, Object> file = new LinkedHashMap<>();
        file.put("kind", "drive#file");
        file.put("id", newId());
        file.put("name", meta.getOrDefault("name", "Untitled"));
        String mime = (String) meta.get("mimeType");
        if (mime == null) mime = mediaType != null ? mediaType.split(";")[0].trim() : "application/octet-stream";
        file.put("mimeType", mime);
        // A file created without parents gets the literal "root" as its parent, whereas Google
        // Drive stores and returns the real id of the user's root folder.
        List<Object> parents = meta.get("parents") instanceof List ? asList(meta.get("parents")) : List.of("root");
        for (Object parent : parents) {
            if (!"root".equals(parent)) {
                Map<String, Object> folder = get(String.valueOf(parent));
                if (!FOLDER_MIME.equals(folder.get("mimeType"))) throw new HttpError(400, "invalidParent", "Parent " + parent + " is not a folder");
            }
        }
        file.put("parents", new ArrayList<>(parents));
        file.put("starred", Boolean.TRUE.equals(meta.get("starred")));
        file.put("trashed", false);
        String now = Instant.now().toString();
        file.put("createdTime", now);
        file.put("modifiedTime", now);
        files.put((String) file.get("id"), file);
        store(file, FOLDER_MIME.equals(mime) ? null : media == null ? new byte[0] : media);
        return file;
    }

    private synchronized Map<String, Object> update(String id, Map<String, Object> meta, byte[] media, String mediaType) throws IOException, HttpError {
        Map<String, Object> file = get(id);
        // Only name, mimeType, starred and trashed are taken from the metadata. The addParents and
        // removeParents query parameters, which Google Drive's files.update uses to move a file,
        // are ignored, so a file's parents never change after create.
        if (meta.containsKey("name")) file.put("name", meta.get("name"));
        if (meta.containsKey("mimeType")) file.put("mimeType", meta.get("mimeType"));
        if (meta.containsKey("starred")) file.put("starred", Boolean.TRUE.equals(meta.get("starred")));
        if (meta.containsKey("trashed")) file.put("trashed", Boolean.TRUE.equals(meta.get("trashed")));
        if (media != null && FOLDER_MIME.equals(file.get("mimeType"))) throw new HttpError(400, "badContent", "A folder has no content");
        file.put("modifiedTime", Instant.now().toString());
        store(file, media);
        return file;
    }

    private Map<String, Object> list(Map<String, String> params) throws HttpError {
        Predicate<Map<String, Object>> filter = Query.parse(params.getOrDefault("q", ""));
        String spaces = params.getOrDefault("spaces", "drive");
        // Any other spaces value is refused with 400, whereas Google Drive also serves
        // appDataFolder.
        if (!spaces.equals("drive")) throw new HttpError(400, "invalidParameter", "Only the drive space is kept here");
        int pageSize = Integer.parseInt(params.getOrDefault("pageSize", "100"));
        if (pageSize < 1 || pageSize > 1000) throw new HttpError(400, "invalidParameter", "Invalid pageSize: " + pageSize);
        int offset;
        try {
            // The token is the offset of the next page in the current matches, not an opaque
            // string as Google Drive gives. With pageSize 100 and 250 matches, the first page
            // returns token "100" and the second returns "200". A file created between pages
            // shifts what the next page shows.
            offset = params.containsKey("pageToken") ? Integer.parseInt(params.get("pageToken")) : 0;
        } catch (NumberFormatException e) {
            throw new HttpError(400, "invalidParameter", "Invalid pageToken");
        }
        List<Map<String, Object>> matches = new ArrayList<>();
        synchronized (this) {
            for (Map<String, Object> file : files.values()) if (filter.test(file)) matches.add(file);
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("kind", "drive#fileList");
        if (offset + pageSize < matches.size()) result.put("nextPageToken", String.valueOf(offset + pageSize));
        result.put("incompleteSearch", false);
        result.put("files", new ArrayList<>(matches.subList(Math.min(offset, matches.size()), Math.min(offset + pageSize, matches.size()))));
        return select(result, params.get("fields"), true);
    }

    private String newId() {
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 33; i++) id.append(ID_CHARS.charAt(random.nextInt(ID_CHARS.length())));
        return id.toString();
    }

    private void store(Map<String, Object> file, byte[] media) throws IOException {
        String id = (String) file.get("id");
        if (media != null) {
            Files.write(dir.resolve(id + ".bin"), media);
            file.put("size", String.valueOf(media.length));
            file.put("md5Checksum", md5(media));
        }
        Files.writeString(dir.resolve(id + ".json"), Json.write(file));
    }

    private void load() throws IOException {
        List<Map<String, Object>> stored = new ArrayList<>();
        try (DirectoryStream<Path> jsons = Files.newDirectoryStream(dir, "*.json")) {
            for (Path p : jsons) stored.add(asObject(Json.parse(Files.readString(p))));
        }
        stored.sort(Comparator.comparing((Map<String, Object> f) -> (String) f.get("createdTime")).thenComparing(f -> (String) f.get("id")));
        for (Map<String, Object> file : stored) files.put((String) file.get("id"), file);
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- fields selection

    /** Applies "fields"; without it a file shows kind, id, name, mimeType and a list also kind, nextPageToken, incompleteSearch. */
    private static Map<String, Object> select(Map<String, Object> object, String fields, boolean isList) {
        if (fields == null || fields.isBlank()) {
            fields = isList ? "kind,nextPageToken,incompleteSearch,files(kind,id,name,mimeType)" : "kind,id,name,mimeType";
        }
        return pick(object, fields.replace(" ", ""));
    }

    private static Map<String, Object> pick(Map<String, Object> object, String fields) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String field : splitTop(fields)) {
            if (field.equals("*")) {
                out.putAll(object);
                continue;
            }
            String name = field, sub = null;
            if (field.contains("(") && field.endsWith(")")) {
                name = field.substring(0, field.indexOf('('));
                sub = field.substring(field.indexOf('(') + 1, field.length() - 1);
            } else if (field.contains("/")) {
                name = field.substring(0, field.indexOf('/'));
                sub = field.substring(field.indexOf('/') + 1);
            }
            Object value = object.get(name);
            if (value == null) continue;
            if (sub != null && value instanceof List) {
                List<Object> picked = new ArrayList<>();
                for (Object item : asList(value)) picked.add(item instanceof Map ? pick(asObject(item), sub) : item);
                value = picked;
            } else if (sub != null && value instanceof Map) {
                value = pick(asObject(value), sub);
            }
            out.put(name, value);
        }
        return out;
    }

    private static List<String> splitTop(String fields) {
        List<String> parts = new ArrayList<>();
        int depth = 0, start = 0;
        for (int i = 0; i < fields.length(); i++) {
            char c = fields.charAt(i);
            if (c == '(') depth++;
            else if (c == ')') depth--;
            else if (c == ',' && depth == 0) {
                parts.add(fields.substring(start, i));
                start = i + 1;
            }
        }
        parts.add(fields.substring(start));
        parts.removeIf(String::isEmpty);
        return parts;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asObject(Object o) {
        if (!(o instanceof Map)) throw new IllegalArgumentException("a JSON object was expected");
        return (Map<String, Object>) o;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> asList(Object o) {
        return (List<Object>) o;
    }

    private static String utf8(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    // ---------------------------------------------------------------- q

    /**
     * The search query: terms joined by "and" (also "or", "not" and parentheses); a term is
     * name|mimeType = / != 'text', trashed|starred = / != true|false, or 'id' in parents.
     */
    static final class Query {
        private final List<String> tokens = new ArrayList<>();
        private int at;

        static Predicate<Map<String, Object>> parse(String q) {
            Query query = new Query(q);
            if (query.tokens.isEmpty()) return f -> true;
            Predicate<Map<String, Object>> p = query.or();
            if (query.at != query.tokens.size()) throw new IllegalArgumentException("Invalid Value: q near " + query.tokens.get(query.at));
            return p;
        }

        private Query(String q) {
            int i = 0;
            while (i < q.length()) {
                char c = q.charAt(i);
                if (Character.isWhitespace(c)) {
                    i++;
                } else if (c == '\'') {
                    StringBuilder s = new StringBuilder("'");
                    i++;
                    while (i < q.length() && q.charAt(i) != '\'') {
                        if (q.charAt(i) == '\\' && i + 1 < q.length()) i++;
                        s.append(q.charAt(i++));
                    }
                    if (i >= q.length()) throw new IllegalArgumentException("Invalid Value: unterminated string in q");
                    i++;
                    tokens.add(s.toString());
                } else if (c == '!' && i + 1 < q.length() && q.charAt(i + 1) == '=') {
                    tokens.add("!=");
                    i += 2;
                } else if (c == '=' || c == '(' || c == ')') {
                    tokens.add(String.valueOf(c));
                    i++;
                } else if (Character.isLetter(c)) {
                    int start = i;
                    while (i < q.length() && Character.isLetterOrDigit(q.charAt(i))) i++;
                    tokens.add(q.substring(start, i));
                } else {
                    throw new IllegalArgumentException("Invalid Value: q at " + q.substring(i));
                }
            }
        }

        private String next() {
            if (at >= tokens.size()) throw new IllegalArgumentException("Invalid Value: q ends early");
            return tokens.get(at++);
        }

        private boolean peek(String word) {
            return at < tokens.size() && tokens.get(at).equalsIgnoreCase(word);
        }

        private Predicate<Map<String, Object>> or() {
            Predicate<Map<String, Object>> p = and();
            while (peek("or")) {
                at++;
                p = p.or(and());
            }
            return p;
        }

        private Predicate<Map<String, Object>> and() {
            Predicate<Map<String, Object>> p = term();
            while (peek("and")) {
                at++;
                p = p.and(term());
            }
            return p;
        }

        private Predicate<Map<String, Object>> term() {
            String first = next();
            if (first.equalsIgnoreCase("not")) return term().negate();
            if (first.equals("(")) {
                Predicate<Map<String, Object>> p = or();
                if (!next().equals(")")) throw new IllegalArgumentException("Invalid Value: ) expected in q");
                return p;
            }
            if (first.startsWith("'")) {
                String value = first.substring(1);
                if (!next().equalsIgnoreCase("in")) throw new IllegalArgumentException("Invalid Value: 'in' expected in q");
                String collection = next();
                if (!collection.equals("parents")) throw new IllegalArgumentException("Invalid Value: unsupported collection " + collection);
                return f -> asList(f.get("parents")).contains(value);
            }
            String op = next();
            // Only = and != are understood; Google Drive's contains, <, > and the like end here as
            // a 400 badRequest.
            if (!op.equals("=") && !op.equals("!=")) throw new IllegalArgumentException("Invalid Value: unsupported operator " + op);
            String literal = next();
            Predicate<Map<String, Object>> p;
            switch (first) {
                case "name":
                case "mimeType":
                    if (!literal.startsWith("'")) throw new IllegalArgumentException("Invalid Value: " + first + " takes a string");
                    p = f -> literal.substring(1).equals(f.get(first));
                    break;
                case "trashed":
                case "starred":
                    if (!literal.equals("true") && !literal.equals("false")) throw new IllegalArgumentException("Invalid Value: " + first + " takes true or false");
                    p = f -> Boolean.valueOf(literal).equals(f.get(first));
                    break;
                default:
                    // Only name, mimeType, trashed and starred can be compared, along with the
                    // 'id' in parents form. The other query fields Google Drive offers, such as
                    // modifiedTime or fullText, fail here with 400.
                    throw new IllegalArgumentException("Invalid Value: unsupported field " + first);
            }
            return op.equals("=") ? p : p.negate();
        }
    }

    // ---------------------------------------------------------------- JSON

    /** Just enough JSON: objects, arrays, strings, numbers, true, false, null. */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        static Object parse(String text) {
            Json json = new Json(text);
            Object value = json.value();
            json.space();
            if (json.i != text.length()) throw new IllegalArgumentException("Invalid JSON at " + json.i);
            return value;
        }

        private void space() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        private Object value() {
            space();
            if (i >= s.length()) throw new IllegalArgumentException("Invalid JSON: ends early");
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                i++;
                space();
                if (s.charAt(i) == '}') {
                    i++;
                    return map;
                }
                while (true) {
                    space();
                    String key = string();
                    space();
                    expect(':');
                    map.put(key, value());
                    space();
                    if (s.charAt(i) == ',') {
                        i++;
                    } else {
                        expect('}');
                        return map;
                    }
                }
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                i++;
                space();
                if (s.charAt(i) == ']') {
                    i++;
                    return list;
                }
                while (true) {
                    list.add(value());
                    space();
                    if (s.charAt(i) == ',') {
                        i++;
                    } else {
                        expect(']');
                        return list;
                    }
                }
            }
            if (c == '"') return string();
            if (s.startsWith("true", i)) {
                i += 4;
                return Boolean.TRUE;
            }
            if (s.startsWith("false", i)) {
                i += 5;
                return Boolean.FALSE;
            }
            if (s.startsWith("null", i)) {
                i += 4;
                return null;
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            if (start == i) throw new IllegalArgumentException("Invalid JSON at " + i);
            String number = s.substring(start, i);
            return number.matches("-?\\d+") ? (Object) Long.valueOf(number) : (Object) Double.valueOf(number);
        }

        private void expect(char c) {
            if (i >= s.length() || s.charAt(i) != c) throw new IllegalArgumentException("Invalid JSON: '" + c + "' expected at " + i);
            i++;
        }

        private String string() {
            expect('"');
            StringBuilder out = new StringBuilder();
            while (s.charAt(i) != '"') {
                char c = s.charAt(i++);
                if (c == '\\') {
                    char e = s.charAt(i++);
                    switch (e) {
                        case 'n': out.append('\n'); break;
                        case 't': out.append('\t'); break;
                        case 'r': out.append('\r'); break;
                        case 'b': out.append('\b'); break;
                        case 'f': out.append('\f'); break;
                        case 'u': out.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                        default: out.append(e);
                    }
                } else {
                    out.append(c);
                }
            }
            i++;
            return out.toString();
        }

        static String write(Object value) {
            StringBuilder out = new StringBuilder();
            write(value, out);
            return out.toString();
        }

        private static void write(Object value, StringBuilder out) {
            if (value == null) {
                out.append("null");
            } else if (value instanceof String) {
                out.append('"');
                for (char c : ((String) value).toCharArray()) {
                    if (c == '"' || c == '\\') out.append('\\').append(c);
                    else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
                    else out.append(c);
                }
                out.append('"');
            } else if (value instanceof Map) {
                out.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                    if (!first) out.append(',');
                    first = false;
                    write(String.valueOf(e.getKey()), out);
                    out.append(':');
                    write(e.getValue(), out);
                }
                out.append('}');
            } else if (value instanceof List) {
                out.append('[');
                boolean first = true;
                for (Object item : (List<?>) value) {
                    if (!first) out.append(',');
                    first = false;
                    write(item, out);
                }
                out.append(']');
            } else {
                out.append(value);
            }
        }
    }
}
