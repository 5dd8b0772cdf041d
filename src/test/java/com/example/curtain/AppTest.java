/*
 * Robolectric tests of app-level behaviour: the quick-settings tile toggling the curtain, crash
 * logging together with the about page's show-and-clear dialog, a countdown that is re-armed or
 * ended when MainActivity opens, clamping in CurtainPrefs, and backup export and restore. Host
 * supplies the Application, pump to deliver started-service commands, idle to run the main looper,
 * and str for resources. Each test ends with Host.stopAll so a running curtain does not carry over
 * into the next test.
 */
package com.example.curtain;

import static com.example.curtain.Host.str;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.service.quicksettings.Tile;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONException;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSystem;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    private final Application app = Host.app();

    @After public void tearDown() { Host.stopAll(); }

    @Test
    public void tileTapTogglesTheCurtainAndFollowsIt() throws Exception {
        // The overlay service stops itself without overlay permission (see CurtainTest), so the
        // tap would show no curtain.
        ShadowSettings.setCanDrawOverlays(true);
        CurtainTileService tile = Robolectric.setupService(CurtainTileService.class);
        tile.onStartListening();
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
        tile.onClick();
        // Commands reach the service only once pumped. The tile then follows the running flag
        // through its preference listener, so no manual update is needed before asserting.
        Host.pump();
        assertNotNull(Host.curtain());
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
        assertEquals(str(R.string.tile_active), tile.getQsTile().getSubtitle());
        tile.onClick();
        Host.pump();
        assertNull(Host.curtain());
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
        assertEquals(str(R.string.tile_inactive), tile.getQsTile().getSubtitle());
    }

    @Test
    public void crashIsLoggedBeforeThePreviousHandlerAndAboutShowsAndClearsIt() throws Exception {
        // The handler is saved and restored in finally. Otherwise the chain Crashes installs would
        // outlive this test.
        Thread.UncaughtExceptionHandler saved = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> seen = new ArrayList<>();
        try {
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> seen.add(e));
            ((CurtainApp) app).onCreate();  // the app's start puts Crashes in front of that handler
            Thread worker = new Thread(() -> { throw new IllegalStateException("boom"); }, "worker");
            worker.start();
            worker.join();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(saved);
        }
        // The log is read after join, once the worker's handler has run. "1.0 (1)" combines the
        // version name and version code.
        assertEquals("boom", seen.get(0).getMessage());
        String log = Crashes.last(app);
        assertTrue(log, log.contains("版本: 1.0 (1)"));
        assertTrue(log, log.contains("线程: worker"));
        assertTrue(log, log.contains("IllegalStateException: boom"));

        // The about page is built after the crash, so its first refreshCrashState sees the log.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals(str(R.string.app_name), ((TextView) about.findViewById(R.id.tvAppName)).getText().toString());
        assertEquals(str(R.string.about_version, "1.0"),
                ((TextView) about.findViewById(R.id.tvAppVersion)).getText().toString());
        TextView state = about.findViewById(R.id.tvCrashState);
        assertEquals("有一份崩溃日志，点按查看", state.getText().toString());
        about.findViewById(R.id.rowCrash).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(log, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs pending main-looper work so the clear and the label refresh are done before
        // asserting.
        Host.idle(0);
        assertNull(Crashes.last(app));
        assertEquals("没有崩溃记录", state.getText().toString());
    }

    @Test
    public void countdownLeftPendingIsRearmedOrEndedWhenTheScreenOpens() throws Exception {
        // One minute ahead on the shadow clock. Opening MainActivity must arm an alarm at exactly
        // this time.
        long deadline = ShadowSystem.currentTimeMillis() + 60_000;
        CurtainPrefs.setCountdownDeadline(app, deadline);
        Robolectric.buildActivity(MainActivity.class).setup();
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertEquals(deadline, shadowOf(am).peekNextScheduledAlarm().getTriggerAtMs());

        // One millisecond overdue, with the curtain marked running. Opening MainActivity must take
        // the finish path: deadline cleared, running false, CurtainService stopped.
        CurtainPrefs.setCountdownDeadline(app, ShadowSystem.currentTimeMillis() - 1);
        CurtainPrefs.setRunning(app, true);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(0, CurtainPrefs.countdownDeadline(app));
        assertFalse(CurtainRouter.isRunning(app));
        assertEquals(CurtainService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void prefsClampOnReadAndWrite() {
        SharedPreferences sp = CurtainPrefs.get(app);
        // Raw values are written past the clamps, and the getters clamp them on read: level 9 to
        // 5, timeout 99 to 7, mode 5 to 2, minutes 0 to 1. The second write checks the lower and
        // upper ends.
        sp.edit().putInt("level", 9).putInt("timeout", 99).putInt("mode", 5).putInt("countdown_minutes", 0).commit();
        assertEquals(5, CurtainPrefs.level(app));
        assertEquals(7, CurtainPrefs.timeoutIndex(app));
        assertEquals(2, CurtainPrefs.mode(app));
        assertEquals(1, CurtainPrefs.countdownMinutes(app));
        sp.edit().putInt("level", 0).putInt("timeout", -1).putInt("mode", -1).putInt("countdown_minutes", 1000).commit();
        assertEquals(1, CurtainPrefs.level(app));
        assertEquals(0, CurtainPrefs.timeoutIndex(app));
        assertEquals(0, CurtainPrefs.mode(app));
        assertEquals(600, CurtainPrefs.countdownMinutes(app));

        // The setters clamp before storing, so the raw stored values are already in range. A
        // deadline of -5 is stored as 0.
        CurtainPrefs.setLevel(app, 9);
        CurtainPrefs.setTimeoutIndex(app, -3);
        CurtainPrefs.setMode(app, 7);
        CurtainPrefs.setCountdownMinutes(app, 0);
        CurtainPrefs.setCountdownDeadline(app, -5);
        assertEquals(5, sp.getInt("level", -1));
        assertEquals(0, sp.getInt("timeout", -1));
        assertEquals(2, sp.getInt("mode", -1));
        assertEquals(1, sp.getInt("countdown_minutes", -1));
        assertEquals(0, sp.getLong("countdown_deadline", -1));
    }

    @Test
    public void backupKeepsChoicesOnlyAndRestoreClampsAndCounts() throws Exception {
        // The running flag and a deadline are set so the dump would show them if it wrote them.
        CurtainPrefs.setRunning(app, true);
        CurtainPrefs.setCountdownDeadline(app, 123_456);
        String dump = Backup.dump(app);
        assertFalse(dump, dump.contains("running") || dump.contains("countdown_deadline"));

        // "other" is ignored, so 2 keys count. Level 9 is applied clamped to 5.
        assertEquals(2, Backup.restore(app, "{\"level\": 9, \"mode\": 1, \"other\": true}"));
        assertEquals(5, CurtainPrefs.level(app));
        assertEquals(1, CurtainPrefs.mode(app));
        // A JSON array is not an object, so the JSONObject constructor throws before any key is
        // applied.
        assertThrows(JSONException.class, () -> Backup.restore(app, "[1, 2]"));
    }
}
