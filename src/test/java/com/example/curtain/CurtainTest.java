/*
 * Robolectric tests of the curtain overlay and its hosts: the level and timeout buttons, hiding
 * the controls after the timeout, drag-to-close, pocket mode, the countdown panel, the
 * last-used-app icon, how CurtainRouter picks between CurtainService and the accessibility
 * service, and the service and quick-start lifecycle. start sends a router start command, pumps it
 * to the service, idles the looper and returns the shown curtain, or null. touch and drag feed
 * MotionEvents straight to the curtain, while tap goes through dispatchTouchEvent so the curtain
 * can intercept. Overlay permission is granted before each test, and everything is stopped after.
 */
package com.example.curtain;

import static com.example.curtain.Host.idle;
import static com.example.curtain.Host.str;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Process;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.view.accessibility.AccessibilityManager;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class CurtainTest {

    private final Application app = Host.app();

    @Before public void grant() { ShadowSettings.setCanDrawOverlays(true); }

    @After public void tearDown() { Host.stopAll(); }

    /**
     * Returns null when no curtain was shown. The accessibility test relies on this for a host
     * that is not yet connected.
     */
    private static CurtainOverlayView start() throws Exception {
        CurtainRouter.start(Host.app());
        Host.pump();
        idle(0);
        return Host.curtain();
    }

    private static String text(View root, int id) { return ((TextView) root.findViewById(id)).getText().toString(); }

    private static void touch(View v, int action, float y) {
        // Goes straight to the curtain's own onTouchEvent, bypassing children. x is fixed at 10
        // and only y matters.
        v.onTouchEvent(MotionEvent.obtain(0, 0, action, 10, y, 0));
    }

    /** A finger laid on the child and lifted, delivered to the curtain as the window would. */
    private static void tap(View root, int id) {
        View b = root.findViewById(id);
        int[] at = new int[2], base = new int[2];
        b.getLocationInWindow(at);
        root.getLocationInWindow(base);
        // This is the child's centre relative to the root. For example, a child at (100, 200) in a
        // root at (0, 50), sized 40 by 20, gives (120, 160).
        float x = at[0] - base[0] + b.getWidth() / 2f, y = at[1] - base[1] + b.getHeight() / 2f;
        // Dispatching through the root, rather than clicking the child, lets an intercepting
        // curtain swallow the tap, as pocket mode does.
        root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        idle(0);
    }

    /** A drag down by the given share of the curtain's height, then release. */
    private static void drag(View v, float share) {
        // Always starts at y 0. A share of 0.3 on a 1000-pixel curtain moves and releases at 300.
        touch(v, MotionEvent.ACTION_DOWN, 0);
        touch(v, MotionEvent.ACTION_MOVE, v.getHeight() * share);
        touch(v, MotionEvent.ACTION_UP, v.getHeight() * share);
    }

    private static int windows() {
        int n = 0;
        // Counts curtain views attached to the window manager, to show a second start adds no
        // window.
        for (View v : WindowManagerGlobal.getInstance().getWindowViews()) if (v instanceof CurtainOverlayView) n++;
        return n;
    }

    /**
     * These are the flags the window was added with. They show whether the curtain takes focus.
     */
    private static int flags(View v) { return ((WindowManager.LayoutParams) v.getLayoutParams()).flags; }

    private void enableAccessibility() {
        // A fake enabled-service entry whose package and class match CurtainAccessibilityService.
        // AccessibilityManager then reports it as enabled, which is what the router checks.
        ResolveInfo ri = new ResolveInfo();
        ri.serviceInfo = new ServiceInfo();
        ri.serviceInfo.packageName = app.getPackageName();
        ri.serviceInfo.name = CurtainAccessibilityService.class.getName();
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        info.setResolveInfo(ri);
        shadowOf((AccessibilityManager) app.getSystemService(Context.ACCESSIBILITY_SERVICE))
                .setEnabledAccessibilityServiceList(Collections.singletonList(info));
    }

    @Test
    public void levelAndTimeoutButtonsCycleAndStore() throws Exception {
        CurtainOverlayView v = start();
        v.findViewById(R.id.btn_level).performClick();
        assertEquals(1, CurtainPrefs.level(app));
        assertEquals(str(R.string.level_format, 1), text(v, R.id.btn_level));
        v.findViewById(R.id.btn_level).performClick();
        assertEquals(2, CurtainPrefs.level(app));
        // The timeout starts at index 1 and steps to 2. From 7, the highest index allowed by the
        // clamp, it wraps to 0.
        v.findViewById(R.id.btn_timeout).performClick();
        assertEquals(2, CurtainPrefs.timeoutIndex(app));
        assertEquals(str(R.string.timeout_1m), text(v, R.id.btn_timeout));
        CurtainPrefs.setTimeoutIndex(app, 7);
        v.findViewById(R.id.btn_timeout).performClick();
        assertEquals(0, CurtainPrefs.timeoutIndex(app));
    }

    @Test
    public void plainBlackAfterTheTimeoutUntilATouch() throws Exception {
        // With timeout index 0, the controls are still shown at 14 s and gone by 16 s. Afterwards
        // a single touch brings the bars back without stopping the curtain.
        CurtainPrefs.setTimeoutIndex(app, 0);
        CurtainOverlayView v = start();
        idle(14_000);
        assertEquals(View.VISIBLE, v.findViewById(R.id.center_group).getVisibility());
        idle(2_000);
        assertEquals(View.GONE, v.findViewById(R.id.top_bar).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.center_group).getVisibility());
        touch(v, MotionEvent.ACTION_DOWN, 0);
        assertEquals(View.VISIBLE, v.findViewById(R.id.bottom_bar).getVisibility());
        assertTrue(CurtainRouter.isRunning(app));
    }

    @Test
    public void dragPastAQuarterClosesAndAShorterOneDoesNot() throws Exception {
        CurtainOverlayView v = start();
        // The drag shares below need a laid-out height.
        assertTrue(v.getHeight() > 0);
        // A fifth of the height is below the quarter threshold, so the hint stays the same and the
        // curtain stays.
        drag(v, 0.2f);
        assertEquals(str(R.string.overlay_hint), text(v, R.id.tv_hint));
        assertSame(v, Host.curtain());
        touch(v, MotionEvent.ACTION_DOWN, 0);
        // At 0.3 of the height the hint already switches before release. Lifting the finger then
        // closes the curtain, and the service stops itself.
        touch(v, MotionEvent.ACTION_MOVE, v.getHeight() * 0.3f);
        assertEquals(str(R.string.overlay_release_to_close), text(v, R.id.tv_hint));
        touch(v, MotionEvent.ACTION_UP, v.getHeight() * 0.3f);
        assertNull(Host.curtain());
        assertFalse(CurtainRouter.isRunning(app));
        assertTrue(shadowOf(Host.live.get(CurtainService.class.getName())).isStoppedBySelf());
    }

    @Test
    public void pocketModeSwallowsTouchesUntilAFiveSecondHold() throws Exception {
        CurtainOverlayView v = start();
        // Turning pocket mode on marks the button with a check. Taps dispatched through the root
        // are then swallowed: the level stays 5, pocket stays on, and a half-height drag does not
        // close.
        v.findViewById(R.id.btn_pocket).performClick();
        assertTrue(CurtainPrefs.pocket(app));
        assertEquals("防误触 ✓", text(v, R.id.btn_pocket));
        tap(v, R.id.btn_level);
        tap(v, R.id.btn_pocket);
        assertEquals(5, CurtainPrefs.level(app));
        assertTrue(CurtainPrefs.pocket(app));
        drag(v, 0.5f);
        assertSame(v, Host.curtain());
        // A 4-second hold followed by release does not unlock. A further hold of 5 seconds unlocks
        // while the finger is still down, and after that a drag closes normally.
        touch(v, MotionEvent.ACTION_DOWN, 0);
        idle(4_000);
        touch(v, MotionEvent.ACTION_UP, 0);
        idle(2_000);
        assertTrue(CurtainPrefs.pocket(app));
        touch(v, MotionEvent.ACTION_DOWN, 0);
        idle(5_000);
        assertFalse(CurtainPrefs.pocket(app));
        assertEquals("防误触", text(v, R.id.btn_pocket));
        drag(v, 0.5f);
        assertNull(Host.curtain());
    }

    @Test
    public void countdownPanelPicksStartsAndCancels() throws Exception {
        CurtainOverlayView v = start();
        View panel = v.findViewById(R.id.countdown_panel);
        v.findViewById(R.id.tv_countdown).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        // The picker starts at 5 minutes. Plus gives 6, and eight minus clicks would reach -2 but
        // stop at 1.
        assertEquals("5 分钟", text(v, R.id.cd_value));
        v.findViewById(R.id.cd_plus).performClick();
        assertEquals("6 分钟", text(v, R.id.cd_value));
        for (int i = 0; i < 8; i++) v.findViewById(R.id.cd_minus).performClick();
        assertEquals("1 分钟", text(v, R.id.cd_value));
        v.findViewById(R.id.cd_preset_60).performClick();
        v.findViewById(R.id.cd_start).performClick();
        assertEquals(View.GONE, panel.getVisibility());
        // The shadow clock has not moved yet, so exactly 60 minutes remain. An hour or more is
        // shown as H:MM:SS, and less as MM:SS.
        assertEquals(60 * 60_000L, CountdownScheduler.remaining(app));
        assertEquals(str(R.string.countdown_overlay_format, "1:00:00"), text(v, R.id.tv_countdown));
        idle(2_000);  // the one-second tick redraws the time left
        assertEquals(str(R.string.countdown_overlay_format, "59:59"), text(v, R.id.tv_countdown));

        v.findViewById(R.id.tv_countdown).performClick();
        // Reopening the panel shows the last chosen 60 minutes, not the default 5.
        assertEquals("60 分钟", text(v, R.id.cd_value));
        // Off cancels the countdown and puts the placeholder label back.
        v.findViewById(R.id.cd_off).performClick();
        assertEquals(0, CountdownScheduler.remaining(app));
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals("＋ 倒计时", text(v, R.id.tv_countdown));
    }

    @Test
    public void iconShowsTheLastUsedOtherAppOrTheLock() throws Exception {
        // The other package gets a recognisable green icon. Last-used times rise with the index,
        // from the other app at now minus 50 s to the system UI package at now minus 20 s.
        // ForegroundApp still returns the other app, so the own app, "android" and the system UI
        // package are skipped even though they were used later.
        PackageInfo other = new PackageInfo();
        other.packageName = "com.other.reader";
        shadowOf(app.getPackageManager()).installPackage(other);
        Drawable icon = new ColorDrawable(0xff00ff00);
        shadowOf(app.getPackageManager()).setApplicationIcon("com.other.reader", icon);
        long now = ShadowSystem.currentTimeMillis();
        UsageStatsManager usm = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        String[] pkgs = {"com.other.reader", app.getPackageName(), "android", "com.android.systemui"};
        for (int i = 0; i < pkgs.length; i++) {
            shadowOf(usm).addUsageStats(UsageStatsManager.INTERVAL_DAILY, UsageStatsBuilder.newBuilder()
                    .setPackageName(pkgs[i]).setFirstTimeStamp(now - 60_000).setLastTimeStamp(now)
                    .setLastTimeUsed(now - 50_000 + i * 10_000).build());
        }
        assertEquals("com.other.reader", ForegroundApp.current(app).packageName);
        ImageView iv = start().findViewById(R.id.iv_icon);
        assertSame(icon, iv.getDrawable());
        CurtainRouter.stop(app);
        Host.pump();

        // Refusing the usage-stats app-op makes ForegroundApp return null, and the curtain falls
        // back to the lock icon.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
        assertNull(ForegroundApp.current(app));
        iv = start().findViewById(R.id.iv_icon);
        assertEquals(R.drawable.ic_lock, shadowOf(iv.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void accessibilityHostFollowsRouterCommandsOnceConnected() throws Exception {
        enableAccessibility();
        CurtainPrefs.setMode(app, CurtainPrefs.MODE_ACCESSIBILITY);
        // In accessibility mode with the service enabled, a start before onServiceConnected shows
        // nothing.
        assertNull(start());  // not yet connected: the command is dropped
        CurtainAccessibilityService service =
                (CurtainAccessibilityService) Host.live.get(CurtainAccessibilityService.class.getName());
        service.onServiceConnected();
        // Once connected, the accessibility service hosts the curtain as a non-focusable
        // accessibility overlay, and CurtainService is never started.
        CurtainOverlayView v = start();
        assertEquals(WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                ((WindowManager.LayoutParams) v.getLayoutParams()).type);
        assertNotEquals(0, flags(v) & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        assertTrue(CurtainRouter.isRunning(app));
        assertNull(Host.live.get(CurtainService.class.getName()));

        // Refresh goes to the running host as ACTION_REFRESH. The mode is unchanged, so the same
        // view stays.
        CurtainRouter.refresh(app);
        Intent refresh = shadowOf(app).peekNextStartedService();
        assertEquals(CurtainRouter.ACTION_REFRESH, refresh.getAction());
        Host.pump();
        assertSame(v, Host.curtain());

        CurtainRouter.stop(app);
        Host.pump();
        assertNull(Host.curtain());
        assertFalse(CurtainRouter.isRunning(app));
    }

    @Test
    public void routerPicksTheHostByModeAndAccessibility() throws Exception {
        // Accessibility mode is chosen but the service is not enabled, so the router falls back to
        // the default mode and starts CurtainService.
        CurtainPrefs.setMode(app, CurtainPrefs.MODE_ACCESSIBILITY);
        assertEquals(CurtainPrefs.MODE_DEFAULT, CurtainRouter.effectiveMode(app));
        assertTrue(CurtainRouter.isFallback(app));
        CurtainRouter.start(app);
        assertEquals(CurtainService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Enabling the service makes the chosen mode take effect, and start now targets the
        // accessibility service.
        enableAccessibility();
        assertEquals(CurtainPrefs.MODE_ACCESSIBILITY, CurtainRouter.effectiveMode(app));
        assertFalse(CurtainRouter.isFallback(app));
        CurtainRouter.start(app);
        assertEquals(CurtainAccessibilityService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Stop reaches both hosts, whatever the mode.
        CurtainPrefs.setRunning(app, true);
        CurtainPrefs.setMode(app, CurtainPrefs.MODE_OVERLAY_NO_FOCUS);
        CurtainRouter.stop(app);
        assertEquals(CurtainRouter.ACTION_STOP, shadowOf(app).getNextStartedService().getAction());
        assertEquals(CurtainService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(CurtainRouter.isRunning(app));
        // Refresh starts no overlay service that isn't showing.
        CurtainRouter.refresh(app);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void overlayServiceShowsOneWindowAndRebuildsForTheMode() throws Exception {
        // A second start reuses the one window. The default mode is focusable. Switching to the
        // no-focus mode and refreshing replaces the view with a non-focusable one, while the
        // curtain keeps running.
        CurtainOverlayView first = start();
        start();
        assertEquals(1, windows());
        assertEquals(0, flags(first) & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        CurtainPrefs.setMode(app, CurtainPrefs.MODE_OVERLAY_NO_FOCUS);
        CurtainRouter.refresh(app);
        Host.pump();
        assertEquals(1, windows());
        assertNotSame(first, Host.curtain());
        assertNotEquals(0, flags(Host.curtain()) & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        assertTrue(CurtainRouter.isRunning(app));
    }

    @Test
    public void overlayServiceRestartsOnlyWhileRunningAndNeedsPermission() {
        CurtainService s = Robolectric.setupService(CurtainService.class);
        // A null intent is what a system restart delivers. With running false the service stops
        // itself and shows nothing.
        s.onStartCommand(null, 0, 1);
        assertTrue(shadowOf(s).isStoppedBySelf());
        assertNull(Host.curtain());
        s.onDestroy();

        CurtainPrefs.setRunning(app, true);
        s = Robolectric.setupService(CurtainService.class);
        // With running true the same null-intent start restores the curtain, and onDestroy removes
        // it.
        s.onStartCommand(null, 0, 1);
        assertFalse(shadowOf(s).isStoppedBySelf());
        assertNotNull(Host.curtain());
        s.onDestroy();
        assertNull(Host.curtain());

        ShadowSettings.setCanDrawOverlays(false);
        s = Robolectric.setupService(CurtainService.class);
        // Without overlay permission even an explicit ACTION_START makes the service stop itself.
        s.onStartCommand(new Intent(CurtainRouter.ACTION_START), 0, 1);
        assertTrue(shadowOf(s).isStoppedBySelf());
        assertNull(Host.curtain());
        s.onDestroy();
    }

    @Test
    public void quickStartOpensSettingsWithoutPermissionElseStartsTheCurtain() {
        // Without permission the quick-start activity opens MainActivity and starts no service.
        // With permission it sends ACTION_START and opens nothing. It finishes in both cases.
        ShadowSettings.setCanDrawOverlays(false);
        CurtainLaunchActivity a = Robolectric.buildActivity(CurtainLaunchActivity.class).create().get();
        assertTrue(a.isFinishing());
        assertEquals(MainActivity.class.getName(), Host.nextActivity().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService());

        ShadowSettings.setCanDrawOverlays(true);
        a = Robolectric.buildActivity(CurtainLaunchActivity.class).create().get();
        assertTrue(a.isFinishing());
        assertNull(Host.nextActivity());
        assertEquals(CurtainRouter.ACTION_START, shadowOf(app).getNextStartedService().getAction());
    }
}
