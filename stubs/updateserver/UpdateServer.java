// Stand-in for the update server: over HTTPS, with the JVM's key store (javax.net.ssl.keyStore),
// answers GET /<versionKey> with that key's entry of a versions file
// ({"Status":..,"Data":"<newest version>","Url":".."}, 404 for an unknown key), and takes the
// images that ImageUploader posts to /upload.
package updateserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.util.Map;

import javax.net.ssl.SSLContext;

public class UpdateServer {
    /** The body and the query of the last upload; null until one came. */
    public volatile byte[] uploadedImage;
    public volatile String uploadedQuery;
    private final File versions;
    private final HttpsServer server;

    public UpdateServer(int port, File versions) throws IOException, GeneralSecurityException {
        this.versions = versions;
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (exchange.getRequestMethod().equals("POST") && path.equals("/upload")) {
            uploadedQuery = exchange.getRequestURI().getQuery();
            uploadedImage = exchange.getRequestBody().readAllBytes();
            answer(exchange, 200, "{}");
            return;
        }
        String json = new String(Files.readAllBytes(versions.toPath()), StandardCharsets.UTF_8);
        Object entry = new Gson().fromJson(json, Map.class).get(path.substring(1));
        if (entry == null) {
            answer(exchange, 404, "{}");
        } else {
            answer(exchange, 200, new Gson().toJson(entry));
        }
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
