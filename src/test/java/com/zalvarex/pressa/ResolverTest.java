/*
 * Checks how Resolver turns a link into a Video, against a VideoServer that is started before each
 * test and stopped after it. The server's log of request paths shows which backends a resolve
 * asked and in what order. refuse() makes one backend answer 403 so that the next one is tried.
 * failure() expects resolve to throw and returns its message, and tikwm() wraps a data object in a
 * code-0 reply for parseTikwm.
 */
package com.zalvarex.pressa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalvarex.pressa.stubs.VideoServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.List;

/** How a link becomes a video file: platforms, tikwm's reply, the backends' order, the Worker's variants. */
public class ResolverTest {
    VideoServer server;

    @Before public void start() throws Exception { server = VideoServer.start(); }
    @After public void stop() { server.stop(); }

    static String failure(String link) {
        try {
            Resolver.resolve(link, true);
        } catch (Exception e) {
            return e.getMessage();
        }
        // Reached only when resolve returns, so a link that resolves fails the test.
        throw new AssertionError("resolved " + link);
    }

    static Resolver.Video tikwm(String data) throws Exception {
        return Resolver.parseTikwm("{\"code\":0,\"data\":" + data + "}", true);
    }

    @Test public void platformsAreKnownBySubstring() {
        // The upper-case host still matches, and tiktok wins even though instagram.com appears
        // later in the query.
        assertEquals("tiktok", Resolver.platform("https://VM.TIKTOK.COM/x?ref=instagram.com"));
        assertEquals("facebook", Resolver.platform("https://fb.watch/abc"));
        assertEquals("youtube", Resolver.platform("https://youtu.be/abc"));
        assertEquals("", Resolver.platform("https://vimeo.com/1"));
        assertEquals("", Resolver.platform(null));
    }

    @Test public void tikwmReplyPicksHdThenPlayThenWatermarked() throws Exception {
        assertEquals("https://h/hd.mp4 9", str(tikwm("{\"hdplay\":\"https://h/hd.mp4\",\"play\":\"https://h/sd.mp4\",\"size\":5,\"hd_size\":9}")));
        assertEquals("https://h/sd.mp4 5", str(tikwm("{\"hdplay\":\"\",\"play\":\"https://h/sd.mp4\",\"size\":5,\"hd_size\":9}")));
        // With hd false and only hdplay given, hdplay is still used, but with size rather than
        // hd_size.
        assertEquals("https://h/hd.mp4 5", str(Resolver.parseTikwm(
            "{\"code\":0,\"data\":{\"hdplay\":\"https://h/hd.mp4\",\"size\":5}}", false)));
        // A relative wmplay is put on tikwm's host, and a missing size reads as 0.
        assertEquals("https://www.tikwm.com/wm.mp4 0", str(tikwm("{\"wmplay\":\"/wm.mp4\"}")));
        try { tikwm("{}"); fail(); } catch (Exception e) { assertEquals("مفيش لينك فيديو", e.getMessage()); }
        try { Resolver.parseTikwm("{\"code\":-1,\"msg\":\"Url parsing is failed\"}", true); fail(); }
        catch (Exception e) { assertEquals("Url parsing is failed", e.getMessage()); }
        // A reply with no code counts as a refusal and gets a fixed message.
        try { Resolver.parseTikwm("{\"data\":{}}", true); fail(); }
        catch (Exception e) { assertEquals("الخدمة مش راضية", e.getMessage()); }
    }

    static String str(Resolver.Video v) {
        return v.url + " " + v.size;
    }

    @Test public void tiktokTriesTikwmThenTheWorkerThenTheReader() throws Exception {
        Resolver.Video v = Resolver.resolve(JobsTest.TIKTOK, true);
        assertEquals("رقصة العيد", v.title);
        assertTrue(v.url, v.url.endsWith("/files/tt-7301/hd.mp4"));
        // tikwm answers for the catalogue's tt-7301, so one request is enough.
        assertEquals(1, server.log.size());

        server.log.clear();
        server.refuse("tikwm");
        // 260_000 is tt-7301's hd_size: tikwm is refused, the Worker finds no TikTok clip, and the
        // reader's copy of tikwm's reply supplies the video.
        assertEquals(260_000, Resolver.resolve(JobsTest.TIKTOK, true).size);
        // Queries are stripped, so only the three backends' paths and their order are compared.
        assertEquals(List.of("/api/", "/api/resolve", "/https://www.tikwm.com/api/"),
            server.log.stream().map(p -> p.replaceAll("\\?.*", "")).toList());

        // The reader's failure is the one reported.
        assertEquals("Url parsing is failed! Please check url.", failure("https://www.tiktok.com/@x/video/1"));
        server.refuse("reader");
        // With the reader refused as well, its 403 becomes the message.
        assertEquals("HTTP 403", failure(JobsTest.TIKTOK));
    }

    @Test public void theWorkerGivesInstagramAndFacebookInTheAskedQuality() throws Exception {
        Resolver.Video hd = Resolver.resolve(JobsTest.INSTAGRAM, true);
        assertTrue(hd.url.endsWith("/files/ig-cx9/hd.mp4"));
        // 210_000 is ig-cx9's hd size, taken from the Worker's hd variant; the Facebook request
        // below with hd false takes the sd variant.
        assertEquals("instagram 210000", hd.platform + " " + hd.size);
        Resolver.Video sd = Resolver.resolve("https://www.facebook.com/watch/?v=4410", false);
        assertTrue(sd.url.endsWith("/files/fb-4410/sd.mp4"));
        assertEquals("No video found at this link", failure("https://www.instagram.com/reel/none/"));
    }

    @Test public void youtubeAndUnknownLinksAreRefused() {
        assertEquals("يوتيوب مش مدعوم. تيك توك وإنستجرام وفيسبوك.", failure("https://www.youtube.com/watch?v=1"));
        assertEquals("اللينك ده مش مدعوم", failure("https://vimeo.com/1"));
        // Both links are refused before any request is made.
        assertTrue(server.log.isEmpty());
    }
}
