// Stand-in for the promoted-apps feed service that AppHelper.home_static_url and
// AppHelper.market_app_url name: a small HTTP server on this machine that answers both paths with
// the {"data":[{"app_name","package_name","app_icon"}, ...]} list read from a JSON file, and 404
// elsewhere. Start it with: java stubs/feed/FeedServer.java PORT stubs/feed/apps.json
package feed;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class FeedServer {

    public static final String HOME_STATIC_PATH = "/SampleStudioApps/samplestudioapps_homestatic.php";
    public static final String MARKET_APP_PATH = "/SampleStudioApps/samplestudio_top_apps.php";

    /**
     * Serves the file's list on 127.0.0.1 at the given port (0 picks a free one). The home path
     * takes a POST with the form field packagename, as the app sends it; the market path a GET.
     */
    public static HttpServer start(int port, String jsonFile) throws IOException {
        final byte[] feed = Files.readAllBytes(Paths.get(jsonFile));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(HOME_STATIC_PATH, exchange -> {
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            boolean asked = "POST".equals(exchange.getRequestMethod()) && form.matches("(.*&)?packagename=[^&]+.*");
            answer(exchange, asked ? 200 : 400, asked ? feed : new byte[0]);
        });
        server.createContext(MARKET_APP_PATH, exchange -> answer(exchange, 200, feed));
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), args[1]);
        System.out.println("Feed stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }
}
