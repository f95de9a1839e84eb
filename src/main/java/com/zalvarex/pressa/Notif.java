/*
 * Builds and posts the app's notifications. These are the foreground-service notice, a download
 * progress bar with a cancel action, a finished notice with play and open-folder actions, and a
 * failure notice that drops repeats. Each kind reuses a fixed id so that posting again replaces
 * the old one. Posting helpers swallow their own errors, so Downloader can call them from its loop
 * or its error path without extra handling.
 */
package com.zalvarex.pressa;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.provider.DocumentsContract;

public class Notif {

    /**
     * ID_DOWNLOAD is reused by every progress post, so each one replaces the last. ID_DONE is
     * shared by done and problem, so a failure notice replaces a finished one and the other way
     * round.
     */
    public static final int ID_SERVICE = 1;
    public static final int ID_DOWNLOAD = 2;
    public static final int ID_DONE = 3;

    // Where one notification tap should go: the app home screen.
    static PendingIntent openApp(Context c) {
        Intent i = new Intent(c, MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Each PendingIntent here uses its own request code (0, 9, 1, 2). FLAG_IMMUTABLE is needed
        // because recent Android versions require every PendingIntent to state its mutability.
        return PendingIntent.getActivity(c, 0, i,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    // "إلغاء" action on the in-progress download notification, routed through
    // CancelReceiver.
    static PendingIntent cancelIntent(Context c) {
        Intent i = new Intent(c, CancelReceiver.class);
        i.setAction("com.zalvarex.pressa.action.CANCEL");
        return PendingIntent.getBroadcast(c, 9, i,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    // A Notification.Action whose Icon is built directly from our own Context.
    static Notification.Action action(Context c, String title, PendingIntent pi) {
        Icon icon = Icon.createWithResource(c, R.drawable.ic_stat);
        return new Notification.Action.Builder(icon, title, pi).build();
    }

    // Builder for the given notification channel.
    static Notification.Builder b(Context c, String channel) {
        // On Android 8 and later, a notification posted to a channel id that isn't registered is
        // not shown, so the channels are created before the first post.
        try {
            NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null && nm.getNotificationChannel(channel) == null) {
                nm.createNotificationChannel(new NotificationChannel("service", "الخدمة شغالة", NotificationManager.IMPORTANCE_LOW));
                nm.createNotificationChannel(new NotificationChannel("download", "التنزيل", NotificationManager.IMPORTANCE_LOW));
                nm.createNotificationChannel(new NotificationChannel("done", "نتيجة التنزيل", NotificationManager.IMPORTANCE_DEFAULT));
            }
        } catch (Throwable ignored) { }
        return new Notification.Builder(c, channel);
    }

    // The quiet "Pressa is running" notification for the foreground service.
    public static Notification service(Context c, String text) {
        return b(c, "service")
            .setSmallIcon(R.drawable.ic_stat)
            .setContentTitle("ضغطة شغالة")
            .setContentText(text)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .setContentIntent(openApp(c))
            .build();
    }

    // A determinate download progress bar. percent<0 -> indeterminate bar
    // (used while the size is still unknown). Always carries a cancel action.
    public static Notification progress(Context c, String title, String text, int percent) {
        Notification.Builder b = b(c, "download")
            .setSmallIcon(R.drawable.ic_stat)
            .setContentTitle(title)
            .setContentText(text)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .setContentIntent(openApp(c));
        // Example: 25 fills a quarter of the 100-step bar, while -1 gives an indeterminate bar.
        if (percent >= 0) {
            b.setProgress(100, percent, false);
        } else {
            b.setProgress(0, 0, true); // indeterminate bar
        }
        // If building the action fails, the progress notification is still returned, just without
        // the button.
        try { b.addAction(action(c, "إلغاء", cancelIntent(c))); } catch (Throwable ignored) { }
        return b.build();
    }

    // Post (these re-post the same id to update it).
    public static void postProgress(Context c, String title, String text, int percent) {
        // Errors are swallowed so that a progress update can never break the download loop.
        try {
            NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.notify(ID_DOWNLOAD, progress(c, title, text, percent));
        } catch (Throwable ignored) { }
    }

    public static void clearProgress(Context c) {
        try {
            NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.cancel(ID_DOWNLOAD);
        } catch (Throwable ignored) { }
    }

    // "Finished — tap to play". uri is the saved MediaStore video.
    public static void done(Context c, String title, Uri uri, String path) {
        // The read grant lets the player app open the MediaStore content URI.
        Intent open = new Intent(Intent.ACTION_VIEW);
        open.setDataAndType(uri, "video/mp4");
        open.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        // The same PendingIntent serves as the tap target and as the play action.
        PendingIntent play = PendingIntent.getActivity(c, 1, open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder b = b(c, "done")
            .setSmallIcon(R.drawable.ic_stat)
            .setContentTitle("الفيديو نزل ✓")
            // Say exactly where it went ("Movies/ضغطة/x.mp4").
            .setContentText(path)
            .setStyle(new Notification.BigTextStyle().bigText(title + "\nاتحفظ في: " + path))
            .setAutoCancel(true)
            .setContentIntent(play);
        // An action failure still posts the notification, only with fewer buttons.
        try {
            b.addAction(action(c, "افتح الفيديو", play));
            PendingIntent folder = folderIntent(c, path);
            if (folder != null) b.addAction(action(c, "افتح المجلد", folder));
        } catch (Throwable ignored) { }

        // Unlike postProgress, this post is not wrapped in a try.
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.notify(ID_DONE, b.build());
    }

    // PendingIntent that opens the folder holding `path` in the file manager.
    // Null if no app can show a folder on this phone.
    static PendingIntent folderIntent(Context c, String path) {
        try {
            // Example: "Movies/ضغطة/x.mp4" becomes "Movies/ضغطة", which is then addressed as a
            // document on primary external storage.
            int slash = path.lastIndexOf('/');
            String rel = slash > 0 ? path.substring(0, slash) : path; // "Movies/ضغطة"
            Uri docUri = DocumentsContract.buildDocumentUri(
                "com.android.externalstorage.documents", "primary:" + rel);
            Intent open = new Intent(Intent.ACTION_VIEW);
            open.setDataAndType(docUri, DocumentsContract.Document.MIME_TYPE_DIR);
            open.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            // When no app can show the folder, null is returned and done leaves out the button.
            if (open.resolveActivity(c.getPackageManager()) == null) return null;
            return PendingIntent.getActivity(c, 2, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } catch (Throwable t) {
            return null;
        }
    }

    // De-dupe problem notifications: the same message again within 30s is
    // dropped.
    private static String lastProblem = "";
    /**
     * Shared between calls to problem and updated only when a notice is actually shown.
     */
    private static long lastProblemAt = 0L;

    // A download failed — show the plain-Arabic reason, tap to open the app.
    public static void problem(Context c, String text) {
        long now = System.currentTimeMillis();
        // Example: the same text at 0 s and again at 20 s is dropped the second time, but shown at
        // 31 s. A different text is always shown, and the window restarts at each notice shown.
        if (text.equals(lastProblem) && (now - lastProblemAt) < 30_000L) return;
        lastProblem = text;
        lastProblemAt = now;
        try {
            // Uses the "done" channel and ID_DONE, so the failure notice appears where a finished
            // notice would.
            Notification n = b(c, "done")
                .setSmallIcon(R.drawable.ic_stat)
                .setContentTitle("ضغطة")
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setAutoCancel(true)
                .setContentIntent(openApp(c))
                .build();
            NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.notify(ID_DONE, n);
        } catch (Throwable ignored) { }
    }
}
