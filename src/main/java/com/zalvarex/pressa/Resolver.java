/*
 * Turns a shared link into a downloadable video. platform() classifies the link by substring, and
 * resolve() routes it to one or more backends. Each backend turns a JSON reply into a Video
 * holding title, direct URL, byte size and platform. TikTok tries three paths in turn, with
 * parseTikwm shared by the direct and proxied tikwm calls; Instagram and Facebook go only to the
 * Worker. Every failure reaches the caller as an IOException whose message is shown to the user,
 * and safe() supplies a fixed text when an exception carries none.
 */
package com.zalvarex.pressa;

import java.io.IOException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns a social link into a direct video file.
 *
 *  - TikTok    : tikwm, with the Worker and a reader proxy as fallbacks
 *  - Instagram : the Worker
 *  - Facebook  : the Worker
 *  - YouTube   : not supported
 */
public class Resolver {

    static final String TIKWM  = "https://www.tikwm.com/api/";
    // The extraction Worker that serves Instagram + Facebook.
    static final String WORKER = "https://resolver.example";

    /**
     * Fields start empty or zero, and size stays 0 when a backend reports no size.
     */
    public static class Video {
        public String title = "";
        public String url = "";
        public long size = 0;
        public String platform = "";
    }

    /**
     * Matching is a lowercase substring test over the whole string, checked in this order. A link
     * containing both "tiktok.com" and "instagram.com" is therefore classed as tiktok. Null or
     * unmatched input gives the empty string, which resolve() rejects as unsupported.
     */
    public static String platform(String l) {
        if (l == null) return "";
        l = l.toLowerCase();
        if (l.contains("tiktok.com")) return "tiktok";
        if (l.contains("instagram.com")) return "instagram";
        if (l.contains("facebook.com") || l.contains("fb.watch") || l.contains("fb.me")) return "facebook";
        // YouTube is recognised only to be rejected.
        if (l.contains("youtube.com") || l.contains("youtu.be")) return "youtube";
        return "";
    }

    /** hd=true asks for the best quality. */
    public static Video resolve(String link, boolean hd) throws IOException {
        String p = platform(link);
        if ("youtube".equals(p))
            throw new IOException("يوتيوب مش مدعوم. تيك توك وإنستجرام وفيسبوك.");
        // TikTok: tikwm directly first, then the Worker, then tikwm through a
        // reader proxy. The last failure's message is reported.
        if ("tiktok".equals(p)) {
            // Each nested catch drops the earlier error, so a TikTok failure reports only the
            // reader attempt's message, after up to three network calls.
            try { return tikwm(link, hd); } catch (final Exception firstErr) {
                try { return viaWorker(link, hd); }
                catch (final Exception e2) {
                    try { return tikwmViaReader(link, hd); }
                    catch (final Exception e3) { throw new IOException(safe(e3)); }
                }
            }
        }
        // Instagram + Facebook: Worker.
        if ("instagram".equals(p) || "facebook".equals(p)) {
            // Any exception, including a JSON parse error, is rewrapped as IOException, so callers
            // handle one type.
            try { return viaWorker(link, hd); } catch (final Exception e) { throw new IOException(safe(e)); }
        }
        throw new IOException("اللينك ده مش مدعوم");
    }

    private static String safe(final Exception e) {
        final String m = e.getMessage();
        return (m == null || m.isEmpty()) ? "مش قادر أجيب الفيديو" : m;
    }

    // ---------------- tikwm (direct) ----------------
    static Video tikwm(String link, boolean hd) throws Exception {
        // hd=1 is sent on every request; the hd argument only decides, in parseTikwm, which of the
        // returned URLs is used.
        String api = TIKWM + "?url=" + URLEncoder.encode(link, "UTF-8") + "&hd=1";
        return parseTikwm(Http.get(api, "https://www.tikwm.com/", 15000), hd);
    }

