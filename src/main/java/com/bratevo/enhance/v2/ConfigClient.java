/*
 * Keeps a current ConfigSnapshot fetched from ConfigProvider and tells listeners when it changes.
 * Reads run on a private worker thread, triggered at construction, on provider content changes and
 * on user unlock, and they repeat every five seconds while the provider call fails. Listeners are
 * called on the main thread. close unregisters everything and stops the worker, and calling it
 * again does nothing.
 */
package com.bratevo.enhance.v2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.CopyOnWriteArrayList;

final class ConfigClient implements AutoCloseable {
    interface Listener {
        void changed(ConfigSnapshot snapshot);
    }

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final HandlerThread thread = new HandlerThread("BrateVoConfig");
    private final Handler worker;
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    private final Runnable refreshTask = this::read;
    /**
     * Starts out unavailable until the first read succeeds; it is written on the worker and read
     * by get and add from other threads.
     */
    private volatile ConfigSnapshot snapshot = ConfigSnapshot.unavailable();
    private volatile boolean closed;
    /**
     * Touched only on the worker thread; it limits the failure warning to once per run of
     * failures.
     */
    private boolean lastFailure;
    private ContentObserver observer;
    private BroadcastReceiver unlockReceiver;

    ConfigClient(Context context) {
        this.context = context;
        thread.start();
        worker = new Handler(thread.getLooper());
        try {
            ContentObserver contentObserver = new ContentObserver(worker) {
                @Override public void onChange(boolean selfChange) { refresh(); }
            };
            // A failed registration is only logged, because unlock broadcasts, retries and
            // explicit refresh calls still drive reads.
            context.getContentResolver().registerContentObserver(ConfigProvider.URI, true, contentObserver);
            observer = contentObserver;
        } catch (Throwable failure) {
            Log.w("BrateVoConfig", "Observer unavailable", failure);
        }
        try {
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override public void onReceive(Context ignored, Intent intent) { refresh(); }
            };
            context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_USER_UNLOCKED));
            unlockReceiver = receiver;
            // The first read is queued only after both hooks exist; on failure, close undoes the
            // partial setup before the error is rethrown.
            refresh();
        } catch (RuntimeException | Error failure) {
            close();
            throw failure;
        }
    }

    ConfigSnapshot get() {
        return snapshot;
    }

    void add(Listener listener) {
        // The listener receives the current snapshot at once, on the caller's thread, even if it
        // was already registered.
        listeners.addIfAbsent(listener);
        listener.changed(snapshot);
    }

    void remove(Listener listener) {
        listeners.remove(listener);
    }

    void refresh() {
        if (closed) return;
        // Removing first collapses a burst of triggers into one pending read and also cancels a
        // scheduled retry.
        worker.removeCallbacks(refreshTask);
        worker.post(refreshTask);
    }

    private void read() {
        if (closed) return;
        ConfigSnapshot next;
        try {
            // Blocking provider call on the worker; any failure, including a Bundle that parse
            // rejects, takes the retry path.
            Bundle raw = context.getContentResolver().call(ConfigProvider.URI, ConfigProvider.METHOD_GET_CONFIG, null, null);
            next = ConfigSnapshot.parse(raw);
            lastFailure = false;
        } catch (Throwable failure) {
            // Retry shortly while the provider cannot be reached.
            next = ConfigSnapshot.unavailable();
            if (!lastFailure) Log.w("BrateVoConfig", "Configuration unavailable; input controller remains reserved", failure);
            lastFailure = true;
            if (closed) return;
            worker.postDelayed(refreshTask, 5000L);
        }
        if (closed) return;
        ConfigSnapshot previous = snapshot;
        snapshot = next;
        // Change is judged only by revision and availability; a new snapshot with the same
        // revision replaces the field without notifying anyone.
        if (previous.revision != next.revision || previous.available != next.available) {
            Log.i("BrateVoConfig", "host=" + context.getPackageName() + " revision=" + next.revision
                    + " schema=" + ConfigSpec.SCHEMA + " enabled=" + next.enabled());
            ConfigSnapshot delivered = next;
            // The closed check inside the task stops delivery of notifications already queued at
            // close, and a listener that throws does not block the rest.
            main.post(() -> {
                if (closed) return;
                for (Listener listener : listeners) {
                    try {
                        listener.changed(delivered);
                    } catch (Throwable failure) {
                        Log.w("BrateVoConfig", "Listener failed", failure);
                    }
                }
            });
        }
    }

    @Override
    public void close() {
        if (closed) return;
        closed = true;
        worker.removeCallbacks(refreshTask);
        if (unlockReceiver != null) {
            try { context.unregisterReceiver(unlockReceiver); } catch (Throwable ignored) {}
        }
        if (observer != null) {
            try { context.getContentResolver().unregisterContentObserver(observer); } catch (Throwable ignored) {}
        }
        listeners.clear();
        // Messages already due still run after quitSafely, but each returns early because closed
        // is set.
        thread.quitSafely();
    }
}
