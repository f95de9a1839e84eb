/*
 * Carries a download when the tap service isn't running (the share target, the tile). It goes
 * foreground at once under Notif.ID_DOWNLOAD, so Downloader's own progress posts update that
 * notification, runs Downloader.work on a thread of its own, then leaves the foreground and stops.
 */
package com.zalvarex.pressa;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/** خدمة أمامية بتنزّل الفيديو لما خدمة الضغط مش شغّالة. */
public class DownloadService extends Service {

    static final String EXTRA_MODE = "mode";
    static final String EXTRA_LINK = "link";

    public static void start(Context c, String mode, String link) {
        Intent i = new Intent(c, DownloadService.class);
        i.putExtra(EXTRA_MODE, mode);
        i.putExtra(EXTRA_LINK, link);
        try { c.startForegroundService(i); } catch (Throwable t) { Notif.problem(c, "مش قادر أبدأ التنزيل"); }
    }

    @Override public int onStartCommand(Intent intent, int flags, final int startId) {
        final String mode = intent == null ? null : intent.getStringExtra(EXTRA_MODE);
        final String link = intent == null ? null : intent.getStringExtra(EXTRA_LINK);
        startForeground(Notif.ID_DOWNLOAD, Notif.progress(this, "بنزّل الفيديو…", "", -1));
        new Thread(new Runnable() {
            public void run() {
                Downloader.work(DownloadService.this, mode, link);
                stopForeground(STOP_FOREGROUND_REMOVE);
                stopSelf(startId);
            }
        }, "pressa-download").start();
        return START_NOT_STICKY;
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}
