/*
 * The motion source of com.xiaomi.touchservice for PenMotionHost. Every input channel of a process,
 * touchservice's input monitor among them, hands its events to Java through the framework's
 * InputEventReceiver.dispatchInputEvent; register hooks that method once, and each MotionEvent it
 * carries goes to the sink before the receiver sees it, on the receiver's thread. The sink must not
 * keep the event, which the receiver recycles. unregister removes the hook.
 */
package com.bratevo.enhance.v2;

import android.util.Log;
import android.view.InputEvent;
import android.view.InputEventReceiver;
import android.view.MotionEvent;

import java.util.function.Consumer;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedHelpers;

final class MotionListenerBridge {
    private static volatile Consumer<MotionEvent> sink;
    private static XC_MethodHook.Unhook hook;

    private MotionListenerBridge() {}

    static void setSink(Consumer<MotionEvent> next) {
        sink = next;
    }

    /** True once the process's motion events reach the sink; false when the hook point is missing. */
    static synchronized boolean register() {
        if (hook != null) return true;
        try {
            hook = XposedHelpers.findAndHookMethod(InputEventReceiver.class, "dispatchInputEvent",
                    int.class, InputEvent.class, new XC_MethodHook() {
                        @Override protected void beforeHookedMethod(MethodHookParam param) {
                            Consumer<MotionEvent> target = sink;
                            if (target != null && param.args[1] instanceof MotionEvent)
                                target.accept((MotionEvent) param.args[1]);
                        }
                    });
            return true;
        } catch (Throwable error) {
            Log.w("BrateVoMotion", "Input receiver hook unavailable", error);
            return false;
        }
    }

    static synchronized void unregister() {
        if (hook == null) return;
        hook.unhook();
        hook = null;
    }
}
