/*
 * The about page: app name, installed version and the crash row. The row says whether Crashes holds
 * a log; tapping it then shows the log in a dialog whose button clears it.
 */
package com.example.curtain;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * 关于页：名称、版本与崩溃日志。
 */
public class AboutActivity extends AppCompatActivity {

    private TextView tvCrashState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        Toolbar toolbar = findViewById(R.id.aboutToolbar);
        toolbar.setNavigationOnClickListener(v -> finish());
        ((TextView) findViewById(R.id.tvAppName)).setText(R.string.app_name);
        ((TextView) findViewById(R.id.tvAppVersion)).setText(
                getString(R.string.about_version, Updater.currentVersionName(this)));
        tvCrashState = findViewById(R.id.tvCrashState);
        findViewById(R.id.rowCrash).setOnClickListener(v -> showCrash());
        refreshCrashState();
    }

    private void refreshCrashState() {
        tvCrashState.setText(Crashes.last(this) == null ? "没有崩溃记录" : "有一份崩溃日志，点按查看");
    }

    private void showCrash() {
        String log = Crashes.last(this);
        if (log == null) return;
        new AlertDialog.Builder(this)
                .setTitle("崩溃日志")
                .setMessage(log)
                .setPositiveButton("清除", (d, w) -> {
                    Crashes.clear(this);
                    refreshCrashState();
                })
                .setNegativeButton(R.string.about_ok, null)
                .show();
    }
}
