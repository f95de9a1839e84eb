/*
 * Runs one video download at a time: start passes the job to a named thread or to DownloadService,
 * and work checks the mobile-data setting, gets a Resolver.Video from Library or Resolver, and
 * creates a hidden MediaStore row. fetch then streams the bytes into that row, and finish makes it
 * visible. The static flags busy, cancelled and pending are shared between threads. pending holds
 * the row from creation until finish or dropPending clears it, so a failure or cancel deletes the
 * partial file. Errors end up as Notif messages, not as exceptions to the caller.
 */
package com.zalvarex.pressa;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Locale;

/**
 * Downloads a video to phone storage, streaming it in chunks. Saves to
 * Movies/ضغطة via MediaStore. Progress is shown in a progress notification.
 * Can be cancelled from the notification; on any failure or cancel the
 * half-written file is removed so nothing corrupt is left in the gallery.
 */
public class Downloader {

    /**
     * MODE_LIB makes work call Library.latest and ignore the link. Any other mode, including
     * MODE_CLIP, resolves the link through Resolver.
     */
    public static final String MODE_CLIP = "clip";
    public static final String MODE_LIB = "lib";

    /**
     * These flags are volatile because the download thread reads them while other threads write
     * them. cancelled is polled after the video is resolved and before each chunk is written, and
     * start resets it. busy stays true for the whole of work and is cleared in its finally block.
     */
    static volatile boolean cancelled = false;
    static volatile boolean busy = false;

    // The MediaStore row being written right now, so a cancel can delete it.
    static volatile Uri pending = null;

    public static void start(final Context context, final String mode, final String link) {
        // The application context outlives the caller, and the download thread keeps it for the
        // whole transfer.
        final Context app = context.getApplicationContext();
        // Already fetching a video? Ignore — one at a time.
        if (busy) return;
        // Clears a cancel left over from the previous download, so the new one isn't aborted at
        // its first check.
        cancelled = false;
        // If the tap service is alive, run the download on a thread of our own;
        // otherwise hand it to the download service.
        if (TapService.running) {
            new Thread(new Runnable() {
                public void run() { work(app, mode, link); }
            }, "pressa-download").start();
        } else {
            DownloadService.start(app, mode, link);
        }
    }

    // The whole download. All errors are caught here and reported as a
    // notification.
    public static void work(Context context, String mode, String link) {
        // work is public and can be entered without start, so busy is checked again here. It is
        // set before any network call, so a second start during resolving returns at once. The
        // check and the set are one step under the class lock, so two requests that arrive
        // together can't both pass.
        synchronized (Downloader.class) {
            if (busy) return;
            busy = true;
        }

        try {
            Prefs prefs = new Prefs(context);

            // If downloading over mobile data is off in settings and we're on a
            // cellular connection, stop here with a clear message.
            if (!prefs.allowData() && onMobile(context)) {
                throw new IOException("التنزيل على الداتا مقفول من إعدادات ضغطة");
            }

            final boolean hd = prefs.hd();

            final Resolver.Video video;
            // Library mode: download the latest library video.
            if (MODE_LIB.equals(mode)) {
                video = Library.latest(hd);
            } else {
                if (link == null || link.isEmpty()) {
                    throw new IOException("مفيش لينك");
                }
                // Clip mode: resolve the shared link to a video.
                video = Resolver.resolve(link, hd);
            }
            // A cancel before the MediaStore row exists only clears the progress notification,
            // because pending is still null.
            if (cancelled) { cleanup(context); return; }

            // A null or blank title becomes a fixed placeholder. The same title is used in the
            // notifications and, via safeName, as the file name.
            String title = video.title == null ? "" : video.title.trim();
            if (title.isEmpty()) title = "فيديو جديد";

            // Passing -1 shows an indeterminate bar until fetch posts its first byte count.
            Notif.postProgress(context, "بنزّل الفيديو…", title, -1);

            final Uri uri = createEntry(context, safeName(title));
            if (uri == null) {
                throw new IOException("مش قادر أكتب في المعرض");
            }
            // pending is set only after the insert succeeds. From here on, fail or cleanup deletes
            // this row.
            pending = uri;

            // video.size is only a fallback, used when the server sends no Content-Length.
            fetch(context, video.url, uri, title, video.size);

        } catch (Throwable t) {
            // A cancel also ends in an exception; don't report it as a failure,
            // just tidy up silently.
            if (cancelled) {
                // The IOException that fetch throws on cancel arrives here with cancelled true, so
                // no problem notification is posted. Any other error raised after a cancel is also
                // handled silently.
                cleanup(context);
            } else {
                fail(context, t);
            }
        } finally {
            // Cleared on success, failure, cancel and early return alike, so the next start is
            // accepted.
            busy = false;
        }
    }

