/*
 * Keeps a static handle to the running accessibility service so other code can call it. inst is
 * set when the system connects the service and cleared on unbind or destroy, so get() returns null
 * while the service is not connected. Through the handle, overlayRead() reads the clipboard via an
 * accessibility overlay window, and shot() captures the default display. A captured frame goes
 * from the screenshot callback to save(), which writes a PNG into the shared Pictures collection.
 * Each failure is reported through Notif.problem.
 */
package com.zalvarex.pressa;

import android.accessibilityservice.AccessibilityService;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.ColorSpace;
import android.hardware.HardwareBuffer;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.Display;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import java.io.OutputStream;

/** Accessibility service that takes screenshots on command and reads the
 * clipboard through an overlay window. It handles no accessibility events.
 */

public class TapAccessibilityService extends AccessibilityService {

    /**
     * Declared volatile so a handle written on the service's thread is seen by callers on other
     * threads.
     */
    private static volatile TapAccessibilityService inst = null;

    public static TapAccessibilityService get() { return inst; }

    @Override protected void onServiceConnected() {
        super.onServiceConnected();
        inst = this;
    }

    @Override public void onAccessibilityEvent(AccessibilityEvent e) { /* intentionally empty */ }

    @Override public void onInterrupt() { /* n/a */ }

    @Override public boolean onUnbind(Intent i) { inst = null; return super.onUnbind(i); }

    @Override public void onDestroy() { inst = null; super.onDestroy(); }

    /** Reads the clipboard through an accessibility overlay window. */
    public boolean overlayRead(ClipboardReader.Cb cb) {
        // The accessibility overlay window type can be added by a connected accessibility service
        // without a separate overlay permission.
        return ClipboardReader.overlay(this, WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY, cb);
    }

    // ---------------- Screenshot ----------------
    public void shot() {
        // takeScreenshot exists only from API 30, so older devices get a notice instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            Notif.problem(this, "لقطة الشاشة محتاجة أندرويد 11 أو أحدث");
            return;
        }
        try {
            // getMainExecutor delivers the callback on the main thread, so save() compresses and
            // writes the image there.
            takeScreenshot(Display.DEFAULT_DISPLAY, getMainExecutor(),
                new TakeScreenshotCallback() {
                    @Override public void onSuccess(ScreenshotResult r) {
                        save(r.getHardwareBuffer(), r.getColorSpace());
                    }
                    @Override public void onFailure(int err) {
                        Notif.problem(TapAccessibilityService.this, "مش قادر آخد لقطة شاشة");
                    }
                });
        } catch (Throwable t) {
            // Catches anything thrown by the takeScreenshot call itself, separately from failures
            // delivered to onFailure.
            Notif.problem(this, "مش قادر آخد لقطة شاشة");
        }
    }

    private void save(HardwareBuffer hb, ColorSpace cs) {
        Bitmap bmp = null;
        Uri uri = null;
        OutputStream os = null;
        try {
            Bitmap w = Bitmap.wrapHardwareBuffer(hb, cs);
            if (w == null) throw new IllegalStateException();
            // Copy to a software bitmap before compressing.
            bmp = w.copy(Bitmap.Config.ARGB_8888, false);
            w.recycle();
            if (bmp == null) throw new IllegalStateException();

            ContentValues cv = new ContentValues();
            // The millisecond timestamp keeps the names of successive shots distinct.
            cv.put(MediaStore.Images.Media.DISPLAY_NAME, "ضغطة-" + System.currentTimeMillis() + ".png");
            cv.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
            cv.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/ضغطة");
            // IS_PENDING 1 hides the new entry from other apps while its bytes are written; the
            // update below sets it to 0 to publish it.
            cv.put(MediaStore.Images.Media.IS_PENDING, 1);
            uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
            if (uri == null) throw new IllegalStateException();

            os = getContentResolver().openOutputStream(uri);
            if (os == null) throw new IllegalStateException();
            bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
            os.flush(); os.close();

            ContentValues done = new ContentValues();
            done.put(MediaStore.Images.Media.IS_PENDING, 0);
            getContentResolver().update(uri, done, null, null);
            Actions.vibrate(this, 40);
        } catch (Throwable t) {
            // The hidden entry is removed, so a failed save leaves no orphaned file behind.
            if (uri != null) try { getContentResolver().delete(uri, null, null); } catch (Throwable ignored) {}
            Notif.problem(this, "اللقطة اتاخدت بس مش قادر أحفظها");
        } finally {
            // Runs on success and on failure alike, closing the output stream, freeing the
            // software copy and closing the hardware buffer taken from the screenshot result.
            if (os != null) try { os.close(); } catch (Throwable ignored) {}
            if (bmp != null) bmp.recycle();
            try { hb.close(); } catch (Throwable ignored) {}
        }
    }
}
