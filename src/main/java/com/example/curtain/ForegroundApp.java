/*
 * Finds the most recently used other app through UsageStatsManager and returns its package name,
 * label and icon. current() first checks the usage-access app op via hasUsageAccess(), then scans
 * the daily usage buckets, then resolves the winner through PackageManager. Any failure along the
 * way yields null rather than an exception.
 */
package com.example.curtain;

import android.app.AppOpsManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Process;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

/**
 * 查询前台应用。需要使用情况访问权限（特殊权限，需用户授予）。
 */
public final class ForegroundApp {

    private ForegroundApp() {}

    public static final class Info {
        /** 包名。 */
        public final String packageName;
        /** 应用显示的名字。 */
        public final String label;
        /** 应用图标。 */
        public final Drawable icon;

        Info(String packageName, String label, Drawable icon) {
            this.packageName = packageName;
            this.label = label;
            this.icon = icon;
        }
    }

    public static boolean hasUsageAccess(@NonNull Context context) {
        try {
            AppOpsManager aom = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            if (aom == null) return false;
            int mode = aom.checkOpNoThrow(
                    AppOpsManager.OPSTR_GET_USAGE_STATS,
                    Process.myUid(),
                    context.getPackageName());
            // Only MODE_ALLOWED counts, so the default op mode and errors both read as no access.
            return mode == AppOpsManager.MODE_ALLOWED;
        } catch (Throwable ignore) {
            return false;
        }
    }

    /**
     * 最近 6 小时里最后使用的应用信息；权限未开或没查到返回 null。
     * 过滤掉本应用、"android" 与系统界面。
     */
    @Nullable
    public static Info current(@NonNull Context context) {
        if (!hasUsageAccess(context)) return null;
        try {
            UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
            if (usm == null) return null;
            long end = System.currentTimeMillis();
            // 6 × 3,600,000 ms = 21,600,000 ms, a six-hour window ending now.
            long begin = end - 6L * 3600_000L;
            List<UsageStats> stats = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, begin, end);
            if (stats == null || stats.isEmpty()) return null;
            String self = context.getPackageName();
            UsageStats latest = null;
            for (UsageStats s : stats) {
                String pkg = s.getPackageName();
                if (self.equals(pkg)) continue;
                if ("android".equals(pkg) || "com.android.systemui".equals(pkg)) continue;
                // The same package can appear in several daily buckets; the entry with the latest
                // last-used time wins, and strict greater-than keeps the first one on ties.
                if (latest == null || s.getLastTimeUsed() > latest.getLastTimeUsed()) {
                    latest = s;
                }
            }
            if (latest == null) return null;

            PackageManager pm = context.getPackageManager();
            // Throws if the package has been uninstalled since it was used; the catch below then
            // returns null.
            ApplicationInfo ai = pm.getApplicationInfo(latest.getPackageName(), 0);
            String label = pm.getApplicationLabel(ai).toString();
            Drawable icon = pm.getApplicationIcon(ai);
            return new Info(latest.getPackageName(), label, icon);
        } catch (Throwable ignore) {
            return null;
        }
    }
}
