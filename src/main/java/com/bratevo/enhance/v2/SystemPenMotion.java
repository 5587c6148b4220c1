/*
 * Registers a dynamic-proxy pointer listener with the window manager service and turns stylus and
 * eraser events into small bundles sent to SystemUI over the bus. A config listener decides
 * registration: the proxy is registered only while the snapshot is enabled and at least one of
 * keys, ring, preview or audio is on, and is unregistered otherwise, with the same state mirrored
 * into WindowDirectionHost.CONTACT. For each event, motion first feeds contact tracking for any
 * non-virtual, non-mouse device. It then applies a narrower config gate and an 8 ms throttle on
 * move events before sending. The fields registered, lastMove and lastReport carry state between
 * these callbacks. Every stylus sample's raw position also goes to PenMouse (the mouse pointer).
 */
package com.bratevo.enhance.v2;

import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.InputDevice;
import android.view.MotionEvent;

import de.robv.android.xposed.XposedHelpers;

import java.lang.reflect.Proxy;

/** Observes window-manager pointer motion and forwards rate-limited pen samples to SystemUI. */
final class SystemPenMotion {
    private final ConfigClient config;
    private final RuntimeBus bus;
    private final PowerManager power;
    private final KeyguardManager keyguard;
    private final DisplayManager displays;
    /**
     * Binder for the window service obtained through ServiceManager; all listener registration
     * calls are made on it by method name.
     */
    private final Object window;
    /**
     * Proxy implementing the hidden PointerEventListener interface, created once so the same
     * instance is handed to both the register and unregister calls.
     */
    private final Object listener;
    /**
     * Last successfully applied registration state, so the refresh listener only calls the service
     * when the wanted state differs.
     */
    private boolean registered;
    /**
     * Uptime of the last forwarded sample, used for the 8 ms move throttle.
     */
    private long lastMove;
    /**
     * Uptime of the last summary log line, limiting that log to one line per 5 s.
     */
    private long lastReport;