    private static void fetch(Context context, String url, Uri uri, String title, long expectedSize) throws IOException {
        // The 30 s limit applies to connecting and to each read separately. A fixed Referer header
        // is sent.
        HttpURLConnection c = Http.open(url, "https://www.tiktok.com/", 30000);
        InputStream in = null;
        OutputStream out = null;
        try {
            int code = c.getResponseCode();
            // A status of 400 or more fails before any bytes are written, and fail then deletes
            // the empty row.
            if (code >= 400) {
                throw new IOException("السيرفر رفض التنزيل (" + code + ")");
            }

            // getContentLengthLong gives -1 when the header is missing, so expectedSize is used.
            // If that is also 0 or less, the notification shows megabytes received instead of a
            // percentage.
            long total = c.getContentLengthLong();
            if (total <= 0) total = expectedSize;

            in = c.getInputStream();
            out = context.getContentResolver().openOutputStream(uri);
            if (out == null) throw new IOException("مش قادر أكتب الملف");

            byte[] buf = new byte[65536];
            long got = 0;
            long lastTick = 0;
            int n;
            // The loop ends when read returns -1 at end of stream. Cancel is checked before each
            // chunk of up to 64 KB is written, so at most one chunk is read after a cancel.
            while ((n = in.read(buf)) > 0) {
                if (cancelled) {
                    try { out.close(); } catch (Throwable ignored) { }
                    // The throw unwinds a cancel: work's catch sees cancelled and deletes the row
                    // through cleanup.
                    throw new IOException("اتلغى");
                }
                out.write(buf, 0, n);
                got += n;

                // Drive the progress bar (max=100) from bytes, throttled to one
                // notification update per 350 ms.
                long now = SystemClock.elapsedRealtime();
                // lastTick starts at 0 and elapsedRealtime counts from boot, so the first chunk
                // always posts. After that, updates come at least 350 ms apart.
                if (now - lastTick > 350) {
                    if (total > 0) {
                        // The multiply comes before the divide so the long math keeps precision.
                        // Example: 2,500,000 of 10,000,000 bytes gives 25. The cap matters when
                        // total is only the estimated size and more bytes arrive.
                        int pct = (int) (got * 100 / total);
                        if (pct > 100) pct = 100;
                        Notif.postProgress(context, "بنزّل الفيديو… " + pct + "%", title, pct);
                    } else {
                        Notif.postProgress(context, "بنزّل " + mb(got), title, -1);
                    }
                    lastTick = now;
                }
            }

            // The output is closed before finish, so every byte is written before IS_PENDING is
            // cleared.
            out.flush();
            out.close();
            in.close();

            finish(context, uri, title);
        } finally {
            // Runs on success, on an error status, on cancel and when a read or write throws, so
            // the streams are closed before fail deletes the row.
            try { if (out != null) out.close(); } catch (Throwable ignored) { }
            try { if (in != null) in.close(); } catch (Throwable ignored) { }
            try { c.disconnect(); } catch (Throwable ignored) { }
        }
    }

    // Mark the file visible to the gallery, remember it, alert, notify done.
    private static void finish(Context context, Uri uri, String title) {
        ContentValues v = new ContentValues();
        // IS_PENDING 0 makes the row visible to the gallery. If the update fails, that is ignored
        // and the download still counts as done.
        v.put(MediaStore.Video.Media.IS_PENDING, 0);
        try { context.getContentResolver().update(uri, v, null, null); } catch (Throwable ignored) { }

        String path = pathOf(context, uri);
        // Cleared before any notification, so a later dropPending can never delete this finished
        // file.
        pending = null;
        new Prefs(context).setLast(title, uri.toString(), path);
        Actions.vibrate(context, 60);
        Notif.clearProgress(context);
        Notif.done(context, title, uri, path);
    }

