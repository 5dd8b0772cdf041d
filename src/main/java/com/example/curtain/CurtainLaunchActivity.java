/*
 * A pass-through activity: without overlay permission it opens MainActivity, otherwise it hands
 * off to CurtainRouter.start, and either way it finishes at once.
 */
package com.example.curtain;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

/**
 * 启动黑幕的入口 Activity。没有悬浮窗权限时打开主页，否则启动黑幕；
 * 随后立即无动画地 finish 自己。
 */
public class CurtainLaunchActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!Settings.canDrawOverlays(this)) {
            Intent main = new Intent(this, MainActivity.class);
            main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(main);
        } else {
            CurtainRouter.start(this);
        }
        finish();
        // Zero animations keep the activity's brief appearance from showing.
        overridePendingTransition(0, 0);
    }
}
