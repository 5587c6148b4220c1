/*
 * Tracks the stylus dock state from a system setting and reports changes to a callback. The
 * content observer and an initial post both run read on the worker handler. read maps the setting
 * to DOCKED, DETACHED or UNKNOWN, calls changed only when the value differs, and polls every
 * second while the state is unknown. close stops polling and unregisters the observer.
 */
package com.bratevo.enhance.v2;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import java.util.function.IntConsumer;

final class PenDockMonitor implements AutoCloseable {
    private static final String SETTING = "stylus_hall_status";
    static final int UNKNOWN = -1;
    static final int DOCKED = 0;
    static final int DETACHED = 1;
    private final Context context;
    private final Handler worker;
    private final IntConsumer changed;
    /**
     * volatile so state() can be read from other threads without taking the monitor.
     */
    private volatile int state = UNKNOWN;
    private volatile boolean closed;
    private final ContentObserver observer;
    private final Runnable refresh = this::read;

    PenDockMonitor(Context context, Handler worker, IntConsumer changed) {
        this.context = context;
        this.worker = worker;
        this.changed = changed;
        observer = new ContentObserver(worker) {
            @Override public void onChange(boolean selfChange) { read(); }
        };
        context.getContentResolver().registerContentObserver(
                Settings.System.getUriFor(SETTING), false, observer);
        worker.post(refresh);
    }

    int state() { return state; }

    /**
     * Shares the monitor with close, so once close returns no read can call changed.
     */
    private synchronized void read() {
        if (closed) return;
        int next = UNKNOWN;
        try {
            next = Settings.System.getInt(
                    context.getContentResolver(), SETTING, UNKNOWN);
            // Any other value, including the default used when the setting is missing, becomes
            // UNKNOWN.
            if (next != DOCKED && next != DETACHED) next = UNKNOWN;
        } catch (RuntimeException error) {
            Log.w("BrateVoDock", "Hall state unavailable", error);
        }
        if (closed) return;
        if (next != state) {
            state = next;
            Log.i("BrateVoDock", "hall=" + next);
            changed.accept(next);
        }
        // Clears any pending retry so observer-triggered reads do not stack; a retry is scheduled
        // again only while the state is unknown.
        worker.removeCallbacks(refresh);
        if (next == UNKNOWN) worker.postDelayed(refresh, 1_000L);
    }

    @Override
    public synchronized void close() {
        if (closed) return;
        closed = true;
        worker.removeCallbacks(refresh);
        context.getContentResolver().unregisterContentObserver(observer);
    }
}
