/*
 * Fetches the library's JSON index, flattens every section's items into a list, and picks the
 * newest video by comparing ids against a fixed baseline. It then chooses a rendition by the HD
 * setting and returns it as a Resolver.Video with an absolute URL. Each failure becomes an
 * IOException with a user-facing message, which Downloader shows as it is.
 */
package com.zalvarex.pressa;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Finds the newest video in the video library site, so the shortcut can
 * download it without the browser. A video whose id is not in the baseline
 * set below counts as new.
 */
public class Library {

    /**
     * BASE serves both as the Referer and as the prefix for relative src values.
     */
    static final String BASE = "https://video-library.example/";
    static final String DATA = BASE + "data/videos.json";

    // The library's known videos. The "newest" video is any library video
    // NOT in this set.
    private static final String BASELINE =
        "ifrs-l01,ifrs-l02,ifrs-l03,ifrs-l04,ifrs-l05,ifrs-l06,ifrs-l07,ifrs-l08,ifrs-l09,ifrs-l10," +
        "ifrs-l11,ifrs-l12,ifrs-l13,ifrs-l14,ifrs-l15,ifrs-l16,ifrs-l17,ifrs-l18,ifrs-l19,ifrs-l20," +
        "ifrs-l21,work-01,work-02,work-03,work-04,work-05,work-06,work-07,work-08,work-09,work-10," +
        "az-full,interview-01";

    /**
     * One parsed library entry. Missing fields are stored as empty strings, never null, because
     * optString defaults to "".
     */
    static class Item {
        String id;
        String title;
        String src;     // default rendition
        String src480;
        String src360;
    }

    public static Resolver.Video latest(boolean hd) throws IOException {
        String json;
        try {
            // Any failure, whether network, error status or empty body, becomes one fixed message,
            // and the original cause is dropped.
            json = Http.get(DATA, BASE, 20000);
        } catch (Exception e) {
            throw new IOException("مش قادر أوصل لمكتبة المحاسبة");
        }

        ArrayList<Item> items = new ArrayList<Item>();
        try {
            // The expected shape is an object with a "sections" array, each section holding an
            // "items" array of objects.
            JSONObject root = new JSONObject(json);
            JSONArray sections = root.optJSONArray("sections");
            if (sections == null) throw new IOException("ملف المكتبة غريب");
            for (int i = 0; i < sections.length(); i++) {
                JSONObject sec = sections.optJSONObject(i);
                if (sec == null) continue;
                JSONArray arr = sec.optJSONArray("items");
                if (arr == null) continue;
                for (int j = 0; j < arr.length(); j++) {
                    JSONObject o = arr.optJSONObject(j);
                    if (o == null) continue;
                    Item it = new Item();
                    it.id = o.optString("id", "");
                    it.title = o.optString("title", "");
                    it.src = o.optString("src", "");
                    it.src480 = o.optString("src480", "");
                    it.src360 = o.optString("src360", "");
                    // Items without a default src are dropped, even if a smaller rendition is
                    // present.
                    if (!it.src.isEmpty()) items.add(it);
                }
            }
        } catch (IOException ie) {
            // Rethrown as it is, so the missing-sections message isn't replaced by the generic
            // parse message below.
            throw ie;
        } catch (Exception e) {
            throw new IOException("ملف المكتبة مش مقروء");
        }

        if (items.isEmpty()) throw new IOException("المكتبة فاضية");

        // The newest = the last-listed video whose id is not in the baseline.
        HashSet<String> known = new HashSet<String>(Arrays.asList(BASELINE.split(",")));
        // The baseline has 33 ids, and the set makes each lookup cheap.
        Item newest = null;
        // The last unknown id wins. Example: ids [a-new, ifrs-l21, b-new] give b-new.
        for (Item it : items) {
            if (!known.contains(it.id)) newest = it;
        }
        // Nothing new beyond the baseline -> the last-listed ifrs-l lecture.
        if (newest == null) {
            for (Item it : items) {
                // Example: with every id known, [ifrs-l20, work-03, ifrs-l21, az-full] give
                // ifrs-l21.
                if (it.id.startsWith("ifrs-l")) newest = it;
            }
        }
        // Still nothing -> the last item in the list.
        if (newest == null) newest = items.get(items.size() - 1);

        // Prefer the smaller rendition unless HD is on.
        String src;
        // Without HD the order is src480, then src360, then the default src.
        if (!hd) {
            if (!newest.src480.isEmpty()) src = newest.src480;
            else if (!newest.src360.isEmpty()) src = newest.src360;
            else src = newest.src;
        } else {
            src = newest.src;
        }
        if (src == null || src.isEmpty()) throw new IOException("الفيديو ده مش متاح");
        // A src starting with "http" is used as it is, and anything else is appended to BASE.
        String url = src.startsWith("http") ? src : (BASE + src);

        // size is not set here, so Downloader relies on the Content-Length header for a
        // percentage.
        Resolver.Video v = new Resolver.Video();
        v.platform = "library";
        v.title = newest.title;
        v.url = url;
        return v;
    }
}
