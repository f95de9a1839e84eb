/*
 * Runs a foreground service that reads the accelerometer, feeds every sample and a 40 ms timer
 * tick into one TapDetector, and treats a non-zero result as a finished gesture of that many taps.
 * Screen on/off broadcasts register or unregister the sensor while the service and its
 * notification stay up. When a Listener is installed, taps and finished gestures go to it instead
 * of running the action. Otherwise the service runs the double or triple action from Prefs itself.
 * The static instance and running fields let the tile and the preview screen see and reload the
 * live service.
 */
package com.zalvarex.pressa;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

/**
 * الخدمة الأمامية اللي بتمسك الحسّاس والإشعار الثابت. بتنفذ الأكشن
 * بنفسها لما تتشغّل وحدها، لكن لو شاشة المعاينة مفتوحة بتحوّل التنفيذ
 * للـListener عشان الضغطة تظهر جوا المعاينة.
 */
public class TapService extends Service implements SensorEventListener {
    /**
     * onStartCommand treats any intent that is not ACTION_STOP as a start, including the null
     * intent a sticky restart delivers.
     */
    public static final String ACTION_START = "com.zalvarex.pressa.action.START";
    public static final String ACTION_STOP = "com.zalvarex.pressa.action.STOP";

    /** لمّا الخدمة شغّالة تتخزن هنا. */
    public static TapService instance = null;

    /** هل الخدمة شغّالة دلوقتي. */
    public static volatile boolean running = false;

    /**
     * onTap is called once per change of the detector's tap serial, and onFire with the non-zero
     * count the detector returned.
     */
    public interface Listener {
        void onTap();                 // ضغطة اتسجلت (لتحديث العدّاد لحظياً)
        void onFire(int type);        // 2 أو 3 ضغطات
    }

    /**
     * Callers copy this into a local before checking and calling it, so a clear to null between
     * the check and the call cannot throw.
     */
    public static volatile Listener listener = null;

    private final TapDetector det = new TapDetector();
    private SensorManager sm;
    private Sensor accel;
    private final Handler h = new Handler(Looper.getMainLooper());
    /**
     * Last tap serial already reported; comparing it with det.tapSerial() sends onTap once per new
     * tap, not once per sample.
     */
    private int lastSerial = 0;
    /**
     * Guards registration so repeated screen-on broadcasts never register twice, and det.reset
     * runs only on a real off-to-on change.
     */
    private boolean listening = false;

    /**
     * Stop is also sent through startService, so both paths end in onStartCommand.
     */
    public static void start(Context c) {
        Intent i = new Intent(c, TapService.class);
        i.setAction(ACTION_START);
        try {
            c.startForegroundService(i);
        } catch (Throwable ignored) {
            // لو startForegroundService فشلت نجرب startService العادي
            try { c.startService(i); } catch (Throwable ignored2) {}
        }
    }

    public static void stop(Context c) {
        Intent i = new Intent(c, TapService.class);
        i.setAction(ACTION_STOP);
        try { c.startService(i); } catch (Throwable ignored) {}
    }

    @Override public void onCreate() {
        super.onCreate();
        instance = this;
        sm = (SensorManager) getSystemService(SENSOR_SERVICE);
        // accel stays null on a device without an accelerometer; listen then does nothing and only
        // the tick loop runs.
        if (sm != null) accel = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        det.setSensitivity(new Prefs(this).sensitivity());
        try {
            IntentFilter f = new IntentFilter();
            f.addAction(Intent.ACTION_SCREEN_ON);
            f.addAction(Intent.ACTION_SCREEN_OFF);
            registerReceiver(screenRx, f);
        } catch (Throwable ignored) {}
    }

