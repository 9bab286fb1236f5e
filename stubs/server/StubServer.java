/*
 * Stand-in for the app's server, which can't be had here. It serves the files of its folder (the
 * config, the second-load and maintenance images) and keeps the push registrations that the app
 * posts to the link pushUrlAndroid.
 *
 * Start: java stubs/server/StubServer.java [port] [folder]
 * (defaults: 18642, the port that link_config and the bundled config name, and stubs/server/www)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StubServer {
    static final Map<String, Map<String, String>> registrations = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18642;
        Path folder = Paths.get(args.length > 1 ? args[1] : "stubs/server/www").toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/push", StubServer::push);
        server.createContext("/", exchange -> file(exchange, folder));
        server.start();
        System.out.println("serving " + folder + " on http://localhost:" + port + "/");
    }

    /** GET: the file at the request's path under the folder, whatever the query string. */
    static void file(HttpExchange exchange, Path folder) throws IOException {
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        if (!file.startsWith(folder) || !Files.isRegularFile(file)) {
            answer(exchange, 404, "not found");
            return;
        }
        exchange.sendResponseHeaders(200, Files.size(file));
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file, out);
        }
    }

    /** push?register&params or push?unregister&params, the same params in the body too. */
    static void push(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        exchange.getRequestBody().readAllBytes();
        Map<String, String> params = new LinkedHashMap<>();
        String action = "";
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) {
                action = action.isEmpty() ? pair : action;
            } else {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String id = params.get("registration_id");
        if (id == null || id.isEmpty()) {
            answer(exchange, 400, "no registration_id");
            return;
        }
        if ("register".equals(action)) {
            registrations.put(id, params);
        } else if ("unregister".equals(action)) {
            registrations.remove(id);
        } else {
            answer(exchange, 400, "neither register nor unregister");
            return;
        }
        System.out.println(action + " " + id + ": " + registrations.size() + " device(s) registered");
        answer(exchange, 200, "ok");
    }

    static void answer(HttpExchange exchange, int status, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
