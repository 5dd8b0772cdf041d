/*
 * Reads and writes the app's settings in one private SharedPreferences file, and holds the
 * constant tables that map stored indexes to alpha values, timeouts and string resources. Every
 * getter reads through get() with a default. The int settings are clamped on both read and write,
 * so an out-of-range stored value never comes back as an index. Writes use apply(), which writes
 * to disk in the background while later reads in the same process see the new value at once.
 */
package com.example.curtain;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 应用配置项，保存在名为 {@link #FILE} 的 SharedPreferences 中。
 */
public final class CurtainPrefs {

    private CurtainPrefs() {}

    public static final String FILE = "curtain";

    public static final String KEY_POCKET = "pocket";
    public static final String KEY_COUNTDOWN_DEADLINE = "countdown_deadline";
    public static final String KEY_COUNTDOWN_MINUTES = "countdown_minutes";
    public static final String KEY_LEVEL = "level";
    public static final String KEY_TIMEOUT = "timeout";
    public static final String KEY_RUNNING = "running";
    public static final String KEY_MODE = "mode";

    /** 五档变暗等级，每档对应一个边缘透明度。 */
    public static final int LEVEL_MIN = 1;
    public static final int LEVEL_MAX = 5;
    /**
     * Five entries, one per level from LEVEL_MIN to LEVEL_MAX, so its length must stay equal to
     * LEVEL_MAX - LEVEL_MIN + 1.
     */
    public static final int[] EDGE_ALPHA = {60, 110, 160, 200, 235};
    public static final int CENTER_ALPHA_RATIO_PERCENT = 60;

    /** 3 个变暗模式。 */
    public static final int MODE_DEFAULT = 0;               // 默认（=Ⅰ）
    /**
     * Shares the value 0 with MODE_DEFAULT, so the default mode is this one.
     */
    public static final int MODE_OVERLAY_FOCUS = 0;         // Ⅰ 服务 + 悬浮窗获得焦点
    public static final int MODE_OVERLAY_NO_FOCUS = 1;      // Ⅰ 服务 + 悬浮窗不获得焦点
    public static final int MODE_ACCESSIBILITY = 2;         // Ⅱ 无障碍服务

    /** 可选的超时时长（毫秒），最后一项表示永不。 */
    public static final long[] TIMEOUT_MS = {
            15L * 1000L,
            30L * 1000L,
            60L * 1000L,
            120L * 1000L,
            300L * 1000L,
            600L * 1000L,
            1800L * 1000L,
            Long.MAX_VALUE,
    };
    /**
     * Parallel to TIMEOUT_MS: index i labels TIMEOUT_MS[i], so both arrays must grow and shrink
     * together.
     */
    public static final int[] TIMEOUT_LABEL_RES = {
            R.string.timeout_15s,
            R.string.timeout_30s,
            R.string.timeout_1m,
            R.string.timeout_2m,
            R.string.timeout_5m,
            R.string.timeout_10m,
            R.string.timeout_30m,
            R.string.timeout_never,
    };

    /** 卡片标题。 */
    public static final int[] MODE_TITLE_RES = {
            R.string.mode_overlay_focus_title,
            R.string.mode_overlay_no_focus_title,
            R.string.mode_accessibility_title,
    };
    /** 卡片副标题。 */
    public static final int[] MODE_DESC_RES = {
            R.string.mode_overlay_focus_desc,
            R.string.mode_overlay_no_focus_desc,
            R.string.mode_accessibility_desc,
    };

    public static SharedPreferences get(Context c) {
        // Goes through the application context, so every caller reaches the same file whatever
        // Context it passes.
        return c.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public static boolean pocket(Context c) { return get(c).getBoolean(KEY_POCKET, false); }
    public static void setPocket(Context c, boolean v) { get(c).edit().putBoolean(KEY_POCKET, v).apply(); }

    public static int level(Context c) {
        // Defaults to LEVEL_MAX when nothing is stored; a stored 9 reads back as 5 and a stored 0
        // as 1.
        return clamp(get(c).getInt(KEY_LEVEL, LEVEL_MAX), LEVEL_MIN, LEVEL_MAX);
    }
    public static void setLevel(Context c, int v) {
        get(c).edit().putInt(KEY_LEVEL, clamp(v, LEVEL_MIN, LEVEL_MAX)).apply();
    }

    public static int timeoutIndex(Context c) {
        // Default index 1 selects 30 s; the upper bound follows TIMEOUT_MS.length - 1, which is 7,
        // the never entry.
        return clamp(get(c).getInt(KEY_TIMEOUT, 1), 0, TIMEOUT_MS.length - 1);
    }
    public static void setTimeoutIndex(Context c, int v) {
        get(c).edit().putInt(KEY_TIMEOUT, clamp(v, 0, TIMEOUT_MS.length - 1)).apply();
    }

    public static boolean isRunning(Context c) { return get(c).getBoolean(KEY_RUNNING, false); }
    public static void setRunning(Context c, boolean running) {
        get(c).edit().putBoolean(KEY_RUNNING, running).apply();
    }

    public static int mode(Context c) {
        // The valid range comes from MODE_TITLE_RES.length - 1, which is 2, so MODE_DESC_RES and
        // the MODE_ constants must match that array's size; a stored 5 reads as
        // MODE_ACCESSIBILITY.
        return clamp(get(c).getInt(KEY_MODE, MODE_DEFAULT), 0, MODE_TITLE_RES.length - 1);
    }
    public static void setMode(Context c, int v) {
        get(c).edit().putInt(KEY_MODE, clamp(v, 0, MODE_TITLE_RES.length - 1)).apply();
    }

    /** 倒计时结束时刻（epoch ms）。0 表示未设置。 */
    public static long countdownDeadline(Context c) {
        return get(c).getLong(KEY_COUNTDOWN_DEADLINE, 0L);
    }
    /** 保存倒计时结束时刻。负数按 0 保存。 */
    public static void setCountdownDeadline(Context c, long epochMs) {
        get(c).edit().putLong(KEY_COUNTDOWN_DEADLINE, Math.max(0L, epochMs)).apply();
    }
    /**
     * Removing the key rather than writing 0 makes countdownDeadline() fall back to its 0 default,
     * the same not-set value.
     */
    public static void clearCountdown(Context c) {
        get(c).edit().remove(KEY_COUNTDOWN_DEADLINE).apply();
    }
    /** 上次选择的倒计时长（分钟）。默认 30。 */
    public static int countdownMinutes(Context c) {
        // Both read and write clamp to 1..600 minutes, so a stored 0 reads as 1 and 1000 as 600.
        return clamp(get(c).getInt(KEY_COUNTDOWN_MINUTES, 30), 1, 600);
    }
    public static void setCountdownMinutes(Context c, int minutes) {
        get(c).edit().putInt(KEY_COUNTDOWN_MINUTES, clamp(minutes, 1, 600)).apply();
    }

    private static int clamp(int value, int min, int max) {
        // Assumes min <= max: the value is first capped at max, then raised to min.
        return Math.max(min, Math.min(max, value));
    }
}
