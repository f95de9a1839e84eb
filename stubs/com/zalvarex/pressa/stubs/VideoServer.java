/*
 * STAND-IN for the outside services that the app calls and these machines cannot reach: tikwm
 * (Resolver.TIKWM), the extraction Worker (Resolver.WORKER), the reader proxy in front of tikwm,
 * the video library site (Library.BASE, Library.DATA) and the hosts that serve the video files.
 * One HTTP server on 127.0.0.1 answers every request from the request itself and a small catalogue
 * of clips that it keeps; start() sets the app's setting pressa.server to it, so Http.open sends
 * each request here in place of its URL's scheme and host.
 *
 *   /api/?url=L&hd=1              tikwm: code 0 and data for a TikTok clip, else a non-zero code
 *   /api/resolve?url=L            Worker: ok and variants for an Instagram or Facebook clip
 *   /https://www.tikwm.com/...    reader: a few lines of text, then what tikwm answers
 *   /data/videos.json             library: sections of the catalogue's library clips
 *   /files/ID/RENDITION.EXT       a clip's bytes, made from its id, at its size
 *
 * refuse(name) makes one backend ("tikwm", "worker", "reader", "library", "files") answer 403;
 * the reader still reaches tikwm, as the real one does from its own address. hold() pauses each
 * file after its first 64 KB until release(), so a run can act while a download is under way.
 */
