// Stand-in for the Google Drive v3 REST service (part of CloudServer): the endpoints that the app's
// google-api-services-drive client calls. files.list (q with name / mimeType / trashed clauses
// joined by "and", paged), files.create of metadata (folders), and files.create with content by
// the resumable upload protocol of google-api-client (POST ?uploadType=resumable, then PUT of
// Content-Range chunks to the session; 308 until the last byte). Every call needs a bearer token
// that CloudServer issued. A user's Drive is the folder dataDir/drive/<user>; an item's id is its
// path there, so the folders and files on disk are the whole store. Two items of one name in one
// folder share one file on disk (the later upload replaces the bytes).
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
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

final class DriveService {
    static final String FOLDER = "application/vnd.google-apps.folder";
    /**
     * Only a field = or != a quoted string, true or false passes here. Drive's q also takes
     * contains, in (as in 'id' in parents), not and comparisons, and those get 400 Invalid Value
     * here.
     */
    private static final Pattern CLAUSE =
            Pattern.compile("\\s*(\\w+)\\s*(!=|=)\\s*('((?:[^'\\\\]|\\\\.)*)'|true|false)\\s*");
    private static final Pattern RANGE = Pattern.compile("bytes (?:(\\d+)-(\\d+)|\\*)/(\\d+|\\*)");

    private final CloudServer server;
    private final Map<String, Upload> uploads = new ConcurrentHashMap<>();

    private static final class Upload {
        File root;
        File folder;
        String name;
        File part;
        long received;
    }

    DriveService(CloudServer server) {
        this.server = server;
        server.handle("/drive/v3/files", this::files);
        server.handle("/upload/drive/v3/files", this::upload);
    }

    private void files(HttpExchange exchange) throws Exception {
        String user = server.user(exchange);
        if (user == null) {
            error(exchange, 401, "Invalid Credentials");
            return;
        }
        File root = server.userDir("drive", user);
        Map<String, String> query = query(exchange);
        // Any path below the files collection, such as files.get, update or delete by id, gets 404
        // here, while Drive serves them.
        if (!exchange.getRequestURI().getPath().equals("/drive/v3/files")) {
            error(exchange, 404, "File not found");
        } else if ("GET".equals(exchange.getRequestMethod())) {
            list(exchange, root, query);
        } else if ("POST".equals(exchange.getRequestMethod())) {
            JsonObject metadata = JsonParser.parseString(
                    new String(CloudServer.body(exchange), StandardCharsets.UTF_8)).getAsJsonObject();
            File folder = parent(root, metadata);
            String name = metadata.has("name") ? metadata.get("name").getAsString() : "Untitled";
            File item = child(folder, name);
            if (folder == null || item == null) {
                error(exchange, 404, "File not found");
                return;
            }
            if (metadata.has("mimeType") && FOLDER.equals(metadata.get("mimeType").getAsString())) {
                item.mkdirs();
            } else {
                Files.write(item.toPath(), new byte[0]);
            }
            CloudServer.json(exchange, 200, file(root, item));
        } else {
            error(exchange, 405, "Method not allowed");
        }
    }

    private void list(HttpExchange exchange, File root, Map<String, String> query) throws Exception {
        List<String[]> clauses = new ArrayList<>();
        String q = query.getOrDefault("q", "");
        if (!q.trim().isEmpty()) {
            // Clauses join only by and: a query with or fails the match below and gets 400, where
            // Drive evaluates it.
            for (String part : q.split("(?i)\\s+and\\s+(?=(?:[^']*'[^']*')*[^']*$)")) {
                Matcher m = CLAUSE.matcher(part);
                if (!m.matches()) {
                    error(exchange, 400, "Invalid Value: q");
                    return;
                }
                String value = m.group(4) != null
                        ? m.group(4).replaceAll("\\\\(.)", "$1") : m.group(3);
                clauses.add(new String[]{m.group(1), m.group(2), value});
            }
        }
        List<JsonObject> matches = new ArrayList<>();
        try (Stream<java.nio.file.Path> walk = Files.walk(root.toPath())) {
            for (java.nio.file.Path path : walk.sorted().collect(Collectors.toList())) {
                if (path.equals(root.toPath())) continue;
                JsonObject item = file(root, path.toFile());
                boolean keep = true;
                for (String[] c : clauses) {
                    if (!item.has(c[0])) {
                        error(exchange, 400, "Invalid Value: q");
                        return;
                    }
                    keep &= item.get(c[0]).getAsString().equals(c[2]) == "=".equals(c[1]);
                }
                if (keep) matches.add(item);
            }
        }
        // The page token is a plain offset into the sorted matches, unlike Drive's opaque tokens.
        int from = Integer.parseInt(query.getOrDefault("pageToken", "0"));
        int size = Integer.parseInt(query.getOrDefault("pageSize", "100"));
        JsonObject answer = new JsonObject();
        answer.addProperty("kind", "drive#fileList");
        JsonArray files = new JsonArray();
        for (int i = from; i < Math.min(matches.size(), from + size); i++) files.add(matches.get(i));
        answer.add("files", files);
        if (from + size < matches.size()) answer.addProperty("nextPageToken", String.valueOf(from + size));
        CloudServer.json(exchange, 200, answer);
    }

