/*
 * Hosts a CurtainOverlay of type TYPE_APPLICATION_OVERLAY inside a foreground service with a
 * low-priority, silent, ongoing notification. Intents from CurtainRouter arrive in onStartCommand:
 * STOP hides the overlay and stops the service, REFRESH updates an existing overlay, and anything
 * else shows it. The static instance field is set in onCreate and cleared in onDestroy, which lets
 * isShowing() answer without binding. Whenever the overlay cannot be shown, the service stops
 * itself.
 */
package com.example.curtain;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

/**
 * 把 {@link CurtainOverlay} 包进前台 Service 中显示。
 */
public class CurtainService extends Service {

    private static final String CHANNEL_ID = "curtain";
    private static final int NOTIFICATION_ID = 1;

    @Nullable private CurtainOverlay overlay;
    @Nullable private static CurtainService instance;

    public static boolean isShowing(@NonNull Context context) {
        CurtainService s = instance;
        // The context argument is unused. The answer comes from the live instance, so it is false
        // before onCreate and after onDestroy.
        return s != null && s.overlay != null && s.overlay.isShowing();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        createNotificationChannel();
        // Called in onCreate, so the foreground requirement of startForegroundService is met
        // before any command is handled.
        startForeground(NOTIFICATION_ID, buildNotification());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        if (CurtainRouter.ACTION_STOP.equals(action)) {
            hideOverlay();
            stopSelf();
            return START_NOT_STICKY;
        }
        if (CurtainRouter.ACTION_REFRESH.equals(action)) {
            if (overlay != null) {
                overlay.refresh();
                // A refresh never creates or shows an overlay; without one the intent is only
                // acknowledged.
                overlay.rebuildIfNeeded();
            }
            return START_STICKY;
        }
        // intent == null：系统按 START_STICKY 重启服务，没有 action，仅在 running=true 时恢复显示。
        if (intent == null && !CurtainPrefs.isRunning(this)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        showOverlay();
        return START_STICKY;
    }

    private void showOverlay() {
        // A repeated start on a showing overlay only rebuilds it if needed, instead of showing it
        // a second time.
        if (overlay != null && overlay.isShowing()) {
            overlay.rebuildIfNeeded();
            return;
        }
        if (!Settings.canDrawOverlays(this)) {
            Log.w(TAG, "没有悬浮窗权限，放弃显示");
            stopSelf();
            return;
        }
        // The overlay object is created once and reused across show and hide cycles. Its callback,
        // run when the overlay asks to close, hides it and stops the service.
        if (overlay == null) {
            overlay = new CurtainOverlay(this, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, () -> {
                hideOverlay();
                stopSelf();
            });
        }
        if (!overlay.show()) {
            // 显示失败：停止服务，避免通知残留。
            stopSelf();
        }
    }

    private void hideOverlay() {
        if (overlay != null) overlay.hide();
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onDestroy() {
        // hide() runs before the reference is dropped, so a later onCreate builds a fresh overlay.
        if (overlay != null) {
            overlay.hide();
            overlay = null;
        }
        instance = null;
        super.onDestroy();
    }

    private void createNotificationChannel() {
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                getString(R.string.app_name),
                NotificationManager.IMPORTANCE_LOW);
        channel.setDescription(getString(R.string.notification_channel_desc));
        channel.setShowBadge(false);
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) manager.createNotificationChannel(channel);
    }

    private Notification buildNotification() {
        Intent intent = new Intent(this, MainActivity.class);
        // Tapping the notification opens MainActivity; FLAG_IMMUTABLE keeps the PendingIntent's
        // contents from being changed by whoever sends it.
        PendingIntent pending = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_curtain)
                .setContentTitle(getString(R.string.notification_title))
                .setContentText(getString(R.string.notification_text))
                .setContentIntent(pending)
                .setOngoing(true)
                .setSilent(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();
    }

    private static final String TAG = "CurtainService";
}
