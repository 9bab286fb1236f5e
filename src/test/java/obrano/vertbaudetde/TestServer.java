/*
 * Serves the app's server side on a fixed local port with the JDK HttpServer. Every request is
 * recorded as method, URI and body, then answered from the files map by path. A request to /push
 * gets pushStatus; any other path gets 200 with its stored bytes, or 404 with no body. Tests fill
 * files and set pushStatus, then read requests or count. Each instance must be closed so the next
 * test can bind the same port.
 */
package obrano.vertbaudetde;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A few lines of the app's server, at the address that link_config and the bundled config name:
 * files by path, push requests answered with pushStatus, every request kept as "METHOD URI BODY".
 */
public class TestServer implements AutoCloseable {
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Volatile because the server's handler thread reads it while the test thread sets it.
     */
    public volatile int pushStatus = 200;
    private final HttpServer server;

    public TestServer() throws IOException {
        // A backlog of 0 lets HttpServer use the system default.
        server = HttpServer.create(new InetSocketAddress("localhost", 18642), 0);
        server.createContext("/", exchange -> {
            // The body is read and recorded before any reply, so a test sees its request even when
            // the answer is an error.
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
            String path = exchange.getRequestURI().getPath();
            byte[] file = files.get(path);
            // A length of -1 tells HttpServer that no body follows. /push gets pushStatus even
            // when no file is stored for it.
            exchange.sendResponseHeaders(path.equals("/push") ? pushStatus : file == null ? 404 : 200,
                    file == null ? -1 : file.length);
            if (file != null) {
                exchange.getResponseBody().write(file);
            }
            exchange.close();
        });
        server.start();
    }

    public TestServer serveConfig(String xml) {
        files.put("/config.xml", xml.getBytes(StandardCharsets.UTF_8));
        return this;
    }

    /**
     * Matches part anywhere in the recorded line, so the method, query or body can all be checked.
     * For example, "registration_id=x" finds a POST whose body carries that id.
     */
    public long count(String part) {
        return requests.stream().filter(r -> r.contains(part)).count();
    }

    /** The bundled res/raw/config, which tests serve as it is or changed. */
    public static String bundledConfig() throws IOException {
        try (InputStream in = Device.app().getResources().openRawResource(R.raw.config)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    public static byte[] image() throws IOException {
        return Files.readAllBytes(Paths.get("stubs/server/www/images/secondload.jpg"));
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
