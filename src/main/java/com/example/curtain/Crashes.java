/*
 * Keeps the most recent uncaught exception in one text file under the app's files directory, and
 * lets later code read or delete it. install wraps whatever default handler was already set, so
 * the report is written first and the earlier handler still runs after it. last and clear build
 * the same path from DIR and FILE, so all three methods share that one file.
 */
package com.example.curtain;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 未捕获异常收集。把最近一次崩溃堆栈写到 filesDir/crash/last.txt。
 */
public final class Crashes {

    private static final String DIR = "crash";
    private static final String FILE = "last.txt";

    private Crashes() {}

    /** 安装异常捕获；写完日志后交回原来的处理器。 */
    public static void install(final Context context) {
        // Captured before the replacement so the chain can continue; without it the crash would
        // never reach the earlier or platform handling.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            // Any failure while writing is swallowed, so the earlier handler is still called.
            try {
                write(context, t, e);
            } catch (Throwable ignored) {
                // 写入失败时忽略
            }
            if (previous != null) previous.uncaughtException(t, e);
        });
    }

    private static void write(Context context, Thread t, Throwable e) {
        File dir = new File(context.getFilesDir(), DIR);
        // If the directory is missing and cannot be created, no report is written.
        if (!dir.exists() && !dir.mkdirs()) return;
        File f = new File(dir, FILE);
        // Passing false overwrites the file, so only the latest crash is ever kept.
        try (PrintWriter pw = new PrintWriter(new FileWriter(f, false))) {
            String ts = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
            pw.println("时间: " + ts);
            pw.println("版本: " + Updater.currentVersionName(context) + " (" + Updater.currentVersionCode(context) + ")");
            pw.println("设备: " + Build.MANUFACTURER + " " + Build.MODEL + " / Android " + Build.VERSION.RELEASE);
            pw.println("线程: " + (t == null ? "?" : t.getName()));
            pw.println();
            e.printStackTrace(pw);
        } catch (Throwable ignored) { }
    }

    /** 取出上次崩溃日志的文本；没有或读取失败返回 null。 */
    public static String last(Context context) {
        File f = new File(new File(context.getFilesDir(), DIR), FILE);
        if (!f.isFile()) return null;
        try {
            // The text is trimmed, so a file holding only whitespace counts as having no log.
            String s = new String(Files.readAllBytes(f.toPath()), "UTF-8").trim();
            return s.isEmpty() ? null : s;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** 清掉崩溃日志。 */
    public static void clear(Context context) {
        new File(new File(context.getFilesDir(), DIR), FILE).delete();
    }
}
