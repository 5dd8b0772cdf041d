/*
 * Wraps one full-screen black window added through WindowManager; the caller picks the window type
 * and supplies an exit callback. show builds a CurtainOverlayView, adds it with the parameters
 * from buildParams, then applies the immersive flags; hide and rebuildIfNeeded both remove the
 * window through detach. The view field doubles as the showing flag. focusNeeded records the focus
 * choice made at show time, so rebuildIfNeeded can tell when CurtainRouter's effective mode has
 * changed. A successful show sets the running flag in CurtainPrefs and hide clears it.
 */
package com.example.curtain;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

/**
 * 全屏黑幕 overlay 的封装。承载方只需提供 windowType，黑幕本身行为一致。
 */
public final class CurtainOverlay {

    private static final String TAG = "CurtainOverlay";

    public interface OnExitListener { void onExit(); }

    private final Context context;
    private final WindowManager windowManager;
    private final int windowType;
    private final OnExitListener exitListener;

    private CurtainOverlayView view;
    // 建 view 时锁定的 focus 需求
    private boolean focusNeeded;

    public CurtainOverlay(Context context, int windowType, OnExitListener exitListener) {
        // The application context is stored, so the overlay does not keep the host service or
        // activity referenced.
        this.context = context.getApplicationContext();
        this.windowType = windowType;
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        this.exitListener = exitListener;
    }

    public boolean isShowing() { return view != null; }

    /**
     * 显示黑幕。成功返回 true；如果已经在显示直接返回 true；windowManager 为 null
     * 或 addView 抛异常时返回 false。
     */
    public boolean show() {
        // Repeated calls never add a second window.
        if (view != null) return true;
        if (windowManager == null) return false;
        CurtainOverlayView v = new CurtainOverlayView(context);
        int extra = oversizePx();
        // The view gets the same margin that buildParams adds on each side of the window.
        v.setExtraEdgeInset(extra);
        v.setOnExitListener(() -> exitListener.onExit());
        // The last used app's icon, or the lock icon when usage access is missing or finds none.
        ForegroundApp.Info app = ForegroundApp.current(context);
        v.setAppIcon(app == null ? null : app.icon, app == null ? null : app.label);
        // Recorded before addView so it matches the flags that buildParams computes right after.
        this.focusNeeded = wantFocus();
        try {
            windowManager.addView(v, buildParams());
        } catch (Throwable e) {
            Log.e(TAG, "addView 失败（windowType=" + windowType + "）", e);
            return false;
        }
        // Assigned only after addView succeeds, so a failed add leaves isShowing false and a later
        // show tries again.
        this.view = v;
        applySystemUi(v);
        CurtainPrefs.setRunning(context, true);
        return true;
    }

    /** 移除黑幕并清除运行标记。 */
    public void hide() {
        detach();
        CurtainPrefs.setRunning(context, false);
    }

    /** 正在显示且 focus 需求与建 view 时不同，则重建窗口。 */
    public void rebuildIfNeeded() {
        if (view == null) return;
        if (focusNeeded != wantFocus()) {
            // Uses detach rather than hide, so the running flag in prefs is not cleared during the
            // rebuild.
            detach();
            show();
        }
    }

    private void detach() {
        // The field is cleared before removal, so even if removeViewImmediate throws, the overlay
        // counts as hidden.
        CurtainOverlayView v = view;
        view = null;
        if (v != null) {
            try { windowManager.removeViewImmediate(v); } catch (Throwable ignored) { }
        }
    }

    public void refresh() {
        if (view != null) view.refreshFromPrefs();
    }

    // ---------- 内部：窗口参数 / 沉浸式 ----------

    /** 把窗口向四周 OVERSIZE_DP 扩出屏幕边缘。 */
    private static final int OVERSIZE_DP = 48;

    private int oversizePx() {
        float density = context.getResources().getDisplayMetrics().density;
        // Example: at density 2.75 the margin is 48 × 2.75 = 132 px, truncated toward zero.
        return (int) (OVERSIZE_DP * density);
    }

    /** 仅 TYPE_APPLICATION_OVERLAY 且当前 effectiveMode 为 0 时，窗口不挂 FLAG_NOT_FOCUSABLE。 */
    private boolean wantFocus() {
        return windowType == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                && CurtainRouter.effectiveMode(context) == CurtainPrefs.MODE_OVERLAY_FOCUS;
    }

    private WindowManager.LayoutParams buildParams() {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int extra = oversizePx();
        boolean focus = wantFocus();
        int flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL                 // 允许事件传递
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
        // A window without focus gets no key events; these go to the window beneath it instead.
        if (!focus) flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

        // The window is widened by extra on every side: on a 1080×2400 screen with extra 132, it
        // is 1344×2664.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                dm.widthPixels + extra * 2,
                dm.heightPixels + extra * 2,
                windowType,
                flags,
                PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.TOP | Gravity.START;
        // Negative offsets move the top-left corner off screen by extra, so the overflow is equal
        // on all four edges.
        lp.x = -extra;
        lp.y = -extra;
        lp.alpha = 1.0f;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Short-edges mode lets the window extend into a display cutout.
            lp.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Zero inset types means the window is not shrunk to fit the status or navigation
            // bars.
            lp.setFitInsetsTypes(0);
        }
        return lp;
    }

    private void applySystemUi(View v) {
        // The legacy flags cover older versions; on R and later, the insets controller below also
        // hides the bars.
        v.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController c = v.getWindowInsetsController();
            if (c != null) {
                c.hide(WindowInsets.Type.systemBars());
                // A swipe from an edge shows the bars temporarily, and then they hide again.
                c.setSystemBarsBehavior(
                        WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        }
    }
}
