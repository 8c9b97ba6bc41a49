// Stand-in for the ad network's servers (apvdr.com, dev1.nordelin.com) and its CDN (cdn.apvdr.com), which can't
// be had: stubs/hosts points those names at 127.0.0.1, where this answers on port 80 from the files beside it.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdServer {

    /** Each request's path and query, in the order they came. */
    public static final List<String> requests = new CopyOnWriteArrayList<>();
    private static HttpServer server;

    public static void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
        server.createContext("/", AdServer::answer);
        server.start();
    }

    public static void stop() {
        server.stop(0);
    }

    private static void answer(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String path = uri.getPath();
        String request = path + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
        System.out.println("AdServer: " + request);
        requests.add(request);

        int status = 404;
        byte[] body = new byte[0];
        if (path.endsWith("/vdr.php")) {
            Path ads = Path.of("stubs/ads", query(uri, "s") + ".tsv");
            status = 403;
            if (Files.exists(ads)) {
                body = Files.readAllBytes(ads);
                status = new String(body).isBlank() ? 404 : 200;
            }
        } else if (path.matches(".*/vd[sec]\\.php")) {
            status = 200;
        } else if (path.startsWith("/ui/") && Files.exists(Path.of("stubs", path))) {
            body = Files.readAllBytes(Path.of("stubs", path));
            status = 200;
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static String query(URI uri, String name) {
        for (String pair : uri.getQuery().split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return "";
    }
}
