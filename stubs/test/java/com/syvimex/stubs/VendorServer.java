package com.syvimex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.syvimex.OHA.WebCtrl.AdminConfigLoader;
import com.syvimex.OHA.WebCtrl.NetworkManager;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.Executors;

/**
 * Stand-in for the vendor's web server (its page API, the API's mirrors and the admin configs),
 * which can't be had here. A small HTTP server on a loopback address of this machine, port 80 as
 * in the app's URLs, that serves the files under stubs/test/vendor-server (GET and HEAD; a folder
 * serves its default.html, a missing file is a 404). pointAppHere() sets the app's server
 * settings to it. Started by the tests and by the start (StartApp).
 */
public class VendorServer {
    private static VendorServer running;
    private static final Random random = new Random();

    /** The server's address, e.g. "127.41.7.9": the host part of the app's URLs. */
    public final String host;
    private final File root;

    private VendorServer(String host, File root) {
        this.host = host;
        this.root = root;
    }

    /** The one server of this JVM, started on first use. */
    public static synchronized VendorServer get() throws IOException {
        if (running == null) {
            File root = new File(System.getProperty("basedir", "."), "stubs/test/vendor-server");
            for (int tries = 0; running == null; tries++) {
                String host = freeLoopbackAddress();
                try {
                    HttpServer server = HttpServer.create(new InetSocketAddress(host, 80), 0);
                    VendorServer vendor = new VendorServer(host, root);
                    server.createContext("/", vendor::serve);
                    server.setExecutor(Executors.newCachedThreadPool(r -> {
                        Thread t = new Thread(r, "vendor-server");
                        t.setDaemon(true);
                        return t;
                    }));
                    server.start();
                    running = vendor;
                } catch (BindException e) {
                    if (tries > 5) throw e;
                }
            }
        }
        return running;
    }

    /** A loopback address (127.0.0.0/8) picked at random, on which nothing of this JVM listens. */
    public static String freeLoopbackAddress() {
        return "127." + (1 + random.nextInt(250)) + "." + random.nextInt(256) + "." + (1 + random.nextInt(250));
    }

    /** The app's server settings: the page API and its mirror on this server, no OSS host. */
    public void pointAppHere() {
        NetworkManager.hostNames = new String[] {host, freeLoopbackAddress(), host};
        NetworkManager.syncPaths = new String[] {host, NetworkManager.hostNames[1], host};
        AdminConfigLoader.adminUrl = "http://" + host + "/appui/appadmin/";
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        File file = new File(root, path);
        if (file.isDirectory()) file = new File(file, "default.html");
        boolean inside = file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator);
        if (!inside || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        String type = URLConnection.guessContentTypeFromName(file.getName());
        if (path.endsWith(".js")) type = "application/javascript";
        exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(200, -1);
        } else {
            byte[] body = Files.readAllBytes(file.toPath());
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }
}