    // The saved folder+filename line ("Movies/ضغطة/x.mp4"). Falls back to the
    // default folder if the row can't be read.
    static String pathOf(Context context, Uri uri) {
        try {
            String[] proj = { MediaStore.Video.Media.RELATIVE_PATH, MediaStore.Video.Media.DISPLAY_NAME };
            Cursor c = context.getContentResolver().query(uri, proj, null, null, null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        String rel = c.getString(0);
                        String name = c.getString(1);
                        // The fallback folder ends in a slash so that dir + name still forms a
                        // path. If name is null, the folder-only value below is returned.
                        String dir = rel != null ? rel : "Movies/ضغطة/";
                        if (name != null) return dir + name;
                    }
                } finally { c.close(); }
            }
        } catch (Throwable ignored) { }
        // Returned when the query throws, returns no cursor or no row, or has no display name.
        return "Movies/ضغطة";
    }

    private static void fail(Context context, Throwable t) {
        // The partial row is deleted first, then the progress bar is removed, then the reason is
        // shown.
        dropPending(context);
        Notif.clearProgress(context);
        Notif.problem(context, msgOf(t));
    }

    private static void cleanup(Context context) {
        dropPending(context);
        Notif.clearProgress(context);
    }

    // Delete any half-written MediaStore row so a failed download never leaves
    // a corrupt file in the gallery.
    private static void dropPending(Context context) {
        // A local copy is taken before pending is cleared, so repeated calls delete the row at
        // most once.
        Uri u = pending;
        pending = null;
        if (u != null) {
            try { context.getContentResolver().delete(u, null, null); } catch (Throwable ignored) { }
        }
    }

    // The plain-Arabic reason a download failed, with a generic fallback when
    // the exception carries no message.
    private static String msgOf(Throwable t) {
        // Messages thrown in this class are meant for the user and are shown as they are. A null
        // or blank message gets the fixed fallback.
        String m = t == null ? null : t.getMessage();
        if (m != null && !m.trim().isEmpty()) return m;
        return "مش قادر أنزّل الفيديو ده. جرّب لينك تاني.";
    }

    // True when the active network is cellular.
    private static boolean onMobile(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A missing service or any exception counts as not cellular, so the download is
            // allowed.
            if (cm == null) return false;
            NetworkCapabilities nc = cm.getNetworkCapabilities(cm.getActiveNetwork());
            return nc != null && nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static String mb(long bytes) {
        // Example: 5,767,168 bytes gives 5.5. Locale.US keeps the decimal separator a dot.
        double m = bytes / (1024.0 * 1024.0);
        return String.format(Locale.US, "%.1f ميجا", m);
    }

    // Filesystem-safe filename from the video title (Arabic is fine on Android).
    private static String safeName(String title) {
        String s = (title == null ? "" : title.trim());
        // Replaces characters reserved in file names, plus CR, LF and tab, with spaces. Example:
        // "a/b:c" becomes "a b c".
        s = s.replaceAll("[\\\\/:*?\"<>|\\r\\n\\t]", " ");
        s = s.replaceAll("\\s+", " ").trim();
        // The name is capped at 60 characters before ".mp4" is added in createEntry.
        if (s.length() > 60) s = s.substring(0, 60).trim();
        // A title made only of removed characters falls back to a timestamped name.
        if (s.isEmpty()) s = "video-" + System.currentTimeMillis();
        return s;
    }

    // Create a pending MediaStore row in Movies/ضغطة ready to receive bytes.
    private static Uri createEntry(Context context, String name) {
        ContentValues v = new ContentValues();
        v.put(MediaStore.Video.Media.DISPLAY_NAME, name + ".mp4");
        v.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        v.put(MediaStore.Video.Media.RELATIVE_PATH, "Movies/ضغطة");
        // IS_PENDING 1 keeps the file hidden from other apps while bytes are still being written.
        v.put(MediaStore.Video.Media.IS_PENDING, 1);
        try {
            // An exception gives null, just as a failed insert does, and work turns null into an
            // IOException.
            return context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, v);
        } catch (Throwable t) {
            return null;
        }
    }
}
