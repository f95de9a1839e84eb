/*
 * Drives Downloader, Notif and Actions through AppTest's app, prefs and server. Each outcome is
 * read from the notice posted under Notif.ID_DONE, from videos() and from the server's request
 * log. The download tests use the server's TikTok clip, so a success saves the one entry SAVED.
 * The other tests check which notice a refusal posts and that no request was made.
 */
package com.zalvarex.pressa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.List;
import java.util.concurrent.TimeUnit;

/** The download rules, the notices' de-duplication and the actions' links and missing conditions. */
public class RulesTest extends AppTest {
    /**
     * 260000 is the TikTok clip's hd size.
     */
    static final String SAVED = "Movies/ضغطة/رقصة العيد.mp4:260000";

    /**
     * Text of the ID_DONE notice; the de-duplication test expects null from it when no notice is
     * showing.
     */
    String problem() {
        return text(notification(Notif.ID_DONE));
    }

    @Test public void mobileDataOffBlocksDownloadsOnACellularNetwork() throws Exception {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities cellular = ShadowNetworkCapabilities.newInstance();
        shadowOf(cellular).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        // Marks the active network as cellular, so the mobile-data setting applies to it.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), cellular);
        prefs.setAllowData(false);
        Downloader.work(app, Downloader.MODE_CLIP, JobsTest.TIKTOK);
        assertEquals("التنزيل على الداتا مقفول من إعدادات ضغطة", problem());
        assertTrue(server.log.isEmpty());
        prefs.setAllowData(true);
        Downloader.work(app, Downloader.MODE_CLIP, JobsTest.TIKTOK);
        assertEquals(List.of(SAVED), videos());
    }

    @Test public void aRefusedFileRemovesItsRowAndSaysWhy() throws Exception {
        server.refuse("files");
        Downloader.work(app, Downloader.MODE_CLIP, JobsTest.TIKTOK);
        assertEquals("السيرفر رفض التنزيل (403)", problem());
        // The file was requested, yet the row made for it is gone and the progress notice is
        // removed.
        assertTrue(server.log.contains("/files/tt-7301/hd.mp4"));
        assertEquals(List.of(), videos());
        assertNull(notification(Notif.ID_DOWNLOAD));
    }

    @Test public void onlyOneDownloadAtATime() throws Exception {
        tapService();
        // hold() stops each file after its first 64 KB, so the first download is still running
        // when the second and third requests arrive.
        server.hold();
        Downloader.start(app, Downloader.MODE_CLIP, JobsTest.TIKTOK);
        await(() -> Downloader.pending != null);
        Downloader.start(app, Downloader.MODE_CLIP, JobsTest.INSTAGRAM);
        Downloader.work(app, Downloader.MODE_CLIP, JobsTest.INSTAGRAM);
        server.release();
        assertEquals(List.of(SAVED), videos());
        // Two requests: the tikwm lookup and the TikTok file; the Instagram link was never
        // resolved.
        assertEquals(2, server.log.size());
    }

    @Test public void theSameProblemWithin30sIsDropped() {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        Notif.problem(app, "أ");
        // The notice has been cleared, yet the same text within 30 s is not posted again; a
        // different text is.
        nm.cancelAll();
        Notif.problem(app, "أ");
        assertNull(problem());
        Notif.problem(app, "ب");
        assertEquals("ب", problem());
    }

    @Test public void firstUrlAndSupportedOnMixedText() {
        // The URL starts right after the colon and ends at whitespace; text without a scheme has
        // no URL.
        assertEquals("https://vm.tiktok.com/ZM1/", Actions.firstUrl("شوف:https://vm.tiktok.com/ZM1/ وده http://x.com"));
        assertNull(Actions.firstUrl("www.tiktok.com/@x من غير http"));
        assertNull(Actions.firstUrl(null));
        assertTrue(Actions.supported("https://youtu.be/x"));
        // youtu.be counts as supported here even though Resolver refuses it; a path containing
        // tiktok does not.
        assertFalse(Actions.supported("https://example.com/tiktok"));
        assertFalse(Actions.supported(null));
    }

    @Test public void eachMissingConditionOfAnActionGivesItsNotice() {
        // Without the accessibility service the clip action stops with its notice; once the
        // service is on, a copied link that is not supported gets a notice of its own.
        Actions.run(app, Prefs.ACT_CLIP);
        assertEquals("شغّل خدمة ضغطة من إعدادات تسهيل الاستخدام الأول", problem());
        connectAccessibility();
        app.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("", "https://example.com/v.mp4"));
        Actions.run(app, Prefs.ACT_CLIP);
        // Lets work posted to the main looper run before the notice is read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("مفيش لينك فيديو منسوخ. انسخ لينك تيك توك أو إنستجرام أو فيسبوك الأول", problem());
        Actions.run(app, Prefs.ACT_TORCH);
        assertEquals("التليفون ده مفيهوش فلاش", problem());
        prefs.setAppPackage("com.example.gone");
        Actions.run(app, Prefs.ACT_APP);
        assertEquals("التطبيق اللي اخترته مش متسطّب", problem());
        assertTrue(server.log.isEmpty());
    }
}
