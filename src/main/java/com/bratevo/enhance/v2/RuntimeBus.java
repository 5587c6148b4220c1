/*
 * Links hooked processes over Binder. Each instance exposes an endpoint, re-registers it through a
 * content provider every 2,000 ms, and caches the returned peer binders for one-way event sends.
 * The static register, running where the provider lives, keeps per-process endpoints and versions
 * and replies with the live ones. Incoming transactions are checked for code, caller uid,
 * interface token and exact payload, then handed to the worker thread. close stops the heartbeat
 * and forgets peers.
 */
package com.bratevo.enhance.v2;

import android.content.Context;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Parcel;
import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

final class RuntimeBus implements AutoCloseable {
    static final String REGISTER = "registerRuntime";

    static final String DESCRIPTOR = "com.bratevo.enhance.v2.Runtime.v1";

    static final String INPUT = "android";
    static final String UI = "com.android.systemui";
    static final String MOTION = "com.xiaomi.touchservice";
    static final String SETTINGS = "com.miui.securitycore";

    private static final int EVENT = IBinder.FIRST_CALL_TRANSACTION;

    private final Context context;
    final Handler worker;
    private final HandlerThread thread;
    private final IBinder endpoint;
    private final Runnable heartbeat;
    /**
     * Each heartbeat replaces the whole map, so readers see a complete set; send only removes
     * entries.
     */
    private volatile ConcurrentHashMap<String, IBinder> peers = new ConcurrentHashMap<>();
    private volatile boolean closed;
    /**
     * Shared by every instance in the process that answers register and status.
     */
    private static final Map<String, IBinder> directory = new ConcurrentHashMap<>();
    private static final Map<String, String> versions = new ConcurrentHashMap<>();

    RuntimeBus(Context context, BiConsumer<String, Bundle> events,
               Runnable onHeartbeat) throws Exception {
        this.context = context;
        int systemUiUid = context.getPackageManager()
                .getApplicationInfo(UI, 0).uid;
        int moduleUid = context.getPackageManager()
                .getApplicationInfo("io.github.exampleuser.bratevo", 0).uid;
        thread = new HandlerThread("BrateVoRuntime");
        thread.start();
        worker = new Handler(thread.getLooper());
        endpoint = new Binder() {
            @Override protected boolean onTransact(int code, Parcel data,
                                                   Parcel reply, int flags) {
                // Returning false reports the transaction as not handled; a closed bus rejects
                // everything.
                if (closed || code != EVENT) return false;
                int callerUid = Binder.getCallingUid();
                // Only the system uid and the uids resolved for system UI and the module package
                // are allowed.
                if (callerUid != android.os.Process.SYSTEM_UID && callerUid != systemUiUid
                        && callerUid != moduleUid)
                    return false;
                try {
                    data.enforceInterface(DESCRIPTOR);
                    String event = data.readString();
                    Bundle body = data.readBundle(getClass().getClassLoader());
                    // Rejects parcels with bytes left over after the bundle.
                    if (event == null || body == null || data.dataAvail() != 0)
                        return false;
                    // Motion events inside system UI run here on the binder thread, skipping the
                    // worker queue, so that consumer may run concurrently with worker tasks.
                    if (UI.equals(RuntimeBus.this.context.getPackageName())
                            && "motion".equals(event))
                        events.accept(event, body);
                    else worker.post(() -> {
                        // Rechecked because close can happen between posting and running.
                        if (closed) return;
                        try {
                            events.accept(event, body);
                        } catch (Throwable error) {
                            Log.w("BrateVoRuntime", "Rejected runtime event", error);
                        }
                    });
                    return true;
                } catch (Throwable error) {
                    return false;
                }
            }
        };
        // Reschedules after every attempt, even a failed one, so a restarted provider is found
        // again. onHeartbeat runs only after peers were refreshed.
        heartbeat = new Runnable() {
            @Override public void run() {
                if (closed) return;
                try {
                    Bundle request = new Bundle();
                    request.putBinder("endpoint", endpoint);
                    request.putString("version", "1.2");
                    Bundle reply = context.getContentResolver().call(
                            ConfigProvider.URI, REGISTER, null, request);
                    if (reply == null) throw new IllegalStateException("No runtime directory");
                    ConcurrentHashMap<String, IBinder> next = new ConcurrentHashMap<>();
                    // Only these three are collected; SETTINGS never becomes a send target.
                    for (String peer : new String[]{UI, INPUT, MOTION}) {
                        IBinder binder = reply.getBinder(peer);
                        if (binder != null) next.put(peer, binder);
                    }
                    peers = next;
                    onHeartbeat.run();
                } catch (Throwable ignored) {
                }
                if (!closed) worker.postDelayed(this, 2_000);
            }
        };
        worker.post(heartbeat);
    }

