/*
 * Central HTTP helpers. open sets up an HttpURLConnection with timeouts, redirects and
 * browser-style headers. get builds on it to return a text body and turns error statuses or empty
 * bodies into IOException. readAll drains a stream into a UTF-8 string up to a byte limit.
 * Downloader.fetch calls open directly so it can stream, while Library.latest calls get.
 */
package com.zalvarex.pressa;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// One small HTTP helper for the whole app, so every call sends the same
// browser-like User-Agent. Plain HttpURLConnection — no libraries.
public class Http {

    // Pretend to be a normal phone browser.
    public static final String UA =
        "Mozilla/5.0 (Linux; Android 15; V2427) AppleWebKit/537.36 " +
        "(KHTML, like Gecko) Chrome/131.0.0.0 Mobile Safari/537.36";

    // Open a connection to a URL with the browser-like headers applied.
    public static HttpURLConnection open(String url, String referer, int timeoutMs) throws IOException {
        // The setting pressa.server (a JVM system property such as http://127.0.0.1:8080), when
        // set, takes the place of the URL's scheme and host; path and query stay.
        String server = System.getProperty("pressa.server");
        if (server != null && !server.isEmpty()) url = server + new URL(url).getFile();
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // The same timeout applies to connecting and to each read, so a slow but steady transfer
        // is not cut off.
        c.setConnectTimeout(timeoutMs);
        c.setReadTimeout(timeoutMs);
        c.setInstanceFollowRedirects(true);
        c.setRequestProperty("User-Agent", UA);
        c.setRequestProperty("Accept", "*/*");
        c.setRequestProperty("Accept-Language", "en-US,en;q=0.9,ar;q=0.8");
        // With a null referer the header is simply left out.
        if (referer != null) c.setRequestProperty("Referer", referer);
        return c;
    }

    // GET a URL and return its body as text. Throws IOException on network
    // failure, a bad status code, or an empty body.
    //
    // Bounded to a few MB so a pathological response can never exhaust
    // memory on a low-RAM phone.
    public static String get(String url, String referer, int timeoutMs) throws IOException {
        HttpURLConnection c = open(url, referer, timeoutMs);
        try {
            int code = c.getResponseCode();
            // For 400 and above the error stream is read, because getInputStream throws for those
            // codes. That body is then thrown away by the IOException below.
            String body = readAll(code >= 400 ? c.getErrorStream() : c.getInputStream(), 3 * 1024 * 1024);
            if (code >= 400) {
                throw new IOException("HTTP " + code);
            }
            // A body of only whitespace counts as empty.
            if (body == null || body.trim().isEmpty()) {
                throw new IOException("رد فاضي");
            }
            return body;
        } finally {
            try { c.disconnect(); } catch (Throwable ignored) { }
        }
    }

    // Read a stream to a string, capped at maxBytes. Tolerates a null stream.
    public static String readAll(InputStream in, int maxBytes) throws IOException {
        // getErrorStream can return null, and that gives an empty string here.
        if (in == null) return "";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        int total = 0;
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
            total += n;
            // The cap is checked after each write, so the result can exceed maxBytes by up to
            // 16,383 bytes.
            if (total >= maxBytes) break; // safety cap
        }
        try { in.close(); } catch (Throwable ignored) { }
        // Always decoded as UTF-8 whatever the response charset is. A cut at the cap can split a
        // multi-byte character.
        return new String(out.toByteArray(), "UTF-8");
    }
}
