/*
 * Installs a sink on MotionListenerBridge that filters stylus motion events and sends each one it
 * keeps as a Bundle to com.android.systemui over RuntimeBus under the motion key. The sink reads
 * the latest snapshot on every event, so forwarding stops as soon as the config turns off both
 * ring and preview or the SystemUI endpoint is unavailable. A config listener decides whether
 * capture is wanted. It retries listener registration up to three times, five seconds apart, and
 * unregisters and resets stylus state when capture is turned off.
 */
package com.bratevo.enhance.v2;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;

import de.robv.android.xposed.XposedHelpers;

// Captures stylus motion in process and forwards the decoded motion to SystemUI.
final class PenMotionHost {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable register = new Runnable() {
        @Override public void run() {
            // Stops when capture is no longer wanted, when register succeeds, or after the third
            // failed attempt; failures on attempts 1 and 2 repost, and the third returns.
            if (!wanted || MotionListenerBridge.register() || ++attempts >= 3) return;
            main.postDelayed(this, 5_000L);
        }
    };
    private boolean wanted;
    private int attempts;
    private boolean wasStylus;
    private long lastMove;

    PenMotionHost(Context context, ConfigClient client) throws Exception {
        RuntimeBus bus = new RuntimeBus(context, (id, value) -> {}, client::refresh);
        MotionListenerBridge.setSink(motion -> {
            ConfigSnapshot snapshot = client.get();
            if (!snapshot.enabled()
                    || (!snapshot.flag("ringEnabled") && !snapshot.previewPossible())
                    || !bus.available("com.android.systemui")
                    || motion.getPointerCount() == 0) return;
            // A non-stylus event during a stylus sequence ends it and is forwarded as a cancel.
            boolean stylus = motion.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS;
            // Non-stylus events are dropped unless the previous forwarded event was stylus; the
            // first one after stylus is sent once as a cancel, and wasStylus then turns false.
            if (!stylus && !wasStylus) return;
            wasStylus = stylus;
            int action = motion.getActionMasked();
            long time = SystemClock.uptimeMillis();
            // Stylus moves and hover moves are throttled to one per 8 ms of uptime; a move 5 ms
            // after the last sent event is dropped, while downs and ups always pass and restart
            // the timer.
            if (stylus && (action == MotionEvent.ACTION_HOVER_MOVE
                    || action == MotionEvent.ACTION_MOVE) && time - lastMove < 8) return;
            lastMove = time;
            Bundle event = new Bundle();
            event.putInt("action", stylus ? action : MotionEvent.ACTION_CANCEL);
            event.putFloat("x", motion.getRawX());
            event.putFloat("y", motion.getRawY());
            InputDevice device = motion.getDevice();
            // Orientation counts as valid only when the device reports an orientation range for
            // this source and the value is finite.
            event.putBoolean("orientationValid", device != null && device.getMotionRange(
                    MotionEvent.AXIS_ORIENTATION, motion.getSource()) != null
                    && Float.isFinite(motion.getOrientation()));
            event.putFloat("orientation", motion.getOrientation());
            event.putLong("time", motion.getEventTime());
            event.putInt("device", motion.getDeviceId());
            // The display id is read reflectively through XposedHelpers and unboxed to an int.
            event.putInt("display", (Integer) XposedHelpers.callMethod(motion, "getDisplayId"));
            bus.send("com.android.systemui", "motion", event);
        });
        client.add(snapshot -> {
            wanted = snapshot.enabled() && (snapshot.flag("ringEnabled")
                    || snapshot.previewPossible());
            // Each config change restarts the three-attempt budget and cancels a pending retry
            // before posting a new one.
            attempts = 0;
            main.removeCallbacks(register);
            if (wanted) main.post(register);
            else {
                // Cleared so that a later enable cannot send a stale cancel.
                wasStylus = false;
                MotionListenerBridge.unregister();
            }
        });
    }
}