    /**
     * Synchronized with status so the directory and versions are read and written together.
     */
    static synchronized Bundle register(String process, Bundle request) {
        // Any process name outside these four is rejected, and the exception reaches the caller.
        if (!UI.equals(process) && !INPUT.equals(process)
                && !MOTION.equals(process)
                && !SETTINGS.equals(process))
            throw new SecurityException("Runtime host required");
        IBinder endpoint = request == null ? null : request.getBinder("endpoint");
        if (endpoint == null || !endpoint.isBinderAlive())
            throw new IllegalArgumentException("Live endpoint required");
        directory.put(process, endpoint);
        versions.put(process, request.getString("version", ""));
        Bundle peers = new Bundle();
        // The reply includes the caller's own endpoint when it is alive.
        directory.forEach((peer, binder) -> {
            if (binder.isBinderAlive()) peers.putBinder(peer, binder);
        });
        return peers;
    }

    static boolean preview() {
        // Uses this process's directory rather than peers, so it works where register runs.
        return transmit(directory.get(UI), "preview", new Bundle());
    }

    static synchronized Bundle status() {
        Bundle bundle = new Bundle();
        String[] processes = {INPUT, UI, MOTION, SETTINGS};
        String[] keys = {"input", "ui", "motion", "settings"};
        for (int i = 0; i < processes.length; i++) {
            IBinder binder = directory.get(processes[i]);
            boolean alive = binder != null && binder.isBinderAlive();
            bundle.putBoolean(keys[i], alive);
            // A version is reported only for a live endpoint.
            bundle.putString(keys[i] + "Version",
                    alive ? versions.getOrDefault(processes[i], "") : "");
        }
        Map<String, Boolean> writers = WriterRegistry.snapshot();
        bundle.putStringArray("writerPlugins", writers.keySet().toArray(new String[0]));
        boolean[] alive = new boolean[writers.size()];
        int index = 0;
        // Keys and values come from the same snapshot map, so array positions line up; a null
        // value counts as dead.
        for (Boolean value : writers.values()) alive[index++] = Boolean.TRUE.equals(value);
        bundle.putBooleanArray("writerAlive", alive);
        bundle.putInt("writerCount", writers.size());
        bundle.putInt("writerAliveCount", WriterRegistry.aliveCount());
        return bundle;
    }

    boolean available(String process) {
        if (closed) return false;
        IBinder binder = peers.get(process);
        return binder != null && binder.isBinderAlive();
    }

    boolean send(String process, String event, Bundle body) {
        if (closed) return false;
        IBinder binder = peers.get(process);
        if (binder == null || !binder.isBinderAlive()) return false;
        boolean accepted = transmit(binder, event, body);
        // Two-argument remove drops the entry only if a heartbeat has not already swapped in a
        // newer binder.
        if (!accepted) peers.remove(process, binder);
        return accepted;
    }

    private static boolean transmit(IBinder binder, String event, Bundle body) {
        if (binder == null || !binder.isBinderAlive()) return false;
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            data.writeString(event);
            data.writeBundle(body);
            // One-way with no reply: true means queued, not that the event was handled.
            return binder.transact(EVENT, data, null, IBinder.FLAG_ONEWAY);
        } catch (Throwable error) {
            return false;
        } finally {
            data.recycle();
        }
    }

    @Override public void close() {
        if (closed) return;
        closed = true;
        // Cancels a pending heartbeat; one already running sees closed and does not repost.
        // quitSafely still runs messages already due, and posted events check closed themselves.
        worker.removeCallbacks(heartbeat);
        peers = new ConcurrentHashMap<>();
        thread.quitSafely();
    }
}
