/*
 * Hosts the curtain from an accessibility service. Once the system connects the service, it
 * creates a CurtainOverlay with the accessibility overlay window type. Intents delivered to
 * onStartCommand then stop, refresh or show that overlay according to their action. The overlay
 * field is the only state: it is null before connection and after destruction, and every path
 * checks it.
 */
package com.example.curtain;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

/**
 * 用无障碍服务作为黑幕的"宿主"。
 *
 * 黑幕视觉和行为复用 {@link CurtainOverlay}。
 */
public class CurtainAccessibilityService extends AccessibilityService {

    private static final String TAG = "CurtainA11y";

    private CurtainOverlay overlay;

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        // windowType 用 TYPE_ACCESSIBILITY_OVERLAY (2032)
        overlay = new CurtainOverlay(this, WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                () -> {
                    // 退出黑幕 = 隐藏 overlay
                    if (overlay != null) overlay.hide();
                });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Before the service is connected there is no overlay to drive, so the command is dropped.
        if (overlay == null) return START_NOT_STICKY;
        String action = intent == null ? null : intent.getAction();
        if (CurtainRouter.ACTION_STOP.equals(action)) {
            overlay.hide();
        } else if (CurtainRouter.ACTION_REFRESH.equals(action)) {
            overlay.refresh();
        } else {
            // 收到开启指令：没有悬浮窗权限时放弃显示
            if (!Settings.canDrawOverlays(this)) {
                Log.w(TAG, "没有悬浮窗权限，放弃显示");
                return START_NOT_STICKY;
            }
            if (!overlay.show()) {
                Log.w(TAG, "幕布显示失败");
            }
        }
        // Reached after stop and refresh as well as after a show attempt, whether or not that
        // attempt succeeded.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (overlay != null) {
            overlay.hide();
            overlay = null;
        }
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // 不处理事件，只承载黑幕
    }

    @Override
    public void onInterrupt() {
        // 同上
    }
}