    private void upload(HttpExchange exchange) throws Exception {
        Map<String, String> query = query(exchange);
        // Only resumable uploads are taken; Drive also accepts uploadType media and multipart,
        // which get 400 here.
        if (!"resumable".equals(query.get("uploadType"))) {
            error(exchange, 400, "Unsupported uploadType");
        } else if ("POST".equals(exchange.getRequestMethod())) {
            String user = server.user(exchange);
            if (user == null) {
                error(exchange, 401, "Invalid Credentials");
                return;
            }
            File root = server.userDir("drive", user);
            String text = new String(CloudServer.body(exchange), StandardCharsets.UTF_8);
            JsonObject metadata = text.trim().isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
            Upload upload = new Upload();
            upload.root = root;
            upload.folder = parent(root, metadata);
            upload.name = metadata.has("name") ? metadata.get("name").getAsString() : "Untitled";
            if (upload.folder == null || child(upload.folder, upload.name) == null) {
                error(exchange, 404, "File not found");
                return;
            }
            String id = UUID.randomUUID().toString();
            upload.part = new File(new File(server.dataDir, ".uploads"), id);
            upload.part.getParentFile().mkdirs();
            Files.write(upload.part.toPath(), new byte[0]);
            uploads.put(id, upload);
            exchange.getResponseHeaders().set("Location",
                    server.url + "/upload/drive/v3/files?uploadType=resumable&upload_id=" + id);
            CloudServer.send(exchange, 200, "text/plain", new byte[0]);
        } else if ("PUT".equals(exchange.getRequestMethod())) {
            Upload upload = uploads.get(query.getOrDefault("upload_id", ""));
            String range = exchange.getRequestHeaders().getFirst("Content-Range");
            Matcher m = RANGE.matcher(range == null ? "" : range);
            if (upload == null) {
                error(exchange, 404, "No such upload session");
                return;
            }
            if (!m.matches()) {
                error(exchange, 400, "Bad Content-Range");
                return;
            }
            byte[] body = CloudServer.body(exchange);
            if (m.group(1) != null) {
                long start = Long.parseLong(m.group(1));
                // Nothing here checks that a chunk other than the last is a multiple of 256 KiB,
                // which Drive's resumable protocol requires.
                if (start != upload.received || Long.parseLong(m.group(2)) - start + 1 != body.length) {
                    error(exchange, 400, "Content-Range does not follow the received bytes");
                    return;
                }
                try (RandomAccessFile out = new RandomAccessFile(upload.part, "rw")) {
                    out.seek(start);
                    out.write(body);
                }
                upload.received += body.length;
            }
            if (!"*".equals(m.group(3)) && upload.received == Long.parseLong(m.group(3))) {
                uploads.values().remove(upload);
                File item = child(upload.folder, upload.name);
                Files.move(upload.part.toPath(), item.toPath(), StandardCopyOption.REPLACE_EXISTING);
                CloudServer.json(exchange, 200, file(upload.root, item));
            } else {
                if (upload.received > 0) {
                    exchange.getResponseHeaders().set("Range", "bytes=0-" + (upload.received - 1));
                }
                CloudServer.send(exchange, 308, "text/plain", new byte[0]);
            }
        } else {
            error(exchange, 405, "Method not allowed");
        }
    }

    /** The folder that the metadata's first parent names (the root when none), or null. */
    private static File parent(File root, JsonObject metadata) {
        String id = "root";
        if (metadata.has("parents") && metadata.getAsJsonArray("parents").size() > 0) {
            id = metadata.getAsJsonArray("parents").get(0).getAsString();
        }
        File folder = resolve(root, id);
        return folder != null && folder.isDirectory() ? folder : null;
    }

    private static File resolve(File root, String id) {
        if ("root".equals(id) || id(root, root).equals(id)) return root;
        try {
            String path = new String(Base64.getUrlDecoder().decode(id.substring(1)), StandardCharsets.UTF_8);
            File item = new File(root, path);
            return inside(root, item) && item.exists() ? item : null;
        } catch (IllegalArgumentException | StringIndexOutOfBoundsException e) {
            return null;
        }
    }

    private static File child(File folder, String name) {
        File item = new File(folder, name);
        return name.isEmpty() || name.contains("/") || name.equals("..") || name.equals(".") ? null : item;
    }

    private static boolean inside(File root, File item) {
        return item.toPath().normalize().startsWith(root.toPath().normalize());
    }

    /**
     * Ids are derived from the item's path rather than being opaque as on Drive.
     */
    private static String id(File root, File item) {
        String path = root.toPath().relativize(item.toPath()).toString();
        return "d" + Base64.getUrlEncoder().withoutPadding().encodeToString(path.getBytes(StandardCharsets.UTF_8));
    }

    private static JsonObject file(File root, File item) {
        JsonObject file = new JsonObject();
        file.addProperty("kind", "drive#file");
        file.addProperty("id", id(root, item));
        file.addProperty("name", item.getName());
        // The type is guessed from the name's extension, so a file's mimeType sent in metadata is
        // not kept, though Drive stores it.
        String type = item.isDirectory() ? FOLDER : URLConnection.guessContentTypeFromName(item.getName());
        file.addProperty("mimeType", type != null ? type : "application/octet-stream");
        JsonArray parents = new JsonArray();
        parents.add(id(root, item.getParentFile()));
        file.add("parents", parents);
        // Nothing here is ever trashed, so trashed is always false; Drive reports true for items
        // in the trash.
        file.addProperty("trashed", false);
        if (item.isFile()) file.addProperty("size", String.valueOf(item.length()));
        return file;
    }

    private static Map<String, String> query(HttpExchange exchange) throws Exception {
        String raw = exchange.getRequestURI().getRawQuery();
        return CloudServer.parse(raw == null ? "" : raw);
    }

    private static void error(HttpExchange exchange, int code, String message) throws Exception {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonObject answer = new JsonObject();
        answer.add("error", error);
        CloudServer.json(exchange, code, answer);
    }
}
