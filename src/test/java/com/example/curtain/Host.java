package com.example.curtain;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.graphics.Canvas;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/** Does the system's part under Robolectric: runs the services the app starts and stops, finds its windows. */
final class Host {
    private Host() {}

    static final Map<String, Service> live = new HashMap<>();

    static Application app() { return RuntimeEnvironment.getApplication(); }

    static String str(int id, Object... args) { return app().getString(id, args); }

    static String toast() { return ShadowToast.getTextOfLatestToast(); }

    static Intent nextActivity() { return shadowOf(app()).getNextStartedActivity(); }

    /** Runs what the main thread has due after ms more milliseconds. */
    static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /** Hands each started or stopped service intent to a live instance, creating or destroying it. */
    static void pump() throws Exception {
        ShadowApplication sa = shadowOf(app());
        for (Intent i; (i = sa.getNextStartedService()) != null; ) {
            String name = i.getComponent().getClassName();
            Service s = live.get(name);
            if (s == null) {
                s = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), i).create().get();
                live.put(name, s);
            }
            s.onStartCommand(i, 0, 1);
            if (shadowOf(s).isStoppedBySelf()) destroy(name);
        }
        for (Intent i; (i = sa.getNextStoppedService()) != null; ) destroy(i.getComponent().getClassName());
    }

    static void destroy(String name) {
        Service s = live.remove(name);
        if (s != null) s.onDestroy();
    }

    static void stopAll() {
        for (String name : live.keySet().toArray(new String[0])) destroy(name);
    }

    /** The curtain's window, or null when none is added. */
    static CurtainOverlayView curtain() {
        for (View v : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (v instanceof CurtainOverlayView) return (CurtainOverlayView) v;
        }
        return null;
    }

    /** Draws a window as the screen shows it (a window may reach past the screen's edges). */
    static void png(View v, String name) throws Exception {
        int w = app().getResources().getDisplayMetrics().widthPixels;
        int h = app().getResources().getDisplayMetrics().heightPixels;
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) v.getLayoutParams();
        int ww = lp.width > 0 ? lp.width : w, wh = lp.height > 0 ? lp.height : h;
        v.measure(View.MeasureSpec.makeMeasureSpec(ww, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(wh, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, ww, wh);
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(0xff4a6572);  // stands in for the app beneath the curtain
        Canvas canvas = new Canvas(bmp);
        canvas.translate(lp.x, lp.y);
        v.draw(canvas);
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
