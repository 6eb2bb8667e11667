package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the short-link service (app.urlshort.UrlShortener's server), which can't be had
 * here. It listens on loopback: POST / with a long URL as the body stores it and answers its code;
 * GET /<code> answers 301 with the long URL as Location, or 404 for an unknown code.
 */
public class ShortLinkServer {
    private final HttpServer server;
    private final List<String> urls = new ArrayList<>();

    public ShortLinkServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange ex) throws java.io.IOException {
        if (ex.getRequestMethod().equals("POST")) {
            InputStream in = ex.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[256];
            for (int n; (n = in.read(buf)) != -1; )
                body.write(buf, 0, n);
            urls.add(body.toString("UTF-8"));
            byte[] code = Integer.toString(urls.size(), 36).getBytes("UTF-8");
            ex.sendResponseHeaders(200, code.length);
            OutputStream out = ex.getResponseBody();
            out.write(code);
            out.close();
            return;
        }
        int index;
        try {
            index = Integer.parseInt(ex.getRequestURI().getPath().substring(1), 36) - 1;
        } catch (NumberFormatException e) {
            index = -1;
        }
        if (index >= 0 && index < urls.size()) {
            ex.getResponseHeaders().add("Location", urls.get(index));
            ex.sendResponseHeaders(301, -1);
        } else {
            ex.sendResponseHeaders(404, -1);
        }
        ex.close();
    }
}