package com.zalvarex.pressa.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class VideoServer {

    /** One clip of the catalogue; platform "library" clips have no link. */
    private static class Clip {
        final String id, platform, link, title;
        final int size, hdSize;

        Clip(String id, String platform, String link, String title, int size, int hdSize) {
            this.id = id; this.platform = platform; this.link = link; this.title = title;
            this.size = size; this.hdSize = hdSize;
        }
    }

    private final List<Clip> catalogue = new CopyOnWriteArrayList<>(List.of(
        new Clip("tt-7301", "tiktok", "https://www.tiktok.com/@nour/video/7301", "رقصة العيد", 150_000, 260_000),
        new Clip("ig-cx9", "instagram", "https://www.instagram.com/reel/Cx9/", "ريلز البحر", 120_000, 210_000),
        new Clip("fb-4410", "facebook", "https://www.facebook.com/watch/?v=4410", "ماتش امبارح", 90_000, 180_000),
        new Clip("ifrs-l20", "library", null, "المحاضرة ٢٠", 80_000, 140_000),
        new Clip("ifrs-l21", "library", null, "المحاضرة ٢١", 80_000, 140_000),
        new Clip("ifrs-l22", "library", null, "المحاضرة ٢٢ — الجديدة", 100_000, 170_000),
        new Clip("work-10", "library", null, "ورشة ١٠", 70_000, 120_000)));

    /** Every request's path and query, in the order they came. */
    public final List<String> log = new CopyOnWriteArrayList<>();

    private final Set<String> refused = ConcurrentHashMap.newKeySet();
    private volatile CountDownLatch gate;
    private final HttpServer http;
    private final ExecutorService threads = Executors.newCachedThreadPool();

    private VideoServer(HttpServer http) { this.http = http; }

    /** Starts on a free loopback port and points the app's setting pressa.server at it. */
    public static VideoServer start() throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        VideoServer s = new VideoServer(http);
        http.createContext("/", s::handle);
        http.setExecutor(s.threads);
        http.start();
        System.setProperty("pressa.server", "http://127.0.0.1:" + http.getAddress().getPort());
        return s;
    }

    public void stop() {
        release();
        System.clearProperty("pressa.server");
        http.stop(0);
        threads.shutdownNow();
    }

    public void refuse(String backend) { refused.add(backend); }

    public void hold() { gate = new CountDownLatch(1); }

    public void release() {
        CountDownLatch g = gate;
        gate = null;
        if (g != null) g.countDown();
    }

    /** The bytes of a clip's rendition: its id and the rendition over and over, at the clip's size. */
    private static byte[] content(Clip c, String rendition) {
        byte[] unit = (c.id + "/" + rendition + "\n").getBytes(StandardCharsets.UTF_8);
        byte[] out = new byte["hd".equals(rendition) ? c.hdSize : c.size];
        for (int i = 0; i < out.length; i++) out[i] = unit[i % unit.length];
        return out;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath();
        String query = ex.getRequestURI().getRawQuery();
        log.add(path + (query == null ? "" : "?" + query));
        try {
            if (path.startsWith("/http")) {
                reader(ex, path.substring(1), query);
            } else if (path.equals("/api/resolve")) {
                if (!refused(ex, "worker")) send(ex, 200, worker(param(query, "url")).toString());
            } else if (path.equals("/api/")) {
                if (!refused(ex, "tikwm")) send(ex, 200, tikwm(param(query, "url")).toString());
            } else if (path.equals("/data/videos.json")) {
                if (!refused(ex, "library")) send(ex, 200, library().toString());
            } else if (path.startsWith("/files/")) {
                if (!refused(ex, "files")) file(ex, path.split("/"));
            } else {
                send(ex, 404, "not found");
            }
        } catch (Exception e) {
            try { send(ex, 500, String.valueOf(e)); } catch (IOException ignored) { }
        } finally {
            ex.close();
        }
    }

    private boolean refused(HttpExchange ex, String backend) throws IOException {
        if (!refused.contains(backend)) return false;
        send(ex, 403, "Forbidden");
        return true;
    }

    private Clip find(String link, String... platforms) {
        for (Clip c : catalogue) {
            if (c.link != null && c.link.equals(link) && List.of(platforms).contains(c.platform)) return c;
        }
        return null;
    }

    private JSONObject tikwm(String link) throws Exception {
        Clip c = find(link, "tiktok");
        if (c == null) return new JSONObject().put("code", -1).put("msg", "Url parsing is failed! Please check url.");
        JSONObject d = new JSONObject()
            .put("id", c.id)
            .put("title", c.title)
            .put("play", "/files/" + c.id + "/sd.mp4")
            .put("wmplay", "/files/" + c.id + "/wm.mp4")
            .put("hdplay", "https://www.tikwm.com/files/" + c.id + "/hd.mp4")
            .put("size", c.size)
            .put("wm_size", c.size)
            .put("hd_size", c.hdSize);
        return new JSONObject().put("code", 0).put("msg", "success").put("data", d);
    }

    private JSONObject worker(String link) throws Exception {
        Clip c = find(link, "instagram", "facebook");
        if (c == null) return new JSONObject().put("ok", false).put("message", "No video found at this link");
        String base = "https://cdn.resolver.example/files/" + c.id + "/";
        JSONArray vars = new JSONArray()
            .put(new JSONObject().put("type", "audio").put("key", "audio").put("url", base + "audio.m4a").put("size", c.size))
            .put(new JSONObject().put("type", "video").put("key", "sd").put("url", base + "sd.mp4").put("size", c.size))
            .put(new JSONObject().put("type", "video").put("key", "hd").put("url", base + "hd.mp4").put("size", c.hdSize));
        return new JSONObject().put("ok", true).put("platform", c.platform).put("title", c.title).put("variants", vars);
    }

    /** A reader page: a few lines about the page, then its text; only tikwm's API is known to it. */
    private void reader(HttpExchange ex, String target, String query) throws Exception {
        if (refused(ex, "reader")) return;
        String body = target.startsWith("https://www.tikwm.com/api/")
            ? tikwm(param(query, "url")).toString() : "";
        send(ex, 200, "Title:\n\nURL Source: " + target + (query == null ? "" : "?" + query)
            + "\n\nMarkdown Content:\n" + body);
    }

    /** One section per kind of id (the part before the first '-'), in catalogue order. */
    private JSONObject library() throws Exception {
        JSONArray sections = new JSONArray();
        JSONObject sec = null;
        String kind = null;
        for (Clip c : catalogue) {
            if (!"library".equals(c.platform)) continue;
            String k = c.id.split("-")[0];
            if (!k.equals(kind)) {
                kind = k;
                sec = new JSONObject().put("title", k).put("items", new JSONArray());
                sections.put(sec);
            }
            sec.getJSONArray("items").put(new JSONObject()
                .put("id", c.id)
                .put("title", c.title)
                .put("src", "files/" + c.id + "/hd.mp4")
                .put("src480", "files/" + c.id + "/480.mp4")
                .put("src360", "https://cdn.video-library.example/files/" + c.id + "/360.mp4"));
        }
        return new JSONObject().put("sections", sections);
    }

    /** parts: "", "files", id, "rendition.ext". */
    private void file(HttpExchange ex, String[] parts) throws Exception {
        Clip clip = null;
        for (Clip c : catalogue) if (parts.length == 4 && c.id.equals(parts[2])) clip = c;
        if (clip == null) { send(ex, 404, "no such file"); return; }
        byte[] bytes = content(clip, parts[3].replaceAll("\\..*", ""));
        ex.getResponseHeaders().set("Content-Type", parts[3].endsWith(".m4a") ? "audio/mp4" : "video/mp4");
        ex.sendResponseHeaders(200, bytes.length);
        OutputStream out = ex.getResponseBody();
        int first = Math.min(bytes.length, 65536);
        out.write(bytes, 0, first);
        out.flush();
        CountDownLatch g = gate;
        if (g != null) g.await(20, TimeUnit.SECONDS);
        out.write(bytes, first, bytes.length - first);
        out.close();
    }

    private static String param(String query, String name) {
        if (query == null) return null;
        for (String kv : query.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0 && kv.substring(0, eq).equals(name)) {
                return URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", body.startsWith("{") ? "application/json" : "text/plain; charset=utf-8");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(b); }
    }
}
