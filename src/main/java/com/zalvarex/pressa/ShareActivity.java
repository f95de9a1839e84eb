/*
 * Takes a link from shared text or from a viewed URI. It starts a download when the link is
 * supported and shows a toast otherwise, then finishes within onCreate, so no screen stays open.
 */
package com.zalvarex.pressa;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

/**
 * Share target: reads the link from shared text or a viewed URI, hands it to
 * the same download path a copied link takes, and closes.
 */
public class ShareActivity extends Activity {

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);

        String link = null;
        Intent in = getIntent();
        if (in != null) {
            if (Intent.ACTION_SEND.equals(in.getAction())) {
                CharSequence t = in.getCharSequenceExtra(Intent.EXTRA_TEXT);
                // Only the first URL in the shared text is taken, so words around the link are
                // dropped; a missing extra passes null on.
                link = Actions.firstUrl(t == null ? null : t.toString());
            } else if (Intent.ACTION_VIEW.equals(in.getAction()) && in.getData() != null) {
                // Someone can deep-link a supported URL straight at the app.
                link = in.getData().toString();
            }
        }

        if (Actions.supported(link)) {
            Downloader.start(this, Downloader.MODE_CLIP, link);
            Actions.vibrate(this, 30);
        } else {
            // A site we can't do anything with, said instead of doing nothing.
            Toast.makeText(this, "مفيش لينك فيديو مدعوم في اللي شاركته",
                    Toast.LENGTH_SHORT).show();
        }
        // finish() runs after either branch.
        finish();
    }
}
