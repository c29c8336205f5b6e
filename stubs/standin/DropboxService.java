// Stand-in for the Dropbox API v2 (part of CloudServer): the endpoints that dropbox-core-sdk calls
// for the app. The web authorize page (GET /1/connect, the www host) signs in the account that the
// system property "dropbox.account" names (default user@example.com) and answers, as the page does
// after the user allows the app, with a redirect to db-<app key>://1/connect carrying an
// authorization code bound to the PKCE challenge; /oauth2/token (CloudServer) exchanges it.
// /2/files/upload (content host) stores the body at the Dropbox-API-Arg path ("add" mode refuses an
// existing file, "overwrite" replaces it) and /2/auth/token/revoke ends the grant of the token.
// The app folder of a user is dataDir/dropbox/<user>; paths are relative to it.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.UUID;

final class DropboxService {
    private final CloudServer server;

    DropboxService(CloudServer server) {
        this.server = server;
        server.handle("/1/connect", this::authorize);
        server.handle("/2/files/upload", this::upload);
        server.handle("/2/auth/token/revoke", this::revoke);
    }

    private void authorize(HttpExchange exchange) throws Exception {
        Map<String, String> query = CloudServer.form(exchange);
        Map<String, String> extra = CloudServer.parse(query.getOrDefault("extra_query_params", ""));
        String key = query.getOrDefault("k", "");
        String state = query.getOrDefault("state", "");
        String challenge = extra.get("code_challenge");
        if (key.isEmpty() || state.isEmpty() || !"code".equals(extra.get("response_type"))
                || challenge == null || !"S256".equals(extra.get("code_challenge_method"))) {
            CloudServer.send(exchange, 400, "text/plain", "Invalid authorize request".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String user = System.getProperty("dropbox.account", "user@example.com");
        String code = "code-" + UUID.randomUUID();
        server.codes.put(code, user);
        server.codeChallenges.put(code, challenge);
        exchange.getResponseHeaders().set("Location", "db-" + key + "://1/connect?oauth_token=oauth2code:"
                + "&oauth_token_secret=" + code + "&uid=" + encode(user) + "&state=" + encode(state));
        CloudServer.send(exchange, 302, "text/plain", new byte[0]);
    }

    private void upload(HttpExchange exchange) throws Exception {
        String user = server.user(exchange);
        if (user == null) {
            authError(exchange);
            return;
        }
        JsonObject arg = JsonParser.parseString(exchange.getRequestHeaders().getFirst("Dropbox-API-Arg")).getAsJsonObject();
        String path = arg.get("path").getAsString();
        JsonElement modeArg = arg.get("mode");
        String mode = modeArg == null ? "add" : modeArg.isJsonPrimitive() ? modeArg.getAsString()
                : modeArg.getAsJsonObject().get(".tag").getAsString();
        if (!path.startsWith("/") || path.contains("/../") || path.endsWith("/..") || path.endsWith("/")) {
            error(exchange, "path/malformed_path/", "malformed_path");
            return;
        }
        // Paths map to files as written, so their case counts wherever the file system's does,
        // unlike Dropbox, whose paths ignore case.
        File target = new File(server.userDir("dropbox", user), path);
        byte[] body = CloudServer.body(exchange);
        // Only "overwrite" replaces a file here: "update" refuses an existing file and autorename
        // is ignored. Dropbox instead overwrites on a matching rev and renames on conflict when
        // autorename is set.
        if (!mode.equals("overwrite") && target.exists()) {
            error(exchange, "path/conflict/file/", "conflict");
            return;
        }
        target.getParentFile().mkdirs();
        Files.write(target.toPath(), body);
        String now = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
        JsonObject metadata = new JsonObject();
        metadata.addProperty(".tag", "file");
        metadata.addProperty("name", target.getName());
        metadata.addProperty("path_lower", path.toLowerCase());
        metadata.addProperty("path_display", path);
        metadata.addProperty("id", "id:" + Integer.toHexString(path.toLowerCase().hashCode()));
        metadata.addProperty("client_modified", arg.has("client_modified") ? arg.get("client_modified").getAsString() : now);
        metadata.addProperty("server_modified", now);
        metadata.addProperty("rev", String.format("%016x", System.nanoTime()));
        metadata.addProperty("size", body.length);
        metadata.addProperty("is_downloadable", true);
        CloudServer.json(exchange, 200, metadata);
    }

    private void revoke(HttpExchange exchange) throws Exception {
        if (server.user(exchange) == null) {
            authError(exchange);
            return;
        }
        server.revokeGrant(CloudServer.bearer(exchange));
        CloudServer.send(exchange, 200, "application/json", "null".getBytes(StandardCharsets.UTF_8));
    }

    private static void authError(HttpExchange exchange) throws Exception {
        JsonObject tag = new JsonObject();
        tag.addProperty(".tag", "invalid_access_token");
        JsonObject answer = new JsonObject();
        answer.addProperty("error_summary", "invalid_access_token/");
        answer.add("error", tag);
        CloudServer.json(exchange, 401, answer);
    }

    /** An upload error (409) whose path error has the given tag. */
    private static void error(HttpExchange exchange, String summary, String tag) throws Exception {
        JsonObject reason = new JsonObject();
        reason.addProperty(".tag", tag);
        if (tag.equals("conflict")) reason.addProperty("conflict", "file");
        JsonObject error = new JsonObject();
        error.addProperty(".tag", "path");
        error.add("reason", reason);
        error.addProperty("upload_session_id", "");
        JsonObject answer = new JsonObject();
        answer.addProperty("error_summary", summary);
        answer.add("error", error);
        CloudServer.json(exchange, 409, answer);
    }

    private static String encode(String value) throws Exception {
        return URLEncoder.encode(value, "UTF-8");
    }
}
