package com.zalvarex.pressa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.service.quicksettings.Tile;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalvarex.pressa.stubs.Gpu;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** One test for each job of the app, started the way its user starts it. */
public class JobsTest extends AppTest {

    static final String TIKTOK = "https://www.tiktok.com/@nour/video/7301";
    static final String INSTAGRAM = "https://www.instagram.com/reel/Cx9/";

    /** The first view, depth first, whose text starts with the prefix. */
    static TextView find(View v, String prefix) {
        if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(prefix)) return (TextView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = find(((ViewGroup) v).getChildAt(i), prefix);
            if (t != null) return t;
        }
        return null;
    }

    static TextView find(Activity a, String prefix) {
        return find(a.getWindow().getDecorView(), prefix);
    }

    void installApp(String pkg) throws Exception {
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LAUNCHER);
        install(pkg, f);
    }

    void install(String pkg, IntentFilter f) {
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, f);
    }

    boolean torch() {
        return shadowOf(app.getSystemService(CameraManager.class)).getTorchMode("0");
    }

    void addFlash() {
        CameraCharacteristics cc = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(cc).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(app.getSystemService(CameraManager.class)).addCamera("0", cc);
        try { app.getSystemService(CameraManager.class).setTorchMode("0", false); } catch (Exception e) { throw new AssertionError(e); }
    }

    @Test public void homeScreen() throws Exception {
        installApp("com.example.notes");
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = home.get();
        find(a, "الخدمة شغالة").performClick();
        TapService s = started(TapService.class);
        assertTrue(prefs.enabled());

        find(a, "ضغطتين:").performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        assertEquals(Prefs.ACT_TORCH, prefs.doubleAction());
        assertTrue(text(shadowOf(s).getLastForegroundNotification()).contains("ضغطتين: الكشاف"));
        find(a, "٣ ضغطات:").performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5);
        assertEquals(Prefs.ACT_LIB, prefs.tripleAction());
        find(a, "التطبيق اللي يتفتح").performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("com.example.notes", prefs.appPackage());

        find(a, "التنزيل على الداتا").performClick();
        find(a, "جودة عالية").performClick();
        assertFalse(prefs.allowData());
        assertFalse(prefs.hd());

        find(a, "جرّب الضغطات").performClick();
        assertEquals(TestActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        find(a, "خدمة تسهيل الاستخدام مقفولة").performClick();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());

        prefs.setLast("ريلز", "content://media/external/video/media/7", "Movies/ضغطة/ريلز.mp4");
        connectAccessibility();
        home.pause().resume();
        assertTrue(find(a, "خدمة تسهيل الاستخدام شغالة") != null);
        find(a, "آخر فيديو: ريلز").performClick();
        assertEquals(Uri.parse("content://media/external/video/media/7"), shadowOf(a).getNextStartedActivity().getData());

        find(a, "الخدمة شغالة").performClick();
        assertEquals(TapService.ACTION_STOP, shadowOf(app).getNextStartedService().getAction());
    }

    @Test public void tapServiceRunsTheGesturesActionsWhileTheScreenIsOn() {
        prefs.setDoubleAction(Prefs.ACT_APP);
        TapService.start(app);
        ServiceController<TapService> c = Robolectric.buildService(TapService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        TapService s = c.get();
        assertEquals("ضغطتين: افتح تطبيق · ٣: لقطة شاشة", text(shadowOf(s).getLastForegroundNotification()));
        taps(2);
        assertEquals("اختار التطبيق اللي يتفتح من الرئيسية الأول", text(notification(Notif.ID_DONE)));
        taps(3);
        assertEquals("شغّل خدمة ضغطة من إعدادات تسهيل الاستخدام الأول", text(notification(Notif.ID_DONE)));

        SensorManager sm = app.getSystemService(SensorManager.class);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper();
        assertFalse(shadowOf(sm).hasListener(s));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(sm).hasListener(s));

        TapService.stop(app);
        c.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertTrue(shadowOf(s).isStoppedBySelf());
        c.destroy();
        assertFalse(prefs.enabled() || TapService.running || shadowOf(sm).hasListener(s));
    }

    @Test public void previewCountsTapsInsteadOfActingAndSetsSensitivity() {
        addFlash();
        prefs.setDoubleAction(Prefs.ACT_TORCH);
        TapService s = tapService();
        TestActivity a = Robolectric.buildActivity(TestActivity.class).setup().get();
        taps(2);
        assertTrue(find(a, "عدد الضغطات اللي اتسجلت: 2") != null);
        assertTrue(find(a, "✓ ضغطتين اتسجلوا") != null);
        assertFalse(torch());
        find(a, "عالية").performClick();
        assertEquals(2, prefs.sensitivity());
        assertEquals(2.2f, s.threshold(), 0f);
    }

    @Test public void tileShowsTheServiceAndRunsTheDoubleAction() {
        addFlash();
        prefs.setDoubleAction(Prefs.ACT_TORCH);
        TapTileService tile = Robolectric.buildService(TapTileService.class).create().get();
        tile.onStartListening();
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
        tapService();
        tile.onClick();
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
        assertTrue(torch());
    }

    @Test public void shareTargetDownloadsASharedLink() throws Exception {
        Intent share = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "شوف ده " + TIKTOK + " تحفة");
        Robolectric.buildActivity(ShareActivity.class, share).setup();
        started(DownloadService.class);
        assertEquals(List.of("Movies/ضغطة/رقصة العيد.mp4:260000"), videos());
        Notification done = notification(Notif.ID_DONE);
        assertEquals("done", app.getSystemService(NotificationManager.class).getNotificationChannel(done.getChannelId()).getId());
        assertEquals("Movies/ضغطة/رقصة العيد.mp4", text(done));

        Robolectric.buildActivity(ShareActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(INSTAGRAM))).setup();
        assertEquals(INSTAGRAM, shadowOf(app).getNextStartedService().getStringExtra("link"));
        Robolectric.buildActivity(ShareActivity.class, new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "https://example.com/x")).setup();
        assertEquals("مفيش لينك فيديو مدعوم في اللي شاركته", ShadowToast.getTextOfLatestToast());
    }

    @Test public void clipActionDownloadsTheCopiedLink() throws Exception {
        tapService();
        connectAccessibility();
        app.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("", "https://example.com " + TIKTOK));
        taps(2);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(List.of("Movies/ضغطة/رقصة العيد.mp4:260000"), videos());
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) @Config(shadows = Gpu.class)
    public void shotActionSavesAPng() throws Exception {
        connectAccessibility();
        tapService();
        taps(3);
        ShadowLooper.idleMainLooper();
        try (Cursor c = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Pictures/ضغطة/", c.getString(3));
            assertTrue(c.getString(1).endsWith(".png"));
            assertEquals(0, c.getInt(4));
            try (InputStream in = app.getContentResolver().openInputStream(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath(c.getString(0)).build())) {
                assertEquals("PNG", new String(in.readNBytes(4), 1, 3));
            }
        }
    }

    @Test public void torchActionTurnsTheTorchOnThenOff() {
        addFlash();
        prefs.setDoubleAction(Prefs.ACT_TORCH);
        tapService();
        taps(2);
        assertTrue(torch());
        taps(2);
        assertFalse(torch());
    }

    @Test public void appActionOpensTheChosenApp() throws Exception {
        installApp("com.example.notes");
        prefs.setDoubleAction(Prefs.ACT_APP);
        prefs.setAppPackage("com.example.notes");
        Robolectric.buildService(TapTileService.class).create().get().onClick();
        assertEquals("com.example.notes", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test public void libActionDownloadsTheNewestLibraryVideo() throws Exception {
        prefs.setHd(false);
        prefs.setDoubleAction(Prefs.ACT_LIB);
        Robolectric.buildService(TapTileService.class).create().get().onClick();
        started(DownloadService.class);
        assertEquals(List.of("Movies/ضغطة/المحاضرة ٢٢ — الجديدة.mp4:100000"), videos());
        assertTrue(server.log.contains("/files/ifrs-l22/480.mp4"));
    }

    @Test public void downloadShowsProgressSavesAndOffersPlayAndFolder() throws Exception {
        IntentFilter files = new IntentFilter(Intent.ACTION_VIEW, DocumentsContract.Document.MIME_TYPE_DIR);
        files.addCategory(Intent.CATEGORY_DEFAULT);
        install("com.example.files", files);
        tapService();
        server.hold();
        Downloader.start(app, Downloader.MODE_CLIP, INSTAGRAM);
        await(() -> notification(Notif.ID_DOWNLOAD) != null);
        assertEquals("ريلز البحر", text(notification(Notif.ID_DOWNLOAD)));
        server.release();
        assertEquals(List.of("Movies/ضغطة/ريلز البحر.mp4:210000"), videos());
        assertNull(notification(Notif.ID_DOWNLOAD));
        assertEquals(2, notification(Notif.ID_DONE).actions.length);
        assertEquals("ريلز البحر", prefs.lastTitle());
    }

    @Test public void cancelStopsTheDownloadAndRemovesThePartialFile() throws Exception {
        tapService();
        server.hold();
        Downloader.start(app, Downloader.MODE_CLIP, TIKTOK);
        await(() -> Downloader.pending != null && notification(Notif.ID_DOWNLOAD) != null);
        notification(Notif.ID_DOWNLOAD).actions[0].actionIntent.send();
        ShadowLooper.idleMainLooper();
        server.release();
        assertEquals(List.of(), videos());
        assertNull(notification(Notif.ID_DOWNLOAD));
        assertNull(notification(Notif.ID_DONE));
    }
}
