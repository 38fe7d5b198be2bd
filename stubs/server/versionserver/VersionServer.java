/*
 * Stand-in for the developer's version server, which StartActivity asks at
 * http://www.toolmaker.example/api/getVersion.php?app_id=<app id> and which answers
 * {"version": "<latest version>"}. It holds the versions given on its command line and answers 404
 * for an unknown app id. That host does not exist here: point the JVM at this server with
 * -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>.
 *
 * Run: java stubs/server/versionserver/VersionServer.java <port> <app id> <version> [<app id> <version> ...]
 */
package versionserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class VersionServer {

    public static void main(String[] args) throws IOException {
        if (args.length < 3 || args.length % 2 == 0) {
            System.err.println("usage: VersionServer <port> <app id> <version> [<app id> <version> ...]");
            System.exit(2);
        }
        Map<String, String> versions = new HashMap<>();
        for (int i = 1; i < args.length; i += 2) {
            versions.put(args[i], args[i + 1]);
        }
        HttpServer server = start(Integer.parseInt(args[0]), versions);
        System.out.println("VersionServer listening on 127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts the server on 127.0.0.1; port 0 takes a free port. */
    public static HttpServer start(int port, final Map<String, String> versions) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/getVersion.php", exchange -> {
            String version = versions.get(queryParameter(exchange.getRequestURI().getRawQuery(), "app_id"));
            int status = version == null ? 404 : 200;
            String body = version == null ? "{\"error\": \"unknown app_id\"}" : "{\"version\": \"" + version + "\"}";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return server;
    }

    private static String queryParameter(String rawQuery, String name) {
        if (rawQuery == null) {
            return null;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8).equals(name)) {
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }
}
