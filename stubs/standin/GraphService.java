// Stand-in for the Microsoft Graph OneDrive endpoints (part of CloudServer) that the app calls:
// simple upload (PUT /v1.0/me/drive/root:/<path>:/content) and upload sessions (POST
// /v1.0/[me/]drive/root:/<path>:/createUploadSession, then PUT of Content-Range fragments, in
// order, to the session's uploadUrl; 202 until the last byte, then 201 with the item). An item of
// the same path is replaced. Every call but the session PUT needs a bearer token that CloudServer
// issued; an unknown or revoked one gets 401 InvalidAuthenticationToken. A user's OneDrive is the
// folder dataDir/onedrive/<user>.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class GraphService {
    private static final Pattern ITEM = Pattern.compile("/v1\\.0/(?:me/)?drive/root:/(.+):/(content|createUploadSession)");
    private static final Pattern RANGE = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)");

    private final CloudServer server;
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();

    private static final class Session {
        File root;
        String path;
        File part;
        long received;
        String expires;
    }

    GraphService(CloudServer server) {
        this.server = server;
        server.handle("/v1.0/", this::item);
        server.handle("/upload/onedrive/", this::fragment);
    }

    private void item(HttpExchange exchange) throws Exception {
        Matcher m = ITEM.matcher(exchange.getRequestURI().getPath());
        String method = exchange.getRequestMethod();
        if (!m.matches() || !method.equals(m.group(2).equals("content") ? "PUT" : "POST")) {
            error(exchange, 400, "invalidRequest", "Invalid request");
            return;
        }
        String user = server.user(exchange);
        if (user == null) {
            error(exchange, 401, "InvalidAuthenticationToken", "Access token is empty or invalid.");
            return;
        }
        File root = server.userDir("onedrive", user);
        File target = target(root, m.group(1));
        if (target == null) {
            error(exchange, 400, "invalidRequest", "Invalid path");
            return;
        }
        byte[] body = CloudServer.body(exchange);
        if (m.group(2).equals("content")) {
            boolean existed = target.exists();
            target.getParentFile().mkdirs();
            Files.write(target.toPath(), body);
            CloudServer.json(exchange, existed ? 200 : 201, item(root, target));
            return;
        }
        // The body is parsed only to check that it is a JSON object. Its item properties, such as
        // the conflict behavior, are ignored, so the upload always replaces the item, whereas
        // Graph applies them.
        if (body.length > 0) {
            JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        Session session = new Session();
        session.root = root;
        session.path = m.group(1);
        String id = UUID.randomUUID().toString();
        session.part = new File(new File(server.dataDir, ".uploads"), id);
        session.part.getParentFile().mkdirs();
        Files.write(session.part.toPath(), new byte[0]);
        // The expiry time is only reported. The session stays usable after it, unlike a Graph
        // session, which stops accepting fragments once it expires.
        session.expires = Instant.now().plus(1, ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS).toString();
        sessions.put(id, session);
        JsonObject answer = progress(session);
        answer.addProperty("uploadUrl", server.url + "/upload/onedrive/" + id);
        CloudServer.json(exchange, 200, answer);
    }

    private void fragment(HttpExchange exchange) throws Exception {
        String id = exchange.getRequestURI().getPath().substring("/upload/onedrive/".length());
        Session session = sessions.get(id);
        // Any method but PUT gets 404 here, unlike Graph, where a GET on the upload URL reports
        // the session's status and a DELETE cancels it.
        if (session == null || !"PUT".equals(exchange.getRequestMethod())) {
            error(exchange, 404, "itemNotFound", "The upload session was not found.");
            return;
        }
        String range = exchange.getRequestHeaders().getFirst("Content-Range");
        Matcher m = RANGE.matcher(range == null ? "" : range);
        if (!m.matches()) {
            error(exchange, 400, "invalidRequest", "The Content-Range header is missing or malformed.");
            return;
        }
        byte[] body = CloudServer.body(exchange);
        long start = Long.parseLong(m.group(1));
        long end = Long.parseLong(m.group(2));
        long total = Long.parseLong(m.group(3));
        if (end - start + 1 != body.length || end >= total) {
            error(exchange, 400, "invalidRequest", "The Content-Range header does not match the body.");
            return;
        }
        if (start != session.received) {
            error(exchange, 416, "invalidRange", "The uploaded fragment overlaps or skips received bytes.");
            return;
        }
        try (RandomAccessFile out = new RandomAccessFile(session.part, "rw")) {
            out.seek(start);
            out.write(body);
        }
        session.received += body.length;
        if (session.received < total) {
            CloudServer.json(exchange, 202, progress(session));
            return;
        }
        sessions.remove(id);
        File target = target(session.root, session.path);
        boolean existed = target.exists();
        target.getParentFile().mkdirs();
        Files.move(session.part.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        CloudServer.json(exchange, existed ? 200 : 201, item(session.root, target));
    }

    private static JsonObject progress(Session session) {
        JsonObject answer = new JsonObject();
        answer.addProperty("expirationDateTime", session.expires);
        JsonArray ranges = new JsonArray();
        ranges.add(session.received + "-");
        answer.add("nextExpectedRanges", ranges);
        return answer;
    }

    /** The file at a drive path under the root, or null when the path leaves it. */
    private static File target(File root, String path) {
        for (String segment : path.split("/")) {
            if (segment.isEmpty() || segment.equals(".") || segment.equals("..")) return null;
        }
        return new File(root, path);
    }

    private static JsonObject item(File root, File file) {
        String path = root.toPath().relativize(file.toPath()).toString();
        String parent = root.toPath().relativize(file.getParentFile().toPath()).toString();
        String time = Instant.ofEpochMilli(file.lastModified()).truncatedTo(ChronoUnit.SECONDS).toString();
        JsonObject item = new JsonObject();
        item.addProperty("id", Integer.toHexString(path.hashCode()));
        item.addProperty("name", file.getName());
        item.addProperty("size", file.length());
        // The creation time is the file's last-modified time, so it changes on every replace,
        // while Graph keeps the item's original creation time.
        item.addProperty("createdDateTime", time);
        item.addProperty("lastModifiedDateTime", time);
        item.addProperty("eTag", "\"" + Long.toHexString(file.lastModified()) + "\"");
        JsonObject type = new JsonObject();
        String mime = URLConnection.guessContentTypeFromName(file.getName());
        type.addProperty("mimeType", mime != null ? mime : "application/octet-stream");
        item.add("file", type);
        JsonObject reference = new JsonObject();
        reference.addProperty("driveType", "personal");
        reference.addProperty("id", Integer.toHexString(parent.hashCode()));
        reference.addProperty("path", "/drive/root:" + (parent.isEmpty() ? "" : "/" + parent));
        item.add("parentReference", reference);
        JsonObject info = new JsonObject();
        info.addProperty("createdDateTime", time);
        info.addProperty("lastModifiedDateTime", time);
        item.add("fileSystemInfo", info);
        return item;
    }

    private static void error(HttpExchange exchange, int status, String code, String message) throws Exception {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonObject answer = new JsonObject();
        answer.add("error", error);
        CloudServer.json(exchange, status, answer);
    }
}