    /**
     * tikwm through the r.jina.ai reader: the reply wraps the JSON in other
     * text, so parsing starts at the first '{'.
     */
    static Video tikwmViaReader(String link, boolean hd) throws Exception {
        String api = TIKWM + "?url=" + URLEncoder.encode(link, "UTF-8") + "&hd=1";
        String raw = Http.get("https://r.jina.ai/" + api, null, 25000);

        int i = raw.indexOf('{');
        // Without a '{' the reply holds no JSON at all, so a user-facing error is raised instead
        // of a parse exception.
        if (i < 0) throw new IOException("مفيش رد من الخدمة");
        return parseTikwm(raw.substring(i), hd);
    }

    /** Shared tikwm-JSON -> Video (used by both the direct and the reader path). */
    static Video parseTikwm(String raw, boolean hd) throws Exception {
        JSONObject j = new JSONObject(raw);
        // tikwm signals success with code 0. A missing code reads as -1 and counts as failure, and
        // its msg, when present, becomes the error text.
        if (j.optInt("code", -1) != 0) {
            String m = j.optString("msg", "");
            throw new IOException(m.isEmpty() ? "الخدمة مش راضية" : m);
        }
        JSONObject d = j.getJSONObject("data");
        String hdUrl = d.optString("hdplay", "");
        String sdUrl = d.optString("play", "");
        String wm    = d.optString("wmplay", "");

        Video v = new Video();
        v.platform = "tiktok";
        v.title = d.optString("title", "");
        // With hd=true, an empty hdplay and a set play, the play URL is used with "size". With
        // hd=false and only hdplay set, the last branch uses hdplay. The watermarked wmplay is
        // used only when both other URLs are empty.
        if (hd && !hdUrl.isEmpty()) {
            v.url = hdUrl; v.size = d.optLong("hd_size", 0);
        } else if (!sdUrl.isEmpty()) {
            v.url = sdUrl; v.size = d.optLong("size", 0);
        } else {
            v.url = hdUrl.isEmpty() ? wm : hdUrl;
            v.size = d.optLong("size", 0);
        }
        if (v.url.isEmpty()) throw new IOException("مفيش لينك فيديو");

        // Relative links are on the tikwm host.
        if (v.url.startsWith("/")) v.url = "https://www.tikwm.com" + v.url;
        return v;
    }

    // ---------------- Worker ----------------
    static Video viaWorker(String link, boolean hd) throws Exception {
        String api = WORKER + "/api/resolve?url=" + URLEncoder.encode(link, "UTF-8");
        String raw = Http.get(api, null, 20000);
        JSONObject j = new JSONObject(raw);
        // A missing "ok" flag counts as failure, the same as false.
        if (!j.optBoolean("ok", false)) {
            String m = j.optString("message", "");
            throw new IOException(m.isEmpty() ? "الخدمة مش راضية" : m);
        }
        JSONArray vars = j.optJSONArray("variants");
        if (vars == null || vars.length() == 0) throw new IOException("مفيش صيغة فيديو");

        // Prefer the hd (or, without hd, the sd) variant, else the first video variant.
        JSONObject pick = null;
        // Example: for variants [an audio entry, key "sd", key "hd"] with hd=true, the audio entry
        // is skipped and "sd" becomes the provisional pick as the first video. "hd" then replaces
        // it and ends the loop; with hd=false the loop stops at "sd". An entry with no type counts
        // as video.
        for (int i = 0; i < vars.length(); i++) {
            JSONObject v = vars.optJSONObject(i);
            if (v == null) continue;
            if (!"video".equals(v.optString("type", "video"))) continue;
            String k = v.optString("key", "").toLowerCase();
            if (pick == null) pick = v;
            if (hd && k.contains("hd")) { pick = v; break; }
            if (!hd && k.contains("sd")) { pick = v; break; }
        }
        if (pick == null) throw new IOException("مفيش صيغة فيديو");

        Video out = new Video();
        // Platform comes from the Worker's reply, not from platform(), so it may be empty.
        out.platform = j.optString("platform", "");
        out.title = j.optString("title", "");
        out.url = pick.optString("url", "");
        out.size = pick.optLong("size", 0);
        if (out.url.isEmpty()) throw new IOException("مفيش لينك فيديو");
        return out;
    }
}
