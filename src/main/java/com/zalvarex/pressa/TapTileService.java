/*
 * A quick settings tile that shows as active while TapService.running is true; a click runs the
 * double-tap action from Prefs directly, with or without the service.
 */
package com.zalvarex.pressa;

import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

/** بلاطة في الإعدادات السريعة بتنفّذ أكشن الضغطتين وبتعرض حالة الخدمة. */
public class TapTileService extends TileService {

    @Override public void onStartListening() {
        super.onStartListening();
        update();
    }

    private void update() {
        try {
            Tile t = getQsTile();
            if (t == null) return;
            t.setState(TapService.running ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
            t.setLabel("ضغطة");
            t.updateTile();
        } catch (Throwable ignored) {}
    }

    @Override public void onClick() {
        super.onClick();
        Prefs p = new Prefs(this);
        Actions.run(this, p.doubleAction());
        // Refreshes the tile after the action.
        update();
    }
}