    SystemPenMotion(Context systemContext, ConfigClient config, RuntimeBus bus) throws Exception {
        this.config = config;
        this.bus = bus;
        power = systemContext.getSystemService(PowerManager.class);
        keyguard = systemContext.getSystemService(KeyguardManager.class);
        displays = systemContext.getSystemService(DisplayManager.class);
        Log.i("BrateVoMotion", "initializing WMS pointer observer");
        window = XposedHelpers.callStaticMethod(Class.forName("android.os.ServiceManager"),
                "getService", "window");
        Class<?> type = Class.forName("android.view.WindowManagerPolicyConstants$PointerEventListener");
        listener = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (proxy, method, args) -> {
                    // Object methods are answered inside the handler with an identity hash and
                    // reference equality, so the proxy equals only itself.
                    if (method.getName().equals("hashCode")) {
                        return System.identityHashCode(proxy);
                    }
                    if (method.getName().equals("equals")) {
                        return proxy == args[0];
                    }
                    if (method.getName().equals("toString")) {
                        return "BrateVoPointerObserver";
                    }
                    // Every other call, including onPointerEvent with a non-MotionEvent argument,
                    // returns null; errors thrown by motion are logged and swallowed here rather
                    // than thrown back to the caller.
                    if (method.getName().equals("onPointerEvent") && args[0] instanceof MotionEvent) {
                        try {
                            motion((MotionEvent) args[0]);
                        } catch (Throwable error) {
                            Log.w("BrateVoMotion", "Pointer update failed", error);
                        }
                    }
                    return null;
                });
        ConfigClient.Listener refresh = snapshot -> {
            // The registration gate includes keysEnabled, which the forwarding gate in motion does
            // not, so contact tracking can run while no samples are forwarded.
            boolean enabled = snapshot.enabled()
                    && (snapshot.flag("keysEnabled") || snapshot.flag("ringEnabled")
                            || snapshot.previewPossible() || snapshot.audioEnabled());
            if (enabled == registered) return;
            try {
                XposedHelpers.callMethod(window,
                        enabled ? "registerPointerEventListener" : "unregisterPointerEventListener",
                        listener, 0);
                // registered changes only after the service call succeeds, so a failed call is
                // tried again on the next config change or the delayed re-check.
                registered = enabled;
                WindowDirectionHost.CONTACT.observing(registered);
                Log.i("BrateVoMotion", "WMS pointer observer registered=" + registered);
            } catch (Throwable error) {
                Log.e("BrateVoMotion", "Pointer observer unavailable", error);
            }
        };
        config.add(refresh);
        // Applied at once with the current snapshot so registration does not wait for the first
        // config change.
        refresh.changed(config.get());
        // Re-evaluate once shortly after startup.
        new Handler(Looper.getMainLooper()).postDelayed(() -> refresh.changed(config.get()), 2_000L);
        Log.i("BrateVoMotion", "pointer observer setup complete enabled="
                + config.get().enabled());
    }

    private void motion(MotionEvent event) {
        InputDevice device = event.getDevice();
        int action = event.getActionMasked();
        // Tool type of the first pointer only, or 0 when the event has no pointers; the later
        // gates compare it with stylus and eraser.
        int toolType = event.getPointerCount() > 0 ? event.getToolType(0) : 0;
        // Contact tracking sees every action from physical, non-mouse tools, fingers included;
        // only a stylus ACTION_DOWN also signals a physical tip-down and a context change.
        if (device != null && !device.isVirtual() && event.getPointerCount() > 0
                && event.getToolType(0) != MotionEvent.TOOL_TYPE_MOUSE) {
            WindowDirectionHost.CONTACT.observe(event.getActionMasked());
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN
                    && toolType == MotionEvent.TOOL_TYPE_STYLUS) {
                PenPresentation.physicalTipDown();
                PenMouse.contextChanged();
            }
        }
        if (toolType == MotionEvent.TOOL_TYPE_STYLUS) PenMouse.position(event.getRawX(), event.getRawY());
        ConfigSnapshot current = config.get();
        // Forwarding needs the master switch plus ring, preview or audio, at least one pointer,
        // and a stylus or eraser tool; keysEnabled alone is not enough.
        if (!current.enabled() || (!current.flag("ringEnabled")
                && !current.previewPossible() && !current.audioEnabled())
                || event.getPointerCount() == 0
                || toolType != MotionEvent.TOOL_TYPE_STYLUS
                        && toolType != MotionEvent.TOOL_TYPE_ERASER) return;
        long now = SystemClock.uptimeMillis();
        // Move and hover-move samples less than 8 ms after the previous forwarded sample are
        // dropped, e.g. one at t=105 after one at t=100; all other actions always pass and also
        // restart the window.
        if ((action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_HOVER_MOVE)
                && now - lastMove < 8) return;
        lastMove = now;
        InputDevice source = event.getDevice();
        // orientationValid is true only when the device reports an orientation axis range and the
        // event's orientation is finite; the orientation value itself is sent either way.
        boolean orientationValid = source != null && source.getMotionRange(MotionEvent.AXIS_ORIENTATION) != null
                && Float.isFinite(event.getOrientation());
        Bundle arguments = new Bundle();
        arguments.putInt("action", action);
        // Raw screen coordinates, not coordinates relative to any window.
        arguments.putFloat("x", event.getRawX());
        arguments.putFloat("y", event.getRawY());
        arguments.putBoolean("orientationValid", orientationValid);
        arguments.putFloat("orientation", event.getOrientation());
        arguments.putLong("time", event.getEventTime());
        arguments.putInt("device", event.getDeviceId());
        // The display id is read reflectively and the result is cast to int.
        arguments.putInt("display", (int) XposedHelpers.callMethod(event, "getDisplayId"));
        bus.send("com.android.systemui", "motion", arguments);
        // lastReport starts at 0, so the first summary appears once uptime passes 5000 ms; after a
        // log at t=10000, samples up to t=15000 stay silent.
        if (now - lastReport > 5_000L) {
            lastReport = now;
            Log.i("BrateVoMotion", "Observed pen action=" + action
                    + " orientation=" + orientationValid);
        }
    }
}
