/*
 * Checks Library.latest against a loopback HttpServer whose one context, /data/videos.json, serves
 * whatever body the test last passed to index(). The first index() call creates the server and
 * points the pressa.server property at it. Later calls swap the context, and stop() undoes both
 * after each test. newest() and the item builders turn item JSON into a full index and read back
 * the chosen title; the other tests read the chosen URL per quality and the IOException message
 * for each broken index.
 */
package com.zalvarex.pressa;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** Which library video is the newest, in which rendition, and what each failure says. */
public class LibraryTest {
    HttpServer http;

    /** Serves the library's index as given, or 403 for null. */
    void index(String body) throws Exception {
        if (http == null) {
            http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            http.start();
            System.setProperty("pressa.server", "http://127.0.0.1:" + http.getAddress().getPort());
        } else {
            // HttpServer refuses a second context on the same path, so the old one is removed
            // first.
            http.removeContext("/data/videos.json");
        }
        http.createContext("/data/videos.json", ex -> {
            byte[] b = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer to send no body, which is how the null body's 403
            // goes out.
            ex.sendResponseHeaders(body == null ? 403 : 200, b.length == 0 ? -1 : b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
    }

    @After public void stop() {
        System.clearProperty("pressa.server");
        if (http != null) http.stop(0);
    }

    static String items(String... items) {
        // The second section's null items list means every index built here also holds a section
        // with nothing to read.
        return "{\"sections\":[{\"items\":[" + String.join(",", items) + "]},{\"items\":null}]}";
    }

    static String item(String id) {
        return "{\"id\":\"" + id + "\",\"title\":\"" + id + "\",\"src\":\"v/" + id + ".mp4\"}";
    }

    String newest(String... items) throws Exception {
        index(items(items));
        return Library.latest(true).title;
    }

    @Test public void theLastUnknownIdWinsThenTheLastLectureThenTheLastItem() throws Exception {
        // b-new wins over the later lecture and over c-new, which has no src; ifrs-l21 wins over
        // the later az-full; az-full wins when only a work item precedes it.
        assertEquals("b-new", newest(item("a-new"), item("ifrs-l21"), item("b-new"), "{\"id\":\"c-new\"}"));
        assertEquals("ifrs-l21", newest(item("ifrs-l20"), item("work-03"), item("ifrs-l21"), item("az-full")));
        assertEquals("az-full", newest(item("work-01"), item("az-full")));
    }

    @Test public void hdTakesSrcAndOtherwiseTheSmallestGiven() throws Exception {
        index(items("{\"id\":\"n\",\"src\":\"v/n.mp4\",\"src480\":\"v/n-480.mp4\",\"src360\":\"https://cdn.example/n-360.mp4\"}"));
        assertEquals(Library.BASE + "v/n.mp4", Library.latest(true).url);
        assertEquals(Library.BASE + "v/n-480.mp4", Library.latest(false).url);
        index(items("{\"id\":\"n\",\"src\":\"v/n.mp4\",\"src360\":\"https://cdn.example/n-360.mp4\"}"));
        assertEquals("https://cdn.example/n-360.mp4", Library.latest(false).url);
        index(items("{\"id\":\"n\",\"src\":\"https://cdn.example/n.mp4\"}"));
        assertEquals("https://cdn.example/n.mp4", Library.latest(false).url);
    }

    @Test public void eachFailureHasItsMessage() throws Exception {
        String[][] cases = {
            {null, "مش قادر أوصل لمكتبة المحاسبة"},
            {"{\"videos\":[]}", "ملف المكتبة غريب"},
            {"<html>", "ملف المكتبة مش مقروء"},
            {items("{\"id\":\"x\",\"src480\":\"v/x.mp4\"}"), "المكتبة فاضية"},
        };
        // Http.get itself refuses a whitespace-only body, before Library parses anything.
        index(" \n");
        try {
            Http.get(Library.DATA, null, 5000);
            throw new AssertionError("a blank body passed");
        } catch (java.io.IOException e) {
            assertEquals("رد فاضي", e.getMessage());
        }
        for (String[] c : cases) {
            index(c[0]);
            try {
                Library.latest(true);
                // AssertionError is not an IOException, so a case that does not fail escapes the
                // catch, named by its expected message.
                throw new AssertionError(c[1]);
            } catch (java.io.IOException e) {
                assertEquals(c[1], e.getMessage());
            }
        }
    }
}
