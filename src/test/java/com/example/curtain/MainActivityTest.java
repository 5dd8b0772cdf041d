/*
 * Robolectric tests that drive MainActivity through its views and check what each action leaves
 * behind: stored preferences, started activities and services, toasts, dialogs, alarms and the
 * curtain's window. Host stands in for the system, so a test must call Host.pump after any action
 * that starts or stops a service, and idle to run work posted to the main thread, before it
 * asserts on the result. Host.live is static, so tearDown destroys whatever services a test left
 * running. Every test except the formatting one begins with launch.
 */
package com.example.curtain;

import static com.example.curtain.Host.idle;
import static com.example.curtain.Host.str;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.StatusBarManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Context app = Host.app();
    private ActivityController<MainActivity> controller;
    private MainActivity a;

    /**
     * Calls onDestroy on each service still in Host.live and empties the map, so no service from
     * this test is there when the next one starts.
     */
    @After public void tearDown() { Host.stopAll(); }

    private void launch() {
        // setup() takes the activity through create, start and resume, so its views are filled in
        // before any assertion reads them.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        a = controller.get();
    }

    private String text(int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    private void click(int id) { a.findViewById(id).performClick(); }

    /**
     * The most recently shown dialog; the cast fails if that dialog is not an androidx
     * AlertDialog.
     */
    private static AlertDialog dialog() { return (AlertDialog) ShadowDialog.getLatestDialog(); }

    private static void press(int which) {
        dialog().getButton(which).performClick();
        // Runs what the click posted to the main thread, so the button's effect has happened
        // before the caller asserts.
        idle(0);
    }

    @Test
    public void screenShowsPermissionStatesModeAndVersion() {
        launch();
        TextView overlay = a.findViewById(R.id.tv_overlay_state);
        assertEquals(str(R.string.state_missing), overlay.getText().toString());
        assertEquals(ContextCompat.getColor(a, R.color.state_warn), overlay.getCurrentTextColor());
        assertEquals(str(R.string.state_disabled), text(R.id.tv_accessibility_state));
        assertEquals(ContextCompat.getColor(a, R.color.state_muted),
                ((TextView) a.findViewById(R.id.tv_notif_state)).getCurrentTextColor());
        assertEquals(str(R.string.mode_overlay_focus), text(R.id.tv_mode));
        assertEquals(str(R.string.about_subtitle, "1.0"), text(R.id.tv_about_subtitle));

        // Both changes are made behind the activity's back; they only show on screen after the
        // pause and resume below.
        ShadowSettings.setCanDrawOverlays(true);
        CurtainPrefs.setMode(a, CurtainPrefs.MODE_ACCESSIBILITY);
        controller.pause().resume();
        assertEquals(str(R.string.state_granted), overlay.getText().toString());
        assertEquals(ContextCompat.getColor(a, R.color.state_ok), overlay.getCurrentTextColor());
        assertEquals(str(R.string.mode_overlay_focus) + str(R.string.mode_fallback), text(R.id.tv_mode));
        assertEquals(str(R.string.mode_accessibility_desc), text(R.id.tv_mode_desc));
    }

    @Test
    public void permissionButtonsOpenTheirPages() {
        launch();
        click(R.id.btn_overlay_perm);
        Intent i = Host.nextActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, i.getAction());
        // The overlay page is opened for this app's own package, given as a package: URI.
        assertEquals("package:com.example.curtain", i.getDataString());
        click(R.id.btn_usage_perm);
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, Host.nextActivity().getAction());
        click(R.id.btn_notif_perm);
        // The notification button asks for the runtime permission, which Robolectric records as an
        // activity start with this action.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", Host.nextActivity().getAction());
        assertArrayEquals(new String[]{"android.permission.POST_NOTIFICATIONS"},
                shadowOf(a).getLastRequestedPermission().requestedPermissions);

        // Not exempt from battery optimisation: the dialog first, which leads to the exemption request.
        click(R.id.btn_accessibility_perm);
        // With no battery exemption the first click only shows a dialog and opens nothing yet.
        assertNull(Host.nextActivity());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Host.nextActivity().getAction());
        click(R.id.btn_accessibility_perm);
        // Declining the exemption still leads on to the accessibility settings page.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, Host.nextActivity().getAction());
        // Exempt: straight to the accessibility page.
        shadowOf((PowerManager) a.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(a.getPackageName(), true);
        click(R.id.btn_accessibility_perm);
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, Host.nextActivity().getAction());

        // A page nothing can open: a toast instead of a crash, also after the exemption request fails.
        shadowOf(Host.app()).checkActivities(true);
        click(R.id.btn_usage_perm);
        assertEquals(str(R.string.cannot_open_settings), Host.toast());
        // Clearing the last toast means the next assertion only passes if a new toast was shown.
        ShadowToast.reset();
        shadowOf((PowerManager) a.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(a.getPackageName(), false);
        click(R.id.btn_accessibility_perm);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(str(R.string.cannot_open_settings), Host.toast());
    }

    @Test
    public void slidersStoreLevelAndTimeoutAndRefreshRunningCurtain() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        launch();
        // The curtain has to be running for the refresh check at the end of this test.
        CurtainRouter.start(a);
        Host.pump();
        SeekBar level = a.findViewById(R.id.sb_level);
        // Progress 1 is stored as level 2, so the stored level is the bar's position plus one.
        shadowOf(level).getOnSeekBarChangeListener().onProgressChanged(level, 1, true);
        assertEquals(2, CurtainPrefs.level(a));
        assertEquals(str(R.string.level_format, 2), text(R.id.tv_level_value));
        SeekBar timeout = a.findViewById(R.id.sb_timeout);
        // Index 7 is stored as it is and shown with the "never" label.
        shadowOf(timeout).getOnSeekBarChangeListener().onProgressChanged(timeout, 7, true);
        assertEquals(7, CurtainPrefs.timeoutIndex(a));
        assertEquals(str(R.string.timeout_never), text(R.id.tv_timeout_value));
        // Moves from code are shown but not stored.
        shadowOf(level).getOnSeekBarChangeListener().onProgressChanged(level, 3, false);
        assertEquals(2, CurtainPrefs.level(a));

        // Letting go of a slider sends a refresh to the running CurtainService; peek leaves that
        // intent queued rather than handing it over.
        shadowOf(timeout).getOnSeekBarChangeListener().onStopTrackingTouch(timeout);
        Intent refresh = shadowOf(Host.app()).peekNextStartedService();
        assertEquals(CurtainRouter.ACTION_REFRESH, refresh.getAction());
        assertEquals(CurtainService.class.getName(), refresh.getComponent().getClassName());
    }

    @Test
    public void toggleNeedsOverlayPermissionThenStartsAndStopsTheCurtain() throws Exception {
        launch();
        Button toggle = a.findViewById(R.id.btn_toggle);
        toggle.performClick();
        assertEquals(str(R.string.need_overlay), Host.toast());
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Host.nextActivity().getAction());
        // A missing permission means no service start was queued at all.
        assertNull(shadowOf(Host.app()).peekNextStartedService());

        ShadowSettings.setCanDrawOverlays(true);
        toggle.performClick();
        Host.pump();
        // Host.live is keyed by the service's class name.
        CurtainService service = (CurtainService) Host.live.get(CurtainService.class.getName());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertNotNull(Host.curtain());
        assertTrue(CurtainRouter.isRunning(a));
        assertEquals(str(R.string.btn_stop), toggle.getText().toString());
        assertEquals(str(R.string.hint_running), text(R.id.tv_hint));
        // A curtain started here stays up until it is stopped.
        idle(10_000);
        Host.pump();
        assertNotNull(Host.curtain());
        assertTrue(CurtainRouter.isRunning(a));
        assertEquals(str(R.string.btn_stop), toggle.getText().toString());

        toggle.performClick();
        Host.pump();
        assertNull(Host.curtain());
        assertFalse(CurtainRouter.isRunning(a));
        assertEquals(str(R.string.btn_start), toggle.getText().toString());
    }

    @Test
    public void choosingAModeStoresItAndRestartsTheCurtainInIt() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        launch();
        a.findViewById(R.id.btn_toggle).performClick();
        Host.pump();
        // In the default focus mode the window does not carry FLAG_NOT_FOCUSABLE.
        assertEquals(0, ((WindowManager.LayoutParams) Host.curtain().getLayoutParams()).flags
                & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        click(R.id.rb_mode_overlay_no_focus);
        assertEquals(CurtainPrefs.MODE_OVERLAY_NO_FOCUS, CurtainPrefs.mode(a));
        assertEquals(str(R.string.mode_overlay_no_focus), text(R.id.tv_mode));
        assertEquals(str(R.string.mode_overlay_no_focus_desc), text(R.id.tv_mode_desc));
        // The first pump delivers the stop, so the window is gone; the restart only arrives after
        // the 350 ms wait and the second pump.
        Host.pump();
        assertNull(Host.curtain());
        idle(350);
        Host.pump();
        assertTrue(CurtainRouter.isRunning(a));
        assertNotEquals(0, ((WindowManager.LayoutParams) Host.curtain().getLayoutParams()).flags
                & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    @Test
    public void countdownChipRunsUntilItsAlarmStopsTheCurtain() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        launch();
        CurtainRouter.start(a);
        Host.pump();
        click(R.id.chip_count_30);
        assertEquals(str(R.string.countdown_started, 30), Host.toast());
        assertEquals(str(R.string.countdown_remaining, "30:00"), text(R.id.tv_countdown_state));
        assertEquals(View.VISIBLE, a.findViewById(R.id.btn_countdown_cancel).getVisibility());
        controller.pause().resume();  // the one-second tick now starts with the countdown
        idle(1000);
        // One tick of the running clock takes 30:00 down to 29:59.
        assertEquals(str(R.string.countdown_remaining, "29:59"), text(R.id.tv_countdown_state));

        ShadowAlarmManager alarms = shadowOf((AlarmManager) a.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The alarm is exact and set for the stored deadline.
        assertEquals(CurtainPrefs.countdownDeadline(a), alarm.getTriggerAtMs());
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarm.getWindowLengthMs());
        alarms.fireAlarm(alarm);
        // idle(0) runs what the fired alarm delivered on the main thread, and pump then hands any
        // resulting service intents to the services.
        idle(0);
        Host.pump();
        assertFalse(CurtainRouter.isRunning(a));
        assertNull(Host.curtain());
        assertEquals(0, CountdownScheduler.remaining(a));
        // The next one-second tick finds the countdown over and puts the chip area back to idle.
        idle(1000);
        assertEquals(str(R.string.countdown_idle), text(R.id.tv_countdown_state));
        assertEquals(View.GONE, a.findViewById(R.id.btn_countdown_cancel).getVisibility());
    }

    @Test
    public void countdownCancelAndCustomDialogLimits() {
        launch();
        click(R.id.chip_count_5);
        // Without exact-alarm permission the countdown still starts, on an inexact alarm.
        assertEquals(str(R.string.countdown_exact_missing), Host.toast());
        AlarmManager am = (AlarmManager) a.getSystemService(Context.ALARM_SERVICE);
        assertNotEquals(ShadowAlarmManager.WINDOW_EXACT,
                shadowOf(am).peekNextScheduledAlarm().getWindowLengthMs());
        click(R.id.btn_countdown_cancel);
        assertEquals(str(R.string.countdown_cancelled), Host.toast());
        assertEquals(0, CurtainPrefs.countdownDeadline(a));
        assertNull(shadowOf(am).peekNextScheduledAlarm());
        assertEquals(str(R.string.countdown_idle), text(R.id.tv_countdown_state));

        // Empty input, 0 and 601 are each rejected with the same toast and no deadline; the typed
        // value labels any failure.
        for (String typed : new String[]{"", "0", "601"}) {
            click(R.id.btn_countdown_custom);
            find(dialog().getWindow().getDecorView(), EditText.class).setText(typed);
            press(AlertDialog.BUTTON_POSITIVE);
            assertEquals(typed, str(R.string.countdown_custom_invalid), Host.toast());
            assertEquals(0, CurtainPrefs.countdownDeadline(a));
        }
        click(R.id.btn_countdown_custom);
        find(dialog().getWindow().getDecorView(), EditText.class).setText("600");
        press(AlertDialog.BUTTON_POSITIVE);
        // 600 minutes is ten hours, shown with an hours field as 10:00:00.
        assertEquals(str(R.string.countdown_remaining, "10:00:00"), text(R.id.tv_countdown_state));
        assertEquals(600, CurtainPrefs.countdownMinutes(a));
    }

    /**
     * Depth-first search of a view tree that returns the first view of the given type, or null. It
     * is used for the dialog's EditText because no id is available for it here.
     */
    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void formatRemainingRoundsUpAndAddsHours() {
        // Milliseconds are rounded up to whole seconds: 1 ms gives 00:01 and 59,500 ms gives 60 s,
        // which is 01:00.
        assertEquals("00:01", MainActivity.formatRemaining(1));
        assertEquals("01:00", MainActivity.formatRemaining(59_500));
        assertEquals("59:59", MainActivity.formatRemaining(3_599_000));
        // 3,725,000 ms is 3,725 s, or 1 h 2 min 5 s; hours get no padding, minutes and seconds get
        // two digits.
        assertEquals("1:02:05", MainActivity.formatRemaining(3_725_000));
    }

    /** The system UI's answer to an add-tile request. */
    @Implements(StatusBarManager.class)
    public static class AddTileAnswer {
        /**
         * Both fields are static, so a test can set the answer and read the request without
         * reaching the shadow instance.
         */
        static int result;
        static ComponentName asked;

        @Implementation
        protected void requestAddTileService(ComponentName tile, CharSequence label, Icon icon,
                Executor executor, Consumer<Integer> callback) {
            asked = tile;
            // The answer goes back through the caller's executor, as the real manager does, so the
            // test must idle before it checks the toast.
            executor.execute(() -> callback.accept(result));
        }
    }

    @Test
    @Config(shadows = AddTileAnswer.class)
    public void addTileRequestNamesTheTileAndReportsItsResult() {
        launch();
        // Each pair is a result code and the toast it should give. 2 and 1, the platform's added
        // and already-added codes, report success; 0, 3 and 1001 report failure.
        int[][] answers = {{2, R.string.add_tile_ok}, {1, R.string.add_tile_ok},
                {0, R.string.add_tile_fail}, {3, R.string.add_tile_fail}, {1001, R.string.add_tile_fail}};
        for (int[] answer : answers) {
            AddTileAnswer.result = answer[0];
            click(R.id.btn_add_tile);
            idle(0);
            assertEquals(CurtainTileService.class.getName(), AddTileAnswer.asked.getClassName());
            assertEquals("result " + answer[0], str(answer[1]), Host.toast());
        }
    }

    @Test
    public void backupExportsThenImportsTheSettings() throws Exception {
        launch();
        CurtainPrefs.setLevel(a, 2);
        CurtainPrefs.setMode(a, CurtainPrefs.MODE_OVERLAY_NO_FOCUS);
        CurtainPrefs.setPocket(a, true);
        File file = new File(a.getCacheDir(), "backup.json");
        click(R.id.row_backup);
        // Item 0 of the backup list is export, which asks for a file to create.
        dialog().getListView().performItemClick(null, 0, 0);
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.getAction());
        // The activity receives the picker's answer with a file in the cache directory standing as
        // the chosen document.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertEquals("已导出", Host.toast());

        // Settings are changed after the export so the import can be seen to restore them.
        CurtainPrefs.setLevel(a, 5);
        CurtainPrefs.setMode(a, CurtainPrefs.MODE_OVERLAY_FOCUS);
        CurtainPrefs.setPocket(a, false);
        click(R.id.row_backup);
        // Item 1 is import; it asks for confirmation before it opens a picker.
        dialog().getListView().performItemClick(null, 1, 1);
        press(AlertDialog.BUTTON_POSITIVE);
        pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertEquals("已导入 5 项配置", Host.toast());
        assertEquals(2, CurtainPrefs.level(a));
        assertEquals(CurtainPrefs.MODE_OVERLAY_NO_FOCUS, CurtainPrefs.mode(a));
        assertTrue(CurtainPrefs.pocket(a));

        // The same picker result is replayed after the file is overwritten with text that is not
        // JSON, so the import has to fail.
        Files.write(file.toPath(), "not json".getBytes());
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertTrue(Host.toast(), Host.toast().startsWith("导入失败："));
    }
}
