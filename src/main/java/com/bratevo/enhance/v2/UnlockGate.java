/*
 * Runs an action once the user is unlocked, either at once or on the first ACTION_USER_UNLOCKED
 * broadcast. run moves start onto the main thread, and the receiver is delivered on a main-looper
 * handler, so registered and finished are only touched on that thread. finish and fail both set
 * finished and unregister. As a result the action runs at most once, and a failure, including one
 * thrown by the action itself, stops any later attempt.
 */
package com.bratevo.enhance.v2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.UserManager;

import de.robv.android.xposed.XposedBridge;

/** Defers an action until the user is unlocked, running it at most once. */
final class UnlockGate extends BroadcastReceiver {
    private final Context context;
    private final Runnable action;
    private Context receiverContext;
    private boolean registered;
    private boolean finished;

    private UnlockGate(Context context, Runnable action) {
        this.context = context;
        this.action = action;
    }

    static void run(Context context, Runnable action) {
        UnlockGate gate = new UnlockGate(context, action);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            gate.start();
        } else {
            new Handler(Looper.getMainLooper()).post(gate::start);
        }
    }

    private void start() {
        try {
            if (unlocked()) {
                finish();
                return;
            }
            // Registration goes through a device-protected storage context, and that same context
            // is kept in receiverContext for unregistering.
            receiverContext = context.createDeviceProtectedStorageContext();
            receiverContext.registerReceiver(this,
                    new IntentFilter(Intent.ACTION_USER_UNLOCKED), null,
                    new Handler(Looper.getMainLooper()), Context.RECEIVER_NOT_EXPORTED);
            registered = true;
            // Checked again after registering to cover an unlock that happened between the first
            // check and registration, whose broadcast would otherwise be missed.
            if (unlocked()) finish();
        } catch (Throwable error) {
            fail(error);
        }
    }

    @Override
    public void onReceive(Context delivered, Intent intent) {
        try {
            // Unlock state is re-read from UserManager rather than trusting the broadcast action
            // alone.
            if (!finished && Intent.ACTION_USER_UNLOCKED.equals(intent.getAction())
                    && unlocked()) finish();
        } catch (Throwable error) {
            fail(error);
        }
    }

    private boolean unlocked() {
        UserManager users = context.getSystemService(UserManager.class);
        return users != null && users.isUserUnlocked();
    }

    private void unregister() {
        // registered is cleared before unregistering, so a second call, such as fail after finish,
        // does nothing.
        if (!registered) return;
        registered = false;
        try {
            receiverContext.unregisterReceiver(this);
        } catch (Throwable cleanup) {
            // Duplicate delivery remains guarded by finished.
            XposedBridge.log("BrateVo unlock receiver cleanup failed; callback remains guarded");
            XposedBridge.log(cleanup);
        }
    }

    private void finish() {
        if (finished) return;
        // finished is set before the action runs, so a re-entrant call or a later broadcast cannot
        // run it twice.
        finished = true;
        unregister();
        try {
            action.run();
        } catch (Throwable error) {
            fail(error);
        }
    }

    private void fail(Throwable error) {
        // Mark finished so a later USER_UNLOCKED does not retry the action.
        finished = true;
        unregister();
        XposedBridge.log("BrateVo deferred initialization failed; native behavior retained");
        XposedBridge.log(error);
    }
}
