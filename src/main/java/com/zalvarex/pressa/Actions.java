/*
 * What a gesture, the tile and the share target end in. run() does one of the Prefs.ACT_* actions;
 * label() names it for the notification and the home screen. firstUrl and supported pick a video
 * link out of copied or shared text, and vibrate gives the short buzz after an action. Every
 * failure becomes a Notif.problem or is swallowed, never an exception to the caller.
 */
package com.zalvarex.pressa;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.VibrationEffect;
import android.os.Vibrator;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** الأكشنز اللي الضغطات والبلاطة والمشاركة بتنفّذها. */
public class Actions {

    private static final Pattern URL = Pattern.compile("https?://\\S+", Pattern.CASE_INSENSITIVE);

    /** Whether the torch was last turned on by us, so the next torch action turns it off. */
    private static boolean torchOn = false;

    /** The first http(s) URL in the text, without the words around it; null when there is none. */
    public static String firstUrl(String text) {
        if (text == null) return null;
        Matcher m = URL.matcher(text);
        return m.find() ? m.group() : null;
    }

    /** True for a link that Resolver knows a platform for, YouTube included. */
    public static boolean supported(String link) {
        return !Resolver.platform(link).isEmpty();
    }

    public static void vibrate(Context c, int ms) {
        try {
            Vibrator v = (Vibrator) c.getSystemService(Context.VIBRATOR_SERVICE);
            if (v != null) v.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE));
        } catch (Throwable ignored) { }
    }

    /** A short Arabic name for an action; anything Prefs holds that isn't an action does nothing. */
    public static String label(Context c, String action) {
        if (Prefs.ACT_CLIP.equals(action))  return "نزّل اللينك المنسوخ";
        if (Prefs.ACT_SHOT.equals(action))  return "لقطة شاشة";
        if (Prefs.ACT_TORCH.equals(action)) return "الكشاف";
        if (Prefs.ACT_LIB.equals(action))   return "آخر فيديو في المكتبة";
        if (Prefs.ACT_APP.equals(action)) {
            String name = appName(c, new Prefs(c).appPackage());
            return name == null ? "افتح تطبيق" : "افتح " + name;
        }
        return "ولا حاجة";
    }

    /** The label of an installed app, or null when the package is empty or not installed. */
    static String appName(Context c, String pkg) {
        if (pkg == null || pkg.isEmpty()) return null;
        try {
            PackageManager pm = c.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(pkg, 0);
            return pm.getApplicationLabel(ai).toString();
        } catch (Throwable t) {
            return null;
        }
    }

    public static void run(Context c, String action) {
        if (Prefs.ACT_CLIP.equals(action)) {
            clip(c);
        } else if (Prefs.ACT_SHOT.equals(action)) {
            TapAccessibilityService s = TapAccessibilityService.get();
            if (s == null) needService(c); else s.shot();
        } else if (Prefs.ACT_TORCH.equals(action)) {
            torch(c);
        } else if (Prefs.ACT_APP.equals(action)) {
            openApp(c);
        } else if (Prefs.ACT_LIB.equals(action)) {
            Downloader.start(c, Downloader.MODE_LIB, null);
        }
        // ACT_NONE and unknown values do nothing.
    }

    private static void needService(Context c) {
        Notif.problem(c, "شغّل خدمة ضغطة من إعدادات تسهيل الاستخدام الأول");
    }

    /** Reads the copied text through the accessibility overlay and downloads its first supported link. */
    private static void clip(Context c) {
        final Context app = c.getApplicationContext();
        TapAccessibilityService s = TapAccessibilityService.get();
        boolean added = s != null && s.overlayRead(new ClipboardReader.Cb() {
            @Override public void onText(String text) {
                String link = null;
                Matcher m = URL.matcher(text == null ? "" : text);
                while (link == null && m.find()) if (supported(m.group())) link = m.group();
                if (link != null) Downloader.start(app, Downloader.MODE_CLIP, link);
                else Notif.problem(app, "مفيش لينك فيديو منسوخ. انسخ لينك تيك توك أو إنستجرام أو فيسبوك الأول");
            }
        });
        if (!added) needService(c);
    }

    private static void torch(Context c) {
        try {
            CameraManager cm = (CameraManager) c.getSystemService(Context.CAMERA_SERVICE);
            for (String id : cm.getCameraIdList()) {
                Boolean flash = cm.getCameraCharacteristics(id).get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                if (Boolean.TRUE.equals(flash)) {
                    cm.setTorchMode(id, !torchOn);
                    torchOn = !torchOn;
                    return;
                }
            }
            Notif.problem(c, "التليفون ده مفيهوش فلاش");
        } catch (Throwable t) {
            Notif.problem(c, "مش قادر أشغّل الكشاف");
        }
    }

    private static void openApp(Context c) {
        String pkg = new Prefs(c).appPackage();
        if (pkg.isEmpty()) {
            Notif.problem(c, "اختار التطبيق اللي يتفتح من الرئيسية الأول");
            return;
        }
        Intent i = c.getPackageManager().getLaunchIntentForPackage(pkg);
        if (i == null) {
            Notif.problem(c, "التطبيق اللي اخترته مش متسطّب");
            return;
        }
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try { c.startActivity(i); } catch (Throwable t) { Notif.problem(c, "مش قادر أفتح التطبيق"); }
    }
}
