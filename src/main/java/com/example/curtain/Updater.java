/*
 * Reads the installed package's version for the crash log.
 */
package com.example.curtain;

import android.content.Context;
import android.content.pm.PackageInfo;

import androidx.core.content.pm.PackageInfoCompat;

/**
 * 当前安装版本的版本名与版本号。
 */
public final class Updater {

    private Updater() {}

    /** 版本名；查询失败时为 "?"。 */
    public static String currentVersionName(Context context) {
        // Any failure, such as the package lookup throwing, yields the fallback instead of
        // propagating.
        try {
            return info(context).versionName;
        } catch (Throwable t) {
            return "?";
        }
    }

    /** 版本号；查询失败时为 -1。 */
    public static long currentVersionCode(Context context) {
        try {
            // PackageInfoCompat combines the major and minor version codes into one long on every
            // API level.
            return PackageInfoCompat.getLongVersionCode(info(context));
        } catch (Throwable t) {
            return -1L;
        }
    }

    private static PackageInfo info(Context context) throws Exception {
        // Flags 0 request no extra package details; only the version fields are read.
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    }
}
