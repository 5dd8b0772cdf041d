/*
 * The application object: installs the crash log before any activity, service or tile runs.
 */
package com.example.curtain;

import android.app.Application;

public class CurtainApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Crashes.install(this);
    }
}
