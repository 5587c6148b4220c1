/*
 * Binds to the pencil engine service through a device-protected storage context while the config
 * is enabled and the ring is on or some app may show the preview, and unbinds otherwise. The config
 * listener sets wanted and then calls connect or disconnect. A bind that returns false, or a
 * binding that dies, retries after 10 seconds through the shared reconnect runnable on the main
 * handler. A bind that throws, or a null binding, marks the host unsupported and stops retries
 * until the wanted state next changes.
 */
package com.bratevo.enhance.v2;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

// Keeps the Xiaomi pencil engine service bound while the ring or preview is enabled.
final class PenMotionConnection implements ServiceConnection {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Context context;
    /**
     * Held as a single instance so removeCallbacks can cancel a queued retry.
     */
    private final Runnable reconnect = this::connect;
    private boolean wanted;
    private boolean bound;
    /**
     * Set by a thrown bind or a null binding; connect refuses to run until a config change clears
     * it.
     */
    private boolean unsupported;

    PenMotionConnection(Context host, ConfigClient client) {
        context = host.createDeviceProtectedStorageContext();
        client.add(snapshot -> {
            boolean next = snapshot.enabled()
                    && (snapshot.flag("ringEnabled") || snapshot.previewPossible());
            // Snapshots that leave wanted unchanged are ignored, so repeated refreshes neither
            // rebind nor reset the unsupported flag.
            if (next == wanted) return;
            wanted = next;
            unsupported = false;
            // Cancels any queued retry first, so a retry scheduled while wanted cannot bind after
            // the feature is turned off.
            main.removeCallbacks(reconnect);
            if (wanted) connect();
            else disconnect();
        });
    }

    private void connect() {
        if (!wanted || bound || unsupported) return;
        try {
            Intent intent = new Intent()
                    .setClassName("com.xiaomi.touchservice",
                            "com.xiaomi.touchservice.pencilengine.PencilEngineManagerService");
            bound = context.bindService(intent, this, Context.BIND_AUTO_CREATE);
            // bindService returned false, so try again in 10 seconds; the retry rechecks wanted,
            // bound and unsupported.
            if (!bound) main.postDelayed(reconnect, 10_000L);
        } catch (Throwable error) {
            unsupported = true;
            Log.w("BrateVoMotion", "Motion host binding unavailable", error);
        }
    }

    private void disconnect() {
        if (!bound) return;
        // Cleared before unbinding so a later connect can bind again even if unbindService throws.
        bound = false;
        try {
            context.unbindService(this);
        } catch (Throwable error) {
            Log.w("BrateVoMotion", "Motion host unbind failed", error);
        }
    }

    @Override public void onServiceConnected(ComponentName name, IBinder service) {
        Log.i("BrateVoMotion", "Motion host bound");
    }

    @Override public void onBindingDied(ComponentName name) {
        disconnect();
        // The dead binding is released first, so the delayed connect is not blocked by bound.
        if (wanted) main.postDelayed(reconnect, 10_000L);
    }

    @Override public void onNullBinding(ComponentName name) {
        unsupported = true;
        disconnect();
        Log.w("BrateVoMotion", "Official motion service does not support this device");
    }

    @Override public void onServiceDisconnected(ComponentName name) {}
}
