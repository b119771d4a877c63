/*
 * Stand-in for the servers behind the two placeholder hosts, which cannot be had here: one small HTTPS
 * server on 127.0.0.1:443. For webapp.example it answers POST /api/auth/google; for tv-service.example
 * it answers GET /tv-status and serves the files of a folder chosen at start (the live playlist and its
 * segments). The JVM's hosts file points both hosts here; the key comes from -Dstandin.keystore and
 * the registered users from -Dstandin.users (see pom.xml and tools/prepare.sh).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.conscrypt.Conscrypt;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class PlaceholderServer implements AutoCloseable {

    private static final char[] PASSWORD = "changeit".toCharArray();

    private final HttpsServer server;
    private final Path folder;
    private final Set<String> registeredEmails;
    private final SecureRandom random = new SecureRandom();

    /** Starts the server; GET requests other than /tv-status are answered from folder. */
    public PlaceholderServer(Path folder) throws Exception {
        this.folder = folder.toAbsolutePath().normalize();
        registeredEmails = new HashSet<>();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("standin.users")))) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) registeredEmails.add(line.trim().toLowerCase());
        }

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("standin.keystore"))) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        // Inside the Robolectric JVM Conscrypt is the first provider; the server must use it too
        SSLContext ssl = SSLContext.getInstance("TLS", Conscrypt.newProvider());
        ssl.init(keys.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/api/auth/google", this::googleAuth);
        server.createContext("/", this::file);
        server.start();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void googleAuth(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "application/json", "{\"error\":\"POST only\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        JSONObject claims;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String[] parts = new JSONObject(body).getString("idToken").split("\\.");
            claims = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
            claims.getString("sub");
        } catch (Exception e) {
            send(exchange, 401, "application/json",
                    "{\"error\":\"invalid idToken\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        try {
            String email = claims.optString("email", "");
            JSONObject user = new JSONObject()
                    .put("id", claims.getString("sub"))
                    .put("email", email)
                    .put("name", claims.optString("name", ""));
            JSONObject answer = new JSONObject()
                    .put("token", newToken())
                    .put("refreshToken", newToken())
                    .put("user", user)
                    .put("profileCompleted", registeredEmails.contains(email.toLowerCase()));
            send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private void file(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/tv-status")) {
            Path message = folder.resolve("message.txt");
            try {
                JSONObject status = new JSONObject()
                        .put("online", Files.isRegularFile(folder.resolve("live/current/index.m3u8")));
                if (Files.isRegularFile(message)) status.put("message", Files.readString(message));
                send(exchange, 200, "application/json", status.toString().getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new IOException(e);
            }
            return;
        }
        Path file = folder.resolve(path.substring(1)).normalize();
        if (!file.startsWith(folder) || !Files.isRegularFile(file)) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = path.endsWith(".m3u8") ? "application/vnd.apple.mpegurl"
                : path.endsWith(".ts") ? "video/mp2t" : "application/octet-stream";
        send(exchange, 200, type, Files.readAllBytes(file));
    }

    private String newToken() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
