package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the vendor's list of phones that work with its devices over USB OTG
 * (AndroidDeviceOKList.php under /ip/app/ and /ip/brataLia/), which can't be had here. A small
 * HTTP server on 127.0.0.1 that keeps the phones reported as working, with how many users
 * reported each, and answers as the app reads it: ?GetDeviceCount=1 gives the number of listed
 * models as `var data = { "count":N}`; ?Manufacturer=..&ModelName=..&GetCount=1 gives that
 * model's user count as one line ("0" when it is not listed). host() is what the app's host
 * settings take.
 */
public class DeviceListServer {

    private final HttpServer server;
    private final Map<String, Integer> users = new ConcurrentHashMap<>();

    public DeviceListServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ip/", this::answer);
        server.start();
    }

    /** "127.0.0.1:port", the host part of the app's URLs. */
    public String host() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    /** A user reports that this phone works. */
    public void report(String manufacturer, String model) {
        users.merge(manufacturer + "\n" + model, 1, Integer::sum);
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        String body;
        if ("1".equals(query.get("GetDeviceCount"))) {
            body = "var data = { \"count\":" + users.size() + "}";
        } else if ("1".equals(query.get("GetCount"))) {
            body = String.valueOf(users.getOrDefault(query.get("Manufacturer") + "\n" + query.get("ModelName"), 0));
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] bytes = body.getBytes("UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
