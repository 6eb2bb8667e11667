package com.syvimex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.syvimex.OHA.WebCtrl.AdminConfigLoader;
import com.syvimex.OHA.WebCtrl.NetworkManager;
import com.syvimex.oha_api.osc.othe.ohaAzureCtrl;

import app.datalog.IpLocator;
import app.urlshort.UrlShortener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

/**
 * Stand-in for the vendor's web server (its page API, the API's mirrors and the admin configs),
 * which can't be had here. A small HTTP server on a loopback address of this machine, port 80 as
 * in the app's URLs, that serves the files under stubs/test/vendor-server (GET and HEAD; a folder
 * serves its default.html, a missing file is a 404). pointAppHere() sets the app's server
 * settings to it. Started by the tests and by the start (StartApp).
 * It also plays the storage service that the logs are uploaded to (a PUT stores its body as a file
 * under uploads, path for path) and the IP location services (the page that tells the caller's
 * address, and the two JSON lookups, answered from the addresses that place() has entered; an
 * address it doesn't know is a 404), and the short-link service under /OHA/s (a POST of a long URL
 * answers its code; GET /OHA/s/<code> answers 301 with the long URL as Location, or a 404).
 */
public class VendorServer {
    private static VendorServer running;
    private static final Random random = new Random();

    /** The server's address, e.g. "127.41.7.9": the host part of the app's URLs. */
    public final String host;
    private final File root;
    /** Where the uploads are stored: <uploads>/<account>/<container>/<blob name>. */
    public final File uploads;
    /** The location services' table: address to {country, city, latitude, longitude}. */
    private final Map<String, String[]> places = new ConcurrentHashMap<>();
    /** The short-link service's URLs; a URL's code is its place in the list plus one, in base 36. */
    private final List<String> shortLinks = new ArrayList<>();
    private HttpServer server;

    private VendorServer(String host, File root) throws IOException {
        this.host = host;
        this.root = root;
        this.uploads = Files.createTempDirectory("vendor-uploads").toFile();
    }

    /** Enters where an address is, for the location services. */
    public void place(String address, String country, String city, String latitude, String longitude) {
        places.put(address, new String[] {country, city, latitude, longitude});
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
                    vendor.server = server;
                    running = vendor;
                } catch (BindException e) {
                    if (tries > 5) throw e;
                }
            }
        }
        return running;
    }

    /** Stops the server (the vendor's server offline); the next get() starts another. */
    public static synchronized void stop() {
        running.server.stop(0);
        running = null;
    }

    /** A loopback address (127.0.0.0/8) picked at random, on which nothing of this JVM listens. */
    public static String freeLoopbackAddress() {
        return "127." + (1 + random.nextInt(250)) + "." + random.nextInt(256) + "." + (1 + random.nextInt(250));
    }

    /**
     * The app's server settings: the page API and its mirror on this server, no OSS host; the IP
     * location services and the storage account on this server too, knowing no address and with
     * no uploads stored yet.
     */
    public void pointAppHere() {
        NetworkManager.hostNames = new String[] {host, freeLoopbackAddress(), host};
        NetworkManager.syncPaths = new String[] {host, NetworkManager.hostNames[1], host};
        AdminConfigLoader.adminUrl = "http://" + host + "/appui/appadmin/";
        IpLocator.lookupUrl = "http://" + host + "/ip/viewip778.aspx";
        IpLocator.geoPluginUrl = "http://" + host + "/json.gp";
        IpLocator.ipApiUrl = "http://" + host + "/json/";
        ohaAzureCtrl.blobEndpoint = "http://" + host + "/" + ohaAzureCtrl.accountName;
        UrlShortener.serviceUrl = "http://" + host + "/OHA/s";
        places.clear();
        synchronized (shortLinks) {
            shortLinks.clear();
        }
        try (Stream<Path> stored = Files.walk(uploads.toPath())) {
            stored.sorted(Comparator.reverseOrder()).filter(p -> !p.equals(uploads.toPath())).forEach(p -> p.toFile().delete());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The first file uploaded into folder ("<container>/<path>"), waiting up to 20 s for one; null if none comes. */
    public File awaitUpload(String folder) throws InterruptedException {
        File dir = new File(uploads, ohaAzureCtrl.accountName + "/" + folder);
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            File[] files = dir.listFiles(File::isFile);
            if (files != null && files.length > 0) return files[0];
        }
        return null;
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if ("PUT".equals(exchange.getRequestMethod())) {
            store(exchange, new File(uploads, path));
            return;
        }
        if (path.equals("/OHA/s") || path.startsWith("/OHA/s/")) {
            shortLink(exchange, path);
            return;
        }
        String caller = exchange.getRemoteAddress().getAddress().getHostAddress();
        if (path.equals("/ip/viewip778.aspx")) {
            answer(exchange, "text/html", "<html><body>IP: <span id=\"IPMessage\">" + caller + "</span></body></html>");
            return;
        }
        String address = path.startsWith("/json/") ? path.substring(6) : caller;
        String[] at = places.get(address);
        if ((path.equals("/json.gp") || path.startsWith("/json/")) && at == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        if (path.equals("/json.gp")) {
            answer(exchange, "application/json", String.format("{\"geoplugin_city\":\"%s\","
                    + "\"geoplugin_countryName\":\"%s\",\"geoplugin_latitude\":\"%s\",\"geoplugin_longitude\":\"%s\","
                    + "\"geoplugin_request\":\"%s\"}", at[1], at[0], at[2], at[3], caller));
            return;
        }
        if (path.startsWith("/json/")) {
            answer(exchange, "application/json", String.format("{\"status\":\"success\",\"country\":\"%s\",\"city\":\"%s\",\"lat\":%s,\"lon\":%s,"
                    + "\"query\":\"%s\"}", at[0], at[1], at[2], at[3], address));
            return;
        }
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

    private void answer(HttpExchange exchange, String type, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        exchange.close();
    }

    private void shortLink(HttpExchange exchange, String path) throws IOException {
        synchronized (shortLinks) {
            if ("POST".equals(exchange.getRequestMethod())) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try (InputStream in = exchange.getRequestBody()) {
                    byte[] buf = new byte[256];
                    for (int n; (n = in.read(buf)) != -1; )
                        body.write(buf, 0, n);
                }
                shortLinks.add(new String(body.toByteArray(), StandardCharsets.UTF_8));
                answer(exchange, "text/plain", Integer.toString(shortLinks.size(), 36));
                return;
            }
            int index;
            try {
                index = Integer.parseInt(path.substring("/OHA/s/".length()), 36) - 1;
            } catch (RuntimeException e) {
                index = -1;
            }
            if (index >= 0 && index < shortLinks.size()) {
                exchange.getResponseHeaders().set("Location", shortLinks.get(index));
                exchange.sendResponseHeaders(301, -1);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        }
    }

    /** Stores a PUT's body and answers 201 Created with the blob's ETag and time. */
    private void store(HttpExchange exchange, File file) throws IOException {
        if (!file.getCanonicalPath().startsWith(uploads.getCanonicalPath() + File.separator)) {
            exchange.sendResponseHeaders(403, -1);
            exchange.close();
            return;
        }
        File part = File.createTempFile("put", null, uploads);
        try (InputStream in = exchange.getRequestBody()) {
            Files.copy(in, part.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        file.getParentFile().mkdirs();
        Files.move(part.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        exchange.getResponseHeaders().set("ETag", "\"" + Long.toHexString(file.lastModified()) + file.length() + "\"");
        exchange.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC)));
        exchange.sendResponseHeaders(201, -1);
        exchange.close();
    }
}
