package stubs;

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
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the app store's details pages that onNewAppCheckJob reads (the store is an outside
 * server). It serves /store/apps/details?id=PACKAGE as a page that carries the app's genre in an
 * itemprop="genre" element, for the packages of a data file of "package=Genre" lines; any other
 * package is not found. Run: java stubs/servers/StorePageServer.java port data-file
 */
public class StorePageServer {

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("Store pages on 127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts the server on 127.0.0.1; port 0 takes a free one. */
    public static HttpServer start(int port, Path dataFile) throws IOException {
        Map<String, String> genres = new HashMap<>();
        for (String line : Files.readAllLines(dataFile)) {
            int eq = line.indexOf('=');
            if (eq > 0) genres.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/store/apps/details", exchange -> page(exchange, genres));
        server.start();
        return server;
    }

    private static void page(HttpExchange exchange, Map<String, String> genres) throws IOException {
        String id = null;
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("id=")) id = URLDecoder.decode(pair.substring(3), StandardCharsets.UTF_8);
        }
        String genre = genres.get(id);
        String html = genre == null
                ? "<html><body>Not found</body></html>"
                : "<html><body><h1>" + id + "</h1><a itemprop=\"genre\" href=\"/store/apps/category\">"
                  + genre.replace("&", "&amp;") + "</a></body></html>";
        byte[] body = html.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(genre == null ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
