/*
 * The quick-settings tile: active while the curtain runs, inactive otherwise, following the
 * "running" key while the tile listens. A tap toggles the curtain through CurtainRouter.
 */
package com.example.curtain;

import android.content.SharedPreferences;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

/**
 * 快开磁贴。
 */
public class CurtainTileService extends TileService {

    private final SharedPreferences.OnSharedPreferenceChangeListener prefListener =
            (sp, key) -> {
                if (CurtainPrefs.KEY_RUNNING.equals(key)) updateTile();
            };

    @Override
    public void onStartListening() {
        super.onStartListening();
        CurtainPrefs.get(this).registerOnSharedPreferenceChangeListener(prefListener);
        updateTile();
    }

    @Override
    public void onStopListening() {
        CurtainPrefs.get(this).unregisterOnSharedPreferenceChangeListener(prefListener);
        super.onStopListening();
    }

    @Override
    public void onClick() {
        super.onClick();
        // The tile follows through prefListener once the running flag changes.
        CurtainRouter.toggle(this);
    }

    private void updateTile() {
        Tile tile = getQsTile();
        if (tile == null) return;
        boolean running = CurtainRouter.isRunning(this);
        tile.setState(running ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            tile.setSubtitle(getString(running ? R.string.tile_active : R.string.tile_inactive));
        }
        tile.updateTile();
    }
}
