package com.zalvarex.pressa;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.provider.MediaStore;

import com.zalvarex.pressa.stubs.MediaStoreProvider;
import com.zalvarex.pressa.stubs.VideoServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The host's part, shared by the Robolectric tests: the stand-ins, the sensor, the system's starts. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    Application app;
    VideoServer server;
    Prefs prefs;
    Sensor accel;

    @Before public void host() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = new Prefs(app);
        // Statics outlive a test in Robolectric's sandbox: each test starts from a fresh process.
        Downloader.busy = false; Downloader.cancelled = false; Downloader.pending = null;
        TapService.running = false; TapService.instance = null; TapService.listener = null;
        setStatic(TapAccessibilityService.class, "inst", null);
        setStatic(Notif.class, "lastProblem", "");
        setStatic(Actions.class, "torchOn", false);
        server = VideoServer.start();
        MediaStoreProvider.register();
        accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(app.getSystemService(SensorManager.class)).addSensor(accel);
    }

    @After public void stopServer() {
        server.stop();
    }

    static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Plays the system's part for the service start that was asked for last. */
    <T extends android.app.Service> T started(Class<T> c) {
        Intent i = shadowOf(app).getNextStartedService();
        assertTrue("no start of " + c.getSimpleName(), i != null && i.getComponent().getClassName().equals(c.getName()));
        return Robolectric.buildService(c, i).create().startCommand(0, 1).get();
    }

    TapService tapService() {
        TapService.start(app);
        return started(TapService.class);
    }

    TapAccessibilityService connectAccessibility() {
        TapAccessibilityService s = Robolectric.buildService(TapAccessibilityService.class).create().get();
        s.onServiceConnected();
        return s;
    }

    /** n taps on the back of the phone, after the cooldown, 160 ms apart, then time for the gesture to settle. */
    void taps(int n) {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        for (int i = 0; i < 5; i++) sample(0);
        for (int t = 0; t < n; t++) {
            sample(6);
            for (int i = 0; i < 15; i++) sample(0);
        }
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    }

    void sample(float dz) {
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        shadowOf(app.getSystemService(SensorManager.class)).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(accel).setValues(new float[]{0, 0, 9.81f + dz}).build());
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Waits for the download threads, then the rows of MediaStore's video collection as "path+name:size". */
    List<String> videos() throws Exception {
        await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("pressa-download")));
        List<String> out = new ArrayList<>();
        try (Cursor c = app.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            while (c.moveToNext()) {
                try (InputStream in = app.getContentResolver().openInputStream(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath(c.getString(0)).build())) {
                    out.add(c.getString(3) + c.getString(1) + ":" + in.readAllBytes().length);
                }
            }
        }
        return out;
    }

    Notification notification(int id) {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    String text(Notification n) {
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}