    private final BroadcastReceiver screenRx =
        new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                if (intent == null || intent.getAction() == null) return;
                // ولّع/طفّي الحسّاس حسب حالة الشاشة.
                if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                    listen(true);
                } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                    listen(false);
                }
            }
        };

    /**
     * Polls the detector even when no samples arrive, so it can report a gesture by time alone; it
     * re-posts itself until onDestroy removes it.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            int count = det.onTick(SystemClock.elapsedRealtime());
            if (count > 0) fire(count);
            h.postDelayed(this, 40);
        }
    };

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            // Stored as disabled before stopping, so the saved state matches the stopped service.
            new Prefs(this).setEnabled(false);
            listen(false);      // أوقف الحسّاس فوراً قبل ما تختفي الخدمة
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }
        // شغّل الإشعار الثابت، والحسّاس بس لو الشاشة مولّعة.
        startForeground(Notif.ID_SERVICE, Notif.service(this, statusText()));
        listen(screenOn());
        // Removing before posting keeps repeated start commands from stacking several tick loops.
        h.removeCallbacks(tick);
        h.postDelayed(tick, 40);
        running = true;
        new Prefs(this).setEnabled(true);
        return START_STICKY;
    }

    /** هل الشاشة مولّعة دلوقتي؟ — لو True الحسّاس يفضل شغّال. */
    private boolean screenOn() {
        // A missing PowerManager or a failure counts as screen on, so the sensor is registered
        // rather than left off.
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            return pm == null || pm.isInteractive();
        } catch (Throwable ignored) { return true; }
    }

    /** يولّع/يطفي تسجيل الحسّاس من غير ما يقتل الخدمة. */
    private void listen(boolean on) {
        if (sm == null || accel == null) return;
        try {
            if (on) {
                if (listening) return;
                det.reset();   // ما نعدّش ضغطات قديمة من قبل ما الشاشة تطفي
                sm.registerListener(this, accel, SensorManager.SENSOR_DELAY_GAME);
                listening = true;
            } else {
                if (!listening) return;
                sm.unregisterListener(this);
                listening = false;
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Builds the notification text from the labels of the current double and triple actions.
     */
    private String statusText() {
        Prefs p = new Prefs(this);
        return "ضغطتين: " + Actions.label(this, p.doubleAction())
                + " · ٣: " + Actions.label(this, p.tripleAction());
    }

    /** نداء لما يغيّر الإعدادات عشان نطبّق فوراً. */
    public void reload() {
        // Applies the new sensitivity and reposts the foreground notification with ID_SERVICE,
        // which replaces its text in place.
        det.setSensitivity(new Prefs(this).sensitivity());
        try { startForeground(Notif.ID_SERVICE, Notif.service(this, statusText())); } catch (Throwable ignored) {}
    }

    // دوال مكشوفة لشاشة المعاينة (تشخيص)
    public int pendingCount() { return det.pendingCount(); }
    public int tapSerial() { return det.tapSerial(); }
    public float threshold() { return det.threshold(); }
    public int lastPeakPermille() { return det.lastPeakPermille(); }

    @Override public void onSensorChanged(SensorEvent e) {
        // Uses the same elapsedRealtime clock as tick, so the detector compares times from both
        // paths on one scale.
        long t = SystemClock.elapsedRealtime();
        int count = det.onSample(t, e.values[0], e.values[1], e.values[2]);
        if (det.tapSerial() != lastSerial) {
            lastSerial = det.tapSerial();
            Listener l = listener;
            if (l != null) l.onTap();
        }
        if (count > 0) fire(count);
    }

    /**
     * Any count other than 3 runs the double action; for example, count = 2 runs doubleAction.
     */
    private void fire(int count) {
        Listener l = listener;
        if (l != null) { l.onFire(count); return; }
        // مفيش شاشة مفتوحة: ننفذ الأكشن مباشرة من الخدمة عشان الضغطة ما تضيعش
        Prefs p = new Prefs(this);
        Actions.run(this, count == 3 ? p.tripleAction() : p.doubleAction());
    }

    @Override public void onAccuracyChanged(Sensor s, int a) {}
    @Override public void onDestroy() {
        // Flags are cleared first, so the tile and the preview stop treating the service as live
        // before teardown.
        running = false;
        instance = null;
        listen(false);
        try { unregisterReceiver(screenRx); } catch (Throwable ignored) {}
        h.removeCallbacks(tick);
        super.onDestroy();
    }
    @Override public IBinder onBind(Intent intent) { return null; }
}
