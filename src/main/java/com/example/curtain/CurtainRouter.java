/*
 * Decides which of two implementations shows the dimming layer, and sends start, stop and refresh
 * requests to it as service intents. The accessibility route is used only when the stored mode
 * asks for it and this app's CurtainAccessibilityService is currently enabled. Every other case
 * goes to the foreground CurtainService. Each decision re-reads the preferences and the system's
 * list of enabled accessibility services, so nothing is cached between calls.
 */
package com.example.curtain;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.accessibility.AccessibilityManager;

/**
 * 启动 / 停止 / 重启分发：mode==MODE_ACCESSIBILITY 且无障碍服务已启用 → Ⅱ，否则 → Ⅰ。
 */
public final class CurtainRouter {

    private CurtainRouter() {}

    private static final long RESTART_DELAY_MS = 350L;

    public static final String ACTION_START = "com.example.curtain.action.START";
    public static final String ACTION_STOP = "com.example.curtain.action.STOP";
    public static final String ACTION_REFRESH = "com.example.curtain.action.REFRESH";

    public static boolean isRunning(Context c) { return CurtainPrefs.isRunning(c); }

    public static boolean accessibilityEnabled(Context c) {
        AccessibilityManager am = (AccessibilityManager) c.getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (am == null) return false;
        // An enabled service counts only if both its package and its class name match this app's
        // accessibility service; entries without resolve or service info are skipped.
        String targetClass = CurtainAccessibilityService.class.getName();
        for (AccessibilityServiceInfo info : am.getEnabledAccessibilityServiceList(
                AccessibilityServiceInfo.FEEDBACK_ALL_MASK)) {
            ResolveInfo ri = info.getResolveInfo();
            if (ri == null || ri.serviceInfo == null) continue;
            if (c.getPackageName().equals(ri.serviceInfo.packageName)
                    && targetClass.equals(ri.serviceInfo.name)) {
                return true;
            }
        }
        return false;
    }

    /** UI 展示与启动路由的共同判据：mode 保留 Ⅱ 且服务已启用时才算用 Ⅱ。 */
    public static boolean useAccessibility(Context c) {
        return CurtainPrefs.mode(c) == CurtainPrefs.MODE_ACCESSIBILITY && accessibilityEnabled(c);
    }

    /** 实际启用的变暗模式；Ⅱ 未生效时视为回退到 Ⅰ 默认。 */
    public static int effectiveMode(Context c) {
        int m = CurtainPrefs.mode(c);
        // For example, stored mode 2 with the service disabled reports 0, the overlay-with-focus
        // mode.
        if (m == CurtainPrefs.MODE_ACCESSIBILITY && !accessibilityEnabled(c)) {
            return CurtainPrefs.MODE_DEFAULT;
        }
        return m;
    }

    /** mode 选 Ⅱ 但服务被关掉，UI 需提示回退。 */
    public static boolean isFallback(Context c) {
        return CurtainPrefs.mode(c) == CurtainPrefs.MODE_ACCESSIBILITY && !accessibilityEnabled(c);
    }

    public static void start(Context c) {
        if (useAccessibility(c)) {
            Intent i = new Intent(c, CurtainAccessibilityService.class).setAction(ACTION_START);
            c.startService(i);
        } else {
            Intent i = new Intent(c, CurtainService.class).setAction(ACTION_START);
            // startForegroundService is paired with CurtainService calling startForeground in its
            // onCreate.
            c.startForegroundService(i);
        }
    }

    public static void stop(Context c) {
        // Stops both implementations regardless of mode, so a mode change between start and stop
        // still tears down whichever one is showing; the running flag is cleared last, even when
        // stopService throws.
        if (accessibilityEnabled(c)) {
            Intent i = new Intent(c, CurtainAccessibilityService.class).setAction(ACTION_STOP);
            c.startService(i);
        }
        try {
            c.stopService(new Intent(c, CurtainService.class));
        } catch (Throwable ignore) {}
        CurtainPrefs.setRunning(c, false);
    }

    public static void toggle(Context c) {
        if (isRunning(c)) stop(c); else start(c);
    }

    /** running 时停止后延迟按当前模式重新启动，否则什么都不做。 */
    public static void restartForMode(Context c) {
        if (!isRunning(c)) return;
        final Context app = c.getApplicationContext();
        stop(app);
        // stop() has just cleared the running flag, so the delayed start runs unless something
        // sets running again within the 350 ms. The callback uses the application context because
        // it runs after this call returns.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (!isRunning(app)) start(app);
        }, RESTART_DELAY_MS);
    }

    public static void refresh(Context c) {
        if (useAccessibility(c)) {
            Intent i = new Intent(c, CurtainAccessibilityService.class).setAction(ACTION_REFRESH);
            c.startService(i);
        }
        // The overlay service is refreshed only while its overlay is showing, which requires a
        // live instance, so this never starts CurtainService from scratch.
        if (CurtainService.isShowing(c)) {
            Intent i = new Intent(c, CurtainService.class).setAction(ACTION_REFRESH);
            c.startForegroundService(i);
        }
    }
}
