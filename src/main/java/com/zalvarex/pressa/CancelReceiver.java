/*
 * Receives the cancel button of the download progress notification (Notif.cancelIntent). Setting
 * Downloader.cancelled stops the running download, and Downloader removes the partial file and the
 * progress bar itself.
 */
package com.zalvarex.pressa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** زرار "إلغاء" في إشعار التنزيل. */
public class CancelReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        Downloader.cancelled = true;
    }
}
