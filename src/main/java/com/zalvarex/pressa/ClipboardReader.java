/*
 * Since Android 10 only the app with input focus may read the clipboard. overlay() adds a tiny
 * focusable window; when it gains focus the primary clip is read as text, the window is removed and
 * the text goes to the callback on the main thread. If focus does not come within READ_AFTER_MS the
 * clip is read anyway and the window removed, so nothing stays on screen.
 */
package com.zalvarex.pressa;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

/** بيقرا النص المنسوخ من خلال شباك صغير بياخد الفوكس. */
public class ClipboardReader {

    /** Receives the copied text, or null when nothing is copied. */
    public interface Cb {
        void onText(String text);
    }

    private static final long READ_AFTER_MS = 700;

    public static boolean overlay(final Context c, int windowType, final Cb cb) {
        final WindowManager wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
        final Handler h = new Handler(Looper.getMainLooper());
        final View[] win = new View[1];
        // Runs once, from the focus change or from the timeout, whichever comes first.
        final Runnable read = new Runnable() {
            @Override public void run() {
                if (win[0] == null) return;
                h.removeCallbacks(this);
                String text = null;
                try {
                    ClipboardManager cm = (ClipboardManager) c.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = cm == null ? null : cm.getPrimaryClip();
                    if (clip != null && clip.getItemCount() > 0) {
                        CharSequence t = clip.getItemAt(0).coerceToText(c);
                        if (t != null) text = t.toString();
                    }
                } catch (Throwable ignored) { }
                try { wm.removeViewImmediate(win[0]); } catch (Throwable ignored) { }
                win[0] = null;
                cb.onText(text);
            }
        };
        View v = new View(c) {
            @Override public void onWindowFocusChanged(boolean hasFocus) {
                super.onWindowFocusChanged(hasFocus);
                if (hasFocus) h.post(read);
            }
        };
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(1, 1, windowType,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSPARENT);
        lp.gravity = Gravity.TOP | Gravity.START;
        try {
            wm.addView(v, lp);
        } catch (Throwable t) {
            return false;
        }
        win[0] = v;
        h.postDelayed(read, READ_AFTER_MS);
        return true;
    }
}
