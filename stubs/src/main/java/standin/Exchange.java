// Stand-in for the cluster manager and its launcher, not the real ones: one request and its answer.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;

/**
 * One request: its path, query and form parameters, body and the user of its Basic credentials.
 */
public class Exchange {
    public static final ObjectMapper JSON = new ObjectMapper();

    private final HttpExchange exchange;
    private final Cluster cluster;
    private byte[] body;
    private boolean sent;

    Exchange(HttpExchange exchange, Cluster cluster) {
        this.exchange = exchange;
        this.cluster = cluster;
    }

    public String method() {
        return exchange.getRequestMethod();
    }

    public String path() {
        return exchange.getRequestURI().getPath();
    }

    /** The path below the given prefix, without a leading slash ("" when nothing is left). */
    public String rest(String prefix) {
        String rest = path().substring(Math.min(prefix.length(), path().length()));
        return rest.startsWith("/") ? rest.substring(1) : rest;
    }

    public String header(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    public Map<String, String> query() {
        return parseForm(exchange.getRequestURI().getRawQuery());
    }

    public byte[] body() throws IOException {
        if (body == null) {
            try (InputStream in = exchange.getRequestBody()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                body = out.toByteArray();
            }
        }
        return body;
    }

    public String bodyText() throws IOException {
        return new String(body(), StandardCharsets.UTF_8);
    }

    /** The body read as an application/x-www-form-urlencoded form. */
    public Map<String, String> form() throws IOException {
        return parseForm(bodyText());
    }

    /** The user whose Basic credentials this request carries, or null. */
    public Users.User user() {
        // This stub looks only at SCRAM and Basic credentials, whereas the real cluster manager
        // also accepts other means, such as UI session cookies and client certificates.
        String auth = header("Authorization");
        if (ScramAuth.isScram(auth)) {
            Map<String, String> info = new LinkedHashMap<>();
            Users.User scramUser = ScramAuth.finish(auth, info);
            info.forEach(exchange.getResponseHeaders()::set);
            return scramUser;
        }
        if (auth == null || !auth.regionMatches(true, 0, "Basic ", 0, 6)) {
            return null;
        }
        String decoded;
        try {
            decoded = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int colon = decoded.indexOf(':');
        if (colon < 0) {
            return null;
        }
        return cluster.users().authenticate(decoded.substring(0, colon), decoded.substring(colon + 1));
    }

    /**
     * The user of the request if it holds the permission; otherwise answers 401 (no or bad
     * credentials) or 403 and returns null.
     */
    public Users.User require(String permission) throws IOException {
        Users.User user = user();
        if (user == null) {
            String challenge = ScramAuth.challenge(header("Authorization"), cluster.users());
            exchange.getResponseHeaders().set("WWW-Authenticate", challenge != null ? challenge : "Basic realm=\"standin\"");
            send(401, "text/plain", "unauthorized");
            return null;
        }
        if (!user.allows(permission)) {
            sendJson(403, Map.of("message", "Forbidden. User needs the following permissions",
                    "permissions", new String[] { permission }));
            return null;
        }
        return user;
    }

    public void sendJson(int status, Object value) throws IOException {
        send(status, "application/json", JSON.writeValueAsString(value));
    }

    public void send(int status, String contentType, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        sent = true;
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    public void sendStatus(int status) throws IOException {
        send(status, "text/plain", "");
    }

    void sendQuietly(int status, String text) {
        if (sent) {
            return;
        }
        try {
            send(status, "text/plain", text);
        } catch (IOException e) {
            // the client went away
        }
    }

    /** Starts a chunked answer that the caller writes to until the client goes away. */
    public OutputStream startStream(String contentType) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        sent = true;
        exchange.sendResponseHeaders(200, 0);
        return exchange.getResponseBody();
    }

    static Map<String, String> parseForm(String encoded) {
        Map<String, String> params = new LinkedHashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return params;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }
}
