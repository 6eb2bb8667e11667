package app.urlshort;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The short-link service's client. A device stores a page URL of fewer than 128 characters, so a
 * longer one is kept there as a short link "othe://<code>"; the service stores the long URL under
 * the code and answers the short link with a redirect to it. Other short links (goo.gl) are
 * expanded the same way, by the redirect they answer with.
 */
public class UrlShortener {
    public static final String scheme = "othe://";
    /** The service: POST a long URL to it for a code; GET serviceUrl/<code> redirects to the URL. */
    public static String serviceUrl = "http://www.vendor.example/OHA/s";

    public static String getShortenUrl(String longUrl) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(serviceUrl).openConnection();
        conn.setConnectTimeout(2000);
        conn.setReadTimeout(8000);
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
        OutputStream out = conn.getOutputStream();
        out.write(longUrl.getBytes("UTF-8"));
        out.close();
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
            throw new Exception("UrlShortener: " + serviceUrl + " answered " + conn.getResponseCode());
        InputStream in = conn.getInputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buf = new byte[256];
        for (int n; (n = in.read(buf)) != -1; )
            body.write(buf, 0, n);
        in.close();
        return scheme + body.toString("UTF-8").trim();
    }

    /**
     * Returns the text "null" when the link expands to nothing (no redirect), as callers expect.
     */
    public static String getLongUrl(String shortUrl) throws Exception {
        String url = shortUrl.startsWith(scheme) ? serviceUrl + "/" + shortUrl.substring(scheme.length()) : shortUrl;
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(2000);
        conn.setReadTimeout(8000);
        conn.setInstanceFollowRedirects(false);
        conn.getResponseCode();
        String location = conn.getHeaderField("Location");
        conn.disconnect();
        return location == null ? "null" : location;
    }
}
