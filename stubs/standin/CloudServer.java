// Stand-in for the servers the app talks to, which can't be had here: one small HTTP server on
// loopback. It issues and checks OAuth tokens (Google, Microsoft, Dropbox token endpoints),
// serves the "our apps" list (the file that the system property "ourapps.file" names, by
// default stubs/standin/our-apps.json) and records QR logins; the drive services (DriveService,
// GraphService, DropboxService) add their own endpoints. A refresh token stays valid until its
// grant is revoked; each refresh hands out a new access token. Uploads are kept under its data
// folder. Start: mvn -q compile exec:java -Dexec.mainClass=standin.CloudServer (see README).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

public final class CloudServer {
    public final File dataDir;
    public final String url;
    private final HttpServer server;
    /** Access token to user, and refresh token to user. */
    private final Map<String, String> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    /** Access token to the refresh token of its grant. */
    private final Map<String, String> grants = new ConcurrentHashMap<>();
    /** The QR logins posted by the app: scanned token to purchase token. */
    public final Map<String, String> qrLogins = new ConcurrentHashMap<>();

    private CloudServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        handle("/token", this::token);
        handle("/common/oauth2/v2.0/token", this::token);
        handle("/oauth2/token", this::token);
        handle("/GetOurApps", this::ourApps);
        handle("/api/UserInfo/UserDetails", this::userDetails);
        new DriveService(this);
        new GraphService(this);
        new DropboxService(this);
        server.start();
    }

    /** Port 0 takes a free port. */
    public static CloudServer start(int port, File dataDir) throws IOException {
        dataDir.mkdirs();
        return new CloudServer(port, dataDir);
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        CloudServer s = start(Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("cloud.port", "8470")),
                new File(args.length > 1 ? args[1] : System.getProperty("cloud.dir", "target/cloud")));
        System.out.println("Cloud stand-in on " + s.url + ", files in " + s.dataDir);
    }

    public interface Handler {
        void handle(HttpExchange exchange) throws Exception;
    }

    public void handle(String path, Handler handler) {
        server.createContext(path, exchange -> {
            try {
                handler.handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
    }

    // ---- tokens ----

    /** A new access and refresh token for the user, in the OAuth answer's form. */
    public JsonObject issue(String user) {
        String refresh = "rt-" + UUID.randomUUID();
        refreshTokens.put(refresh, user);
        return issue(user, refresh);
    }

    /** A new access token under the grant of the refresh token. */
    private JsonObject issue(String user, String refresh) {
        String access = "at-" + UUID.randomUUID();
        accessTokens.put(access, user);
        grants.put(access, refresh);
        JsonObject answer = new JsonObject();
        answer.addProperty("access_token", access);
        // Set on every answer, a refresh too, with the same token; Google and Dropbox leave it out
        // of a refresh answer.
        answer.addProperty("refresh_token", refresh);
        answer.addProperty("token_type", "bearer");
        // Not enforced: an access token stays accepted until revoke or revokeGrant, where the real
        // endpoints stop taking it after this hour.
        answer.addProperty("expires_in", 3600);
        answer.addProperty("uid", user);
        answer.addProperty("account_id", user);
        return answer;
    }

    /** The user of the request's bearer token, or null when the token is unknown or revoked. */
    public String user(HttpExchange exchange) {
        String token = bearer(exchange);
        return token == null ? null : accessTokens.get(token);
    }

    /** The request's bearer token, or null. */
    public static String bearer(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.regionMatches(true, 0, "Bearer ", 0, 7)) return null;
        return header.substring(7).trim();
    }

    /** The folder that keeps a user's files of one service: dataDir/<service>/<user>. */
    public File userDir(String service, String user) {
        File dir = new File(new File(dataDir, service), user);
        dir.mkdirs();
        return dir;
    }

    /** Ends an access token, as an expiry or a revoke does. */
    public void revoke(String accessToken) {
        accessTokens.remove(accessToken);
    }

    /** Ends the grant of an access token: its refresh token and every access token it gave. */
    public void revokeGrant(String accessToken) {
        String refresh = grants.get(accessToken);
        accessTokens.remove(accessToken);
        if (refresh == null) return;
        refreshTokens.remove(refresh);
        grants.entrySet().removeIf(e -> {
            if (!e.getValue().equals(refresh)) return false;
            accessTokens.remove(e.getKey());
            return true;
        });
    }

    /** Whether the refresh token's grant is still valid. */
    public boolean grantValid(String refreshToken) {
        return refreshTokens.containsKey(refreshToken);
    }

    /** Every access token now accepted. */
    public List<String> accessTokens() {
        return new ArrayList<>(accessTokens.keySet());
    }

    private void token(HttpExchange exchange) throws Exception {
        Map<String, String> form = form(exchange);
        String grant = form.get("grant_type");
        String user = null;
        String refresh = form.getOrDefault("refresh_token", "");
        // Any username gets tokens, with no password or client check; Google's and Dropbox's token
        // endpoints do not offer the password grant at all.
        if ("password".equals(grant)) {
            user = form.get("username");
        } else if ("refresh_token".equals(grant)) {
            user = refreshTokens.get(refresh);
        } else if ("authorization_code".equals(grant)) {
            String code = form.getOrDefault("code", "");
            user = codes.remove(code);
            String challenge = codeChallenges.remove(code);
            if (challenge != null && !challenge.equals(s256(form.getOrDefault("code_verifier", "")))) {
                user = null;
            }
        }
        // An unknown or missing grant_type also gets invalid_grant; OAuth 2.0 answers
        // unsupported_grant_type there.
        if (user == null || user.isEmpty()) {
            JsonObject error = new JsonObject();
            error.addProperty("error", "invalid_grant");
            json(exchange, 400, error);
        } else {
            json(exchange, 200, "refresh_token".equals(grant) ? issue(user, refresh) : issue(user));
        }
    }

    /** Authorization codes handed out by an authorize page, to their user. */
    public final Map<String, String> codes = new ConcurrentHashMap<>();
    /** PKCE: an authorization code to the S256 challenge that its token request must answer. */
    public final Map<String, String> codeChallenges = new ConcurrentHashMap<>();

    private static String s256(String verifier) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
        return Base64.getUrlEncoder().withoutPadding().encodeToString(hash);
    }

    // ---- app backend ----

    private void ourApps(HttpExchange exchange) throws Exception {
        File list = new File(System.getProperty("ourapps.file", "stubs/standin/our-apps.json"));
        byte[] body = Files.readAllBytes(list.toPath());
        JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonArray();
        send(exchange, 200, "application/json", body);
    }

    private void userDetails(HttpExchange exchange) throws Exception {
        Map<String, String> form = form(exchange);
        String purchased = form.get("PurchasedToken");
        String scanned = form.get("ScannedToken");
        if (!"POST".equals(exchange.getRequestMethod()) || purchased == null || purchased.isEmpty()
                || scanned == null || scanned.isEmpty()) {
            send(exchange, 400, "application/json", "false".getBytes(StandardCharsets.UTF_8));
            return;
        }
        qrLogins.put(scanned, purchased);
        send(exchange, 200, "application/json", "true".getBytes(StandardCharsets.UTF_8));
    }

    // ---- plumbing ----

    /** The request body, unzipped when it came with Content-Encoding gzip. */
    public static byte[] body(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        boolean gzip = "gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"));
        try (InputStream in = gzip ? new GZIPInputStream(exchange.getRequestBody()) : exchange.getRequestBody()) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** A urlencoded form body, or the query string when the body is empty. */
    public static Map<String, String> form(HttpExchange exchange) throws IOException {
        String text = new String(body(exchange), StandardCharsets.UTF_8);
        if (text.isEmpty() && exchange.getRequestURI().getRawQuery() != null) {
            text = exchange.getRequestURI().getRawQuery();
        }
        return parse(text);
    }

    public static Map<String, String> parse(String text) throws UnsupportedEncodingException {
        Map<String, String> map = new HashMap<>();
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return Collections.unmodifiableMap(map);
    }

    public static void json(HttpExchange exchange, int code, Object json) throws IOException {
        send(exchange, code, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    public static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
