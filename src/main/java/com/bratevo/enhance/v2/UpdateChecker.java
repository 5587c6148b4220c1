/*
 * The update check run by UpdateCheckJob (daily) or by the manager (manual). Its switch and the
 * feed address are the module's own preferences (bratevo_updates), not ConfigSpec settings, so
 * backups leave them out. The feed is a small JSON object {versionCode, versionName, url}; a newer
 * versionCode than BuildConfig.VERSION_CODE is told with a notification on a channel of its own, and
 * a manual check also says when the app is up to date. A failed read ends in the log only.
 */
package com.bratevo.enhance.v2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Network;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Reads the release feed and tells the user of a newer version. */
final class UpdateChecker {
    private static final String TAG = "BrateVoUpdates";
    static final String PREFS = "bratevo_updates";
    static final String KEY_ENABLED = "enabled";
    /** Feed address; runs and tests point it at the stand-in server on 127.0.0.1. */
    static final String KEY_FEED = "feedUrl";
    static final String DEFAULT_FEED = "https://exampleuser.github.io/bratevo/update.json";
    private static final String CHANNEL_ID = "bratevo_updates";
    private static final int NOTIFICATION_ID = 18001;
    private static final int TIMEOUT_MS = 15000;

    private UpdateChecker() {
    }

    static boolean isEnabled(Context context) {
        return prefs(context).getBoolean(KEY_ENABLED, true);
    }

    static void setEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(KEY_ENABLED, enabled).apply();
        UpdateCheckJob.sync(context);
    }

    /** Runs on a worker thread; network null means the default network. */
    static void check(Context context, boolean manual, Network network) {
        JSONObject feed;
        try {
            URL url = new URL(prefs(context).getString(KEY_FEED, DEFAULT_FEED));
            HttpURLConnection connection = (HttpURLConnection) (network == null
                    ? url.openConnection() : network.openConnection(url));
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            try (InputStream in = connection.getInputStream()) {
                feed = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } finally {
                connection.disconnect();
            }
            // A job stopped meanwhile (cancel(true)) reports nothing.
            if (Thread.currentThread().isInterrupted()) return;
            if (feed.getInt("versionCode") > BuildConfig.VERSION_CODE) {
                notifyNewer(context, feed.getString("versionName"), feed.optString("url"));
            } else if (manual) {
                new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context,
                        "已是最新版本 " + BuildConfig.VERSION_NAME, Toast.LENGTH_SHORT).show());
            }
        } catch (IOException | JSONException error) {
            Log.w(TAG, "Update check failed", error);
        }
    }

    private static void notifyNewer(Context context, String versionName, String page) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return;
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "更新提醒",
                NotificationManager.IMPORTANCE_DEFAULT));
        Notification.Builder builder = new Notification.Builder(context, CHANNEL_ID)
                .setContentTitle("焦点笔增强 " + versionName + " 已发布")
                .setContentText("当前版本 " + BuildConfig.VERSION_NAME + "，点按前往下载页面")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setAutoCancel(true);
        if (!page.isEmpty()) builder.setContentIntent(PendingIntent.getActivity(context, 0,
                new Intent(Intent.ACTION_VIEW, Uri.parse(page)), PendingIntent.FLAG_IMMUTABLE));
        manager.notify(NOTIFICATION_ID, builder.build());
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
