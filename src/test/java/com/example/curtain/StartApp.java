package com.example.curtain;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSettings;

/**
 * The README's start: launches MainActivity as the launcher would and saves its screen, then, with
 * overlay permission granted, presses the toggle and saves the curtain's window.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
public class StartApp {

    @After public void tearDown() { Host.stopAll(); }

    @Test
    public void start() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.png(main.getWindow().getDecorView(), "main");
        ShadowSettings.setCanDrawOverlays(true);
        main.findViewById(R.id.btn_toggle).performClick();
        Host.pump();
        shadowOf(Looper.getMainLooper()).idle();
        Host.png(Host.curtain(), "curtain");
    }
}
