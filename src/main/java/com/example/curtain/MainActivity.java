/*
 * Binds the settings screen to CurtainPrefs, CurtainRouter and CountdownScheduler. Sliders, mode
 * radios and countdown chips write preferences and then ask the router to refresh, restart, start
 * or stop. refreshState reads permission status and the router's effective mode back into the
 * views. While the activity is resumed, a main-looper handler redraws the remaining countdown once
 * a second, and a preference listener registered in onCreate and dropped in onDestroy keeps the
 * hint in step with the "running" key. Backup export and import results return through
 * onActivityResult, and an import recreates the activity so every control rereads the stored
 * values.
 */
package com.example.curtain;

import android.Manifest;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

/**
 * 主设置页：展示各项权限的就绪状态、亮度/超时调节、模式切换、快开磁贴、
 * 定时关闭以及配置的备份与恢复。
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Filled only by refreshState: each shows granted or missing, coloured with state_ok,
     * state_warn or state_muted.
     */
    private TextView tvOverlayState, tvAccessibilityState, tvUsageState, tvNotifState;
    private TextView tvModeDesc, tvAboutSubtitle;
    private TextView tvCountdownState;
    private Button btnCountdownCancel;
    private TextView tvLevelValue, tvTimeoutValue, tvMode, tvHint;
    private Button btnToggle;
    private SeekBar sbLevel, sbTimeout;
    private RadioGroup rgMode;
    /**
     * True only while refreshState checks a radio from code, so the radio listener can tell that
     * change apart from a user tap.
     */
    private boolean syncingMode;
    /**
     * Kept so onDestroy unregisters the same listener; it stays null if onCreate never reached the
     * CurtainPrefs.get call.
     */
    private SharedPreferences prefs;

    /**
     * Registered as a field initializer so it exists before the activity starts, as the androidx
     * result API requires. The callback ignores the grant flag and simply rereads every state.
     */
    private final ActivityResultLauncher<String> notifPermission =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), g -> refreshState());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        tvOverlayState = findViewById(R.id.tv_overlay_state);
        tvAccessibilityState = findViewById(R.id.tv_accessibility_state);
        tvUsageState = findViewById(R.id.tv_usage_state);
        tvNotifState = findViewById(R.id.tv_notif_state);
        tvLevelValue = findViewById(R.id.tv_level_value);
        tvTimeoutValue = findViewById(R.id.tv_timeout_value);
        tvMode = findViewById(R.id.tv_mode);
        tvHint = findViewById(R.id.tv_hint);
        btnToggle = findViewById(R.id.btn_toggle);
        sbLevel = findViewById(R.id.sb_level);
        sbTimeout = findViewById(R.id.sb_timeout);
        rgMode = findViewById(R.id.rg_mode);
        tvModeDesc = findViewById(R.id.tv_mode_desc);
        tvAboutSubtitle = findViewById(R.id.tv_about_subtitle);
        tvCountdownState = findViewById(R.id.tv_countdown_state);
        btnCountdownCancel = findViewById(R.id.btn_countdown_cancel);

        findViewById(R.id.btn_overlay_perm).setOnClickListener(v -> openOverlaySettings());
        findViewById(R.id.btn_accessibility_perm).setOnClickListener(v -> openAccessibilitySettings());
        findViewById(R.id.btn_usage_perm).setOnClickListener(
                v -> startActivitySafely(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)));
        findViewById(R.id.btn_notif_perm).setOnClickListener(v -> requestNotification());
        findViewById(R.id.btn_add_tile).setOnClickListener(v -> requestAddTile());
        findViewById(R.id.row_about).setOnClickListener(
                v -> startActivity(new Intent(this, AboutActivity.class)));
        findViewById(R.id.row_backup).setOnClickListener(v -> showBackupMenu());

        // versionName() yields "?" when the package lookup fails, so the subtitle always has a
        // value.
        tvAboutSubtitle.setText(getString(R.string.about_subtitle, versionName()));
        applyStatusBarAppearance();
        setupSliders();
        setupToggle();
        setupMode();
        setupCountdown();
        // The setup calls above read values through CurtainPrefs static helpers, so they do not
        // need this field yet.
        prefs = CurtainPrefs.get(this);
        prefs.registerOnSharedPreferenceChangeListener(prefListener);
    }

    /**
     * 跟随系统亮暗色同步状态栏/导航栏图标着色：亮色模式下深色图标，暗色模式下浅色图标。
     */
    private void applyStatusBarAppearance() {
        // UI_MODE_NIGHT_MASK isolates the night bits of uiMode; only NIGHT_YES counts as dark, so
        // an undefined night mode gets dark icons.
        boolean darkMode = (getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        WindowInsetsControllerCompat insets =
                WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        insets.setAppearanceLightStatusBars(!darkMode);
        insets.setAppearanceLightNavigationBars(!darkMode);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Permissions may have changed in a settings screen opened from here, so every state is
        // reread on return.
        refreshState();
        updateCountdownUi();
        // countdownTick reposts itself, so removing it before posting keeps a single one-second
        // chain; without this, each resume would add another chain.
        countdownHandler.removeCallbacks(countdownTick);
        countdownHandler.post(countdownTick);
    }

    @Override
    protected void onPause() {
        // Stops the self-reposting tick while the screen is not visible; onResume starts it again.
        countdownHandler.removeCallbacks(countdownTick);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // A null token removes every pending callback and message on countdownHandler, including a
        // queued tick.
        countdownHandler.removeCallbacksAndMessages(null);
        if (prefs != null) prefs.unregisterOnSharedPreferenceChangeListener(prefListener);
        super.onDestroy();
    }

    private void setupSliders() {
        // Progress 0..4 maps to levels 1..5, so a stored level 3 shows as progress 2 and dragging
        // to 4 stores level 5.
        sbLevel.setMax(4);
        sbLevel.setProgress(CurtainPrefs.level(this) - 1);
        tvLevelValue.setText(getString(R.string.level_format, CurtainPrefs.level(this)));
        sbLevel.setOnSeekBarChangeListener(new SimpleSeekListener() {
            // Only drags by the user are written to prefs; programmatic progress changes just
            // update the label.
            @Override public void onProgressChanged(SeekBar s, int p, boolean fromUser) {
                int level = p + 1;
                tvLevelValue.setText(getString(R.string.level_format, level));
                if (fromUser) CurtainPrefs.setLevel(MainActivity.this, level);
            }
            // The router is refreshed once when the drag ends, not on every step.
            @Override public void onStopTrackingTouch(SeekBar s) { CurtainRouter.refresh(MainActivity.this); }
        });

        // The range ends at the last index of TIMEOUT_MS, so every notch also indexes
        // TIMEOUT_LABEL_RES; both arrays must have the same length.
        sbTimeout.setMax(CurtainPrefs.TIMEOUT_MS.length - 1);
        sbTimeout.setProgress(CurtainPrefs.timeoutIndex(this));
        tvTimeoutValue.setText(CurtainPrefs.TIMEOUT_LABEL_RES[CurtainPrefs.timeoutIndex(this)]);
        sbTimeout.setOnSeekBarChangeListener(new SimpleSeekListener() {
            @Override public void onProgressChanged(SeekBar s, int p, boolean fromUser) {
                tvTimeoutValue.setText(CurtainPrefs.TIMEOUT_LABEL_RES[p]);
                if (fromUser) CurtainPrefs.setTimeoutIndex(MainActivity.this, p);
            }
            @Override public void onStopTrackingTouch(SeekBar s) { CurtainRouter.refresh(MainActivity.this); }
        });
    }

    // ---------------- 快开磁贴 ----------------

    private void requestAddTile() {
        // Below API 33 no in-app add-tile request is attempted, and only the manual instructions
        // are shown.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            Toast.makeText(this, R.string.add_tile_manual, Toast.LENGTH_LONG).show();
            return;
        }
        // 通过反射调用 StatusBarManager.requestAddTileService，失败时提示手动添加
        try {
            // The method is looked up at runtime. Any failure, such as a missing class or method
            // or an exception from invoke, ends in the catch block with the manual-add toast.
            Class<?> sbmClass = Class.forName("android.app.StatusBarManager");
            Object sbm = getSystemService("statusbar");
            Method m = sbmClass.getMethod("requestAddTileService", ComponentName.class, CharSequence.class,
                    Icon.class, Executor.class, Consumer.class);
            // The result callback is moved onto the UI thread before toasting; 1 (already added) and
            // 2 (added) count as success, while 0 (not added), 3 (dismissed) and errors fail.
            Consumer<Integer> cb = result -> runOnUiThread(() -> Toast.makeText(this,
                    result == 1 || result == 2 ? R.string.add_tile_ok : R.string.add_tile_fail,
                    Toast.LENGTH_SHORT).show());
            m.invoke(sbm, new ComponentName(this, CurtainTileService.class), getString(R.string.app_name),
                    Icon.createWithResource(this, R.drawable.ic_curtain), getMainExecutor(), cb);
        } catch (Throwable t) {
            Toast.makeText(this, R.string.add_tile_manual, Toast.LENGTH_LONG).show();
        }
    }

    // ---------------- 总开关 ----------------

    private void setupToggle() {
        btnToggle.setOnClickListener(v -> {
            // Pressing while running only stops the curtain; otherwise a start is attempted.
            if (CurtainRouter.isRunning(this)) {
                CurtainRouter.stop(this);
            } else {
                // Starting requires the overlay permission; without it the user is sent to that
                // settings page and nothing starts.
                if (!Settings.canDrawOverlays(this)) {
                    Toast.makeText(this, R.string.need_overlay, Toast.LENGTH_SHORT).show();
                    openOverlaySettings();
                    return;
                }
                CurtainRouter.start(this);
            }
            // Both branches refresh the button at once and reread the full state 300 ms later.
            refreshToggleButton();
            btnToggle.postDelayed(this::refreshState, 300);
        });
    }

    private void refreshToggleButton() {
        // The button label and the hint text both follow the router's running flag.
        boolean running = CurtainRouter.isRunning(this);
        btnToggle.setText(running ? R.string.btn_stop : R.string.btn_start);
        tvHint.setText(running ? R.string.hint_running : R.string.hint_idle);
    }

    /**
     * Missing overlay or accessibility is coloured state_warn, while missing usage access or
     * notifications uses the softer state_muted.
     */
    private void refreshState() {
        boolean overlay = Settings.canDrawOverlays(this);
        tvOverlayState.setText(overlay ? R.string.state_granted : R.string.state_missing);
        tvOverlayState.setTextColor(color(overlay ? R.color.state_ok : R.color.state_warn));

        boolean access = CurtainRouter.accessibilityEnabled(this);
        tvAccessibilityState.setText(access ? R.string.state_enabled : R.string.state_disabled);
        tvAccessibilityState.setTextColor(color(access ? R.color.state_ok : R.color.state_warn));

        boolean usage = ForegroundApp.hasUsageAccess(this);
        tvUsageState.setText(usage ? R.string.state_granted : R.string.state_missing);
        tvUsageState.setTextColor(color(usage ? R.color.state_ok : R.color.state_muted));

        boolean notif = notifGranted();
        tvNotifState.setText(notif ? R.string.state_granted : R.string.state_missing);
        tvNotifState.setTextColor(color(notif ? R.color.state_ok : R.color.state_muted));

        // The stored mode directly indexes MODE_RADIO_IDS and MODE_DESC_RES, so it must be 0, 1 or
        // 2.
        int mode = CurtainPrefs.mode(this);
        syncingMode = true;
        rgMode.check(MODE_RADIO_IDS[mode]);
        syncingMode = false;
        tvModeDesc.setText(CurtainPrefs.MODE_DESC_RES[mode]);
        // The header shows the router's effective mode, which can differ from the selected radio;
        // in fallback, a suffix is appended.
        String modeText = getString(modeTextRes(CurtainRouter.effectiveMode(this)));
        if (CurtainRouter.isFallback(this)) modeText += getString(R.string.mode_fallback);
        tvMode.setText(modeText);
        refreshToggleButton();
    }

    // ---------------- 模式切换 ----------------

    // 模式顺序：0=悬浮窗抢焦点, 1=悬浮窗不抢焦点, 2=无障碍
    private static final int[] MODE_RADIO_IDS = {R.id.rb_mode_overlay_focus, R.id.rb_mode_overlay_no_focus,
            R.id.rb_mode_accessibility};

    /**
     * The initial check happens before the listener is attached, so opening the screen does not
     * trigger a restart.
     */
    private void setupMode() {
        rgMode.check(MODE_RADIO_IDS[CurtainPrefs.mode(this)]);
        rgMode.setOnCheckedChangeListener((g, id) -> {
            if (syncingMode) return;                    // 程序同步选中不触发重建
            int mode = modeForRadio(id);
            // Unknown ids (-1) and reselection of the current mode return early, so the router
            // restarts only on a real change.
            if (mode < 0 || mode == CurtainPrefs.mode(this)) return;
            CurtainPrefs.setMode(this, mode);
            CurtainRouter.restartForMode(this);
            refreshState();
        });
    }

    /**
     * Reverse lookup of MODE_RADIO_IDS: rb_mode_accessibility gives 2, and an id not in the array
     * gives -1.
     */
    private static int modeForRadio(int radioId) {
        for (int i = 0; i < MODE_RADIO_IDS.length; i++) {
            if (MODE_RADIO_IDS[i] == radioId) return i;
        }
        return -1;
    }

    /**
     * Any value other than 1 or 2 is shown as the focus-stealing overlay mode.
     */
    private static int modeTextRes(int mode) {
        switch (mode) {
            case CurtainPrefs.MODE_OVERLAY_NO_FOCUS: return R.string.mode_overlay_no_focus;
            case CurtainPrefs.MODE_ACCESSIBILITY: return R.string.mode_accessibility;
            default: return R.string.mode_overlay_focus;
        }
    }

    // ---------------- 定时关闭（倒计时） ----------------

    private final android.os.Handler countdownHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * Redraws, then reschedules itself one second later, running until removeCallbacks stops it.
     */
    private final Runnable countdownTick = new Runnable() {
        @Override public void run() {
            updateCountdownUi();
            countdownHandler.postDelayed(this, 1000);
        }
    };

    private void setupCountdown() {
        // chipIds and minutes are paired by index, so chip_count_30 starts a 30-minute countdown.
        final int[] chipIds = {R.id.chip_count_5, R.id.chip_count_10, R.id.chip_count_15,
                R.id.chip_count_30, R.id.chip_count_45, R.id.chip_count_60};
        final int[] minutes = {5, 10, 15, 30, 45, 60};
        for (int i = 0; i < chipIds.length; i++) {
            final int m = minutes[i];
            com.google.android.material.chip.Chip chip = findViewById(chipIds[i]);
            chip.setOnClickListener(v -> startCountdown(m));
        }
        findViewById(R.id.btn_countdown_custom).setOnClickListener(v -> showCustomCountdown());
        btnCountdownCancel.setOnClickListener(v -> {
            CountdownScheduler.cancel(this);
            updateCountdownUi();
            Toast.makeText(this, R.string.countdown_cancelled, Toast.LENGTH_SHORT).show();
        });
        // A countdown left pending is rescheduled each time the screen is created, before its
        // state is drawn.
        CountdownScheduler.rescheduleIfNeeded(this);
        updateCountdownUi();
    }

    private void startCountdown(int minutes) {
        // The minutes are stored so the custom dialog offers them next time.
        CurtainPrefs.setCountdownMinutes(this, minutes);
        // The long literal keeps the product in long, so 45 minutes becomes 2,700,000 ms.
        CountdownScheduler.start(this, minutes * 60_000L);
        updateCountdownUi();
        Toast.makeText(this, getString(R.string.countdown_started, minutes), Toast.LENGTH_SHORT).show();
        // On API 31+ the countdown still starts without exact-alarm permission; the user is only
        // warned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
            if (am != null && !am.canScheduleExactAlarms()) {
                Toast.makeText(this, R.string.countdown_exact_missing, Toast.LENGTH_LONG).show();
            }
        }
    }

    private void showCustomCountdown() {
        final android.widget.EditText input = new android.widget.EditText(this);
        input.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        input.setHint(R.string.countdown_custom_hint);
        // Prefilled with the last minutes used, so confirming unchanged repeats that duration.
        input.setText(String.valueOf(CurtainPrefs.countdownMinutes(this)));
        new AlertDialog.Builder(this)
                .setTitle(R.string.countdown_custom_title)
                .setView(input)
                .setPositiveButton(R.string.countdown_custom_confirm, (d, w) -> {
                    int m;
                    // Empty, non-numeric or out-of-int input becomes -1 and is rejected by the
                    // range check below.
                    try { m = Integer.parseInt(input.getText().toString().trim()); }
                    catch (Throwable t) { m = -1; }
                    // Accepted range is 1 to 600 minutes inclusive, so 0 and 601 both show the
                    // invalid toast.
                    if (m < 1 || m > 600) {
                        Toast.makeText(this, R.string.countdown_custom_invalid, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    startCountdown(m);
                })
                .setNegativeButton(R.string.countdown_cancel, null)
                .show();
    }

    private void updateCountdownUi() {
        // Zero or less means no countdown is pending: idle text shows and the cancel button is
        // hidden.
        long remain = CountdownScheduler.remaining(this);
        if (remain > 0) {
            tvCountdownState.setText(getString(R.string.countdown_remaining, formatRemaining(remain)));
            btnCountdownCancel.setVisibility(View.VISIBLE);
        } else {
            tvCountdownState.setText(R.string.countdown_idle);
            btnCountdownCancel.setVisibility(View.GONE);
        }
    }

    static String formatRemaining(long ms) {
        // Example: 59,500 ms rounds up to 60 s and shows "01:00", while 1 ms shows "00:01".
        long totalSec = (ms + 999) / 1000;   // 向上取整，最后一秒不显示 0 秒
        // 3,725,000 ms gives 3725 s, so h=1, m=2, s=5 and the result is "1:02:05". Below one hour,
        // the hour part is dropped.
        long h = totalSec / 3600, m = (totalSec % 3600) / 60, s = totalSec % 60;
        // Locale.US keeps ASCII digits whatever the device locale is.
        if (h > 0) return String.format(Locale.US, "%d:%02d:%02d", h, m, s);
        return String.format(Locale.US, "%02d:%02d", m, s);
    }

    private boolean notifGranted() {
        // Before API 33 notifications need no runtime permission, so they count as granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true;
        return ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
    }

    private String versionName() {
        return Updater.currentVersionName(this);
    }

    // ---------------- 备份 / 导入导出 ----------------

    private void showBackupMenu() {
        // Item 0 exports directly; the other item imports only after a confirmation dialog.
        new AlertDialog.Builder(this)
                .setTitle("备份与恢复")
                .setItems(new CharSequence[]{"导出配置到文件", "从文件导入配置"}, (d, which) -> {
                    if (which == 0) {
                        Backup.startExport(this);
                    } else {
                        new AlertDialog.Builder(this)
                                .setTitle("导入会覆盖当前配置")
                                .setMessage("现有的亮度、模式、定时和外观会被文件里的内容替换。建议先导出一份。")
                                .setPositiveButton("继续导入", (dd, w) -> Backup.startImport(this))
                                .setNegativeButton("取消", null)
                                .show();
                    }
                })
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks or results without a URI are ignored for both request codes.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        // One request code writes Backup.dump to the chosen URI, and the other reads that URI and
        // restores it. Any exception is reported in a toast with its message.
        if (requestCode == Backup.REQUEST_EXPORT) {
            try {
                Backup.writeUri(this, uri, Backup.dump(this));
                Toast.makeText(this, "已导出", Toast.LENGTH_SHORT).show();
            } catch (Throwable t) {
                Toast.makeText(this, "导出失败：" + t.getMessage(), Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == Backup.REQUEST_IMPORT) {
            try {
                // restore returns how many entries it applied, and that count is shown to the
                // user.
                int n = Backup.restore(this, Backup.readUri(this, uri));
                Toast.makeText(this, "已导入 " + n + " 项配置", Toast.LENGTH_LONG).show();
                recreate();   // 重画一遍，让控件显示导入后的值
            } catch (Throwable t) {
                Toast.makeText(this, "导入失败：" + t.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    private void showAbout() {
        String body = getString(R.string.about_body) + "\n\n" + getString(R.string.about_version, versionName());
        new AlertDialog.Builder(this)
                .setTitle(R.string.about_title)
                .setMessage(body)
                .setPositiveButton(R.string.about_ok, null)
                .show();
    }

    private void requestNotification() {
        // On API 33+ the system dialog opens, and its result comes back through the
        // notifPermission callback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            notifPermission.launch(Manifest.permission.POST_NOTIFICATIONS);
        } else {
            Toast.makeText(this, R.string.notif_not_needed, Toast.LENGTH_SHORT).show();
        }
    }

    private void openOverlaySettings() {
        // The package URI opens this app's own overlay permission page rather than the general
        // list.
        startActivitySafely(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + getPackageName())));
    }

    private void openAccessibilitySettings() {
        // 已忽略电池优化时直接打开无障碍设置，否则先提示用户加入白名单
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // A missing PowerManager counts as not exempt, so the explanation dialog is shown.
        boolean whitelisted = pm != null && pm.isIgnoringBatteryOptimizations(getPackageName());
        if (whitelisted) {
            startActivitySafely(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("先把省电优化关掉")
                .setMessage("系统的省电策略会悄悄停用无障碍服务，幕布用一阵子就盖不住状态栏通常就是它干的。"
                        + "把幕布加进「不限制」或「无限制」名单后，被系统关掉的概率会低很多。")
                .setPositiveButton("加入白名单", (d, w) -> requestBatteryWhitelist())
                .setNegativeButton("直接开无障碍", (d, w) -> startActivitySafely(
                        new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)))
                .setNeutralButton("取消", null)
                .show();
    }

    private void requestBatteryWhitelist() {
        try {
            // Asks for the exemption for this package directly. If that throws, for example
            // because no activity handles it, the general optimization list opens instead.
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivity(intent);
        } catch (Exception e) {
            startActivitySafely(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
        }
    }

    /**
     * Any failure to launch shows a toast instead of crashing, because some devices lack these
     * settings screens.
     */
    private void startActivitySafely(Intent intent) {
        try {
            startActivity(intent);
        } catch (Throwable t) {
            Toast.makeText(this, getString(R.string.cannot_open_settings), Toast.LENGTH_SHORT).show();
        }
    }

    private int color(int res) {
        return ContextCompat.getColor(this, res);
    }

    /** 为拖动开始/结束回调提供空的默认实现。 */
    private abstract static class SimpleSeekListener implements SeekBar.OnSeekBarChangeListener {
        @Override public void onStartTrackingTouch(SeekBar s) { }
        @Override public void onStopTrackingTouch(SeekBar s) { }
    }

    /**
     * Field initializers run at construction, so this listener exists before onCreate registers
     * it. Only the "running" key triggers a redraw of the hint, whichever component writes it.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener prefListener =
            (sp, key) -> {
                if (CurtainPrefs.KEY_RUNNING.equals(key)) refreshToggleButton();
            };
}
