/*
 * The timed close ("定时关闭"): keeps the deadline in CurtainPrefs and sets an alarm for it. When the
 * alarm fires, Receiver clears the countdown and stops the curtain through CurtainRouter.
 */
package com.example.curtain;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * 定时关闭：到点后停止幕布。
 */
public final class CountdownScheduler {

    private CountdownScheduler() {}

    /** 从现在起 durationMs 后关闭幕布。 */
    public static void start(Context c, long durationMs) {
        // The deadline is an absolute wall-clock time, which matches RTC_WAKEUP. It is stored
        // before the alarm is set so that rescheduleIfNeeded can re-arm it later. For example,
        // durationMs 3_600_000 gives now plus one hour.
        long deadline = System.currentTimeMillis() + durationMs;
        CurtainPrefs.setCountdownDeadline(c, deadline);
        arm(c, deadline);
    }

    /** 距离结束还剩的毫秒数；未设置或已过期为 0。 */
    public static long remaining(Context c) {
        long deadline = CurtainPrefs.countdownDeadline(c);
        // A deadline of zero or less means no countdown is set. clearCountdown leaves the stored
        // value at 0.
        if (deadline <= 0) return 0L;
        // Once the deadline has passed this returns 0 instead of a negative number.
        return Math.max(0L, deadline - System.currentTimeMillis());
    }

    public static void cancel(Context c) {
        // The alarm is cancelled by an equal PendingIntent: the same Receiver component and
        // request code 0 that pendingIntent builds. This works because arm and cancel share that
        // method.
        CurtainPrefs.clearCountdown(c);
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am != null) am.cancel(pendingIntent(c));
    }

    /** 还没到点的倒计时重新设闹钟；已经过期的按到点处理。 */
    public static void rescheduleIfNeeded(Context c) {
        long deadline = CurtainPrefs.countdownDeadline(c);
        if (deadline <= 0) return;
        // If the deadline passed while no alarm fired, the curtain is stopped right away instead
        // of setting an alarm in the past.
        if (deadline > System.currentTimeMillis()) arm(c, deadline);
        else finish(c);
    }

    private static void finish(Context c) {
        // The deadline is cleared before stopping, so anything reacting to the stop already sees
        // remaining() as 0.
        CurtainPrefs.clearCountdown(c);
        CurtainRouter.stop(c);
    }

    private static void arm(Context c, long deadline) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        // Without an AlarmManager the deadline is only stored; nothing fires, and only
        // rescheduleIfNeeded can end it later.
        if (am == null) return;
        PendingIntent pi = pendingIntent(c);
        // Without exact-alarm permission the inexact form is used; MainActivity warns about it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms()) {
            // canScheduleExactAlarms exists only from Android S. The version check comes first and
            // short-circuits on older releases, where exact alarms need no permission.
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, deadline, pi);
        } else {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, deadline, pi);
        }
    }

    private static PendingIntent pendingIntent(Context c) {
        Intent i = new Intent(c, Receiver.class);
        // The request code is always 0 and FLAG_UPDATE_CURRENT is set. Every arm therefore
        // replaces the one pending alarm instead of adding a second, and cancel can find it.
        return PendingIntent.getBroadcast(c, 0, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** 闹钟到点。 */
    public static class Receiver extends BroadcastReceiver {
        @Override public void onReceive(Context c, Intent intent) {
            // A fired alarm takes the same path as an overdue deadline: clear the stored
            // countdown, then stop.
            finish(c);
        }
    }
}
