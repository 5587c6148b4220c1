/*
 * The pen keys in system_server. It hooks the window policy's key interception
 * (PhoneWindowManager.interceptKeyBeforeQueueing, whose 0 keeps a key from the app) and the default
 * display's focus changes (onDefaultDisplayFocusChangedLw). Pen keys (PenInputClassifier, by the
 * device's MIUI stylus type) are consumed and routed:
 * - standard pen buttons 1 (note key) and 2 (screenshot key): short, long and double presses timed
 *   by gestureTimingMs, bound per foreground app (ConfigSnapshot.shortAction / action); a short press
 *   waits out the double window only when a double press is bound. In mouse mode they are the left
 *   and right mouse buttons. Button 3 (focus key) stays native; its long press drives the laser
 *   (laserActivation) and a quick double press of it enters or leaves mouse mode;
 * - Pro slots go to ProInput, with this class as its Host (focus, dock and screen off reach it).
 * - During a laser presentation (PenPresentation) buttons 1 and 2 and the Pro slides pick the
 *   previous/next colour, and the Pro body double-tap ends it.
 * A bound id runs on the bus worker (perform), unless PenMouse started a new session since the
 * press. Injected keys (replayed app keys, system keys) pass untouched. With screenOffNote on, a pen
 * press while the screen is off runs the screen-off note. Focus changes go to SystemUI as "focus".
 */
package com.bratevo.enhance.v2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.UserHandle;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.IntUnaryOperator;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedHelpers;

final class PenKeyRouter implements ProInput.Host {
    /** WindowManagerPolicy.FLAG_INJECTED in interceptKeyBeforeQueueing's policyFlags. */
    private static final int FLAG_INJECTED = 0x01000000;
    /**
     * MIUI's stylus type of an input device id, InputDevice.isXiaomiStylus() (hidden): 3 the standard
     * pen, 8 the Pro, otherwise no pen. android-all lacks the method; the example host sets its devices here.
     */
    static IntUnaryOperator stylusType = PenKeyRouter::xiaomiStylus;

    private final Context context;
    private final ConfigClient config;
    private final RuntimeBus bus;
    private final Handler worker;
    /** Guards everything below and is taken before ProInput's own monitor. */
    private final Object lock = new Object();
    private final ProInput pro;
    private PenDockMonitor dock;
    /** Standard pen presses being handled here, by key code. */
    private final Map<Integer, Press> presses = new HashMap<>();
    /** A short press waiting out the double-press window. */
    private Press pending;
    private long focusKeyUp = Long.MIN_VALUE / 2;
    /** The focus key's long-press timer, and whether it ran for the press held now. */
    private Runnable focusHold;
    private boolean focusHeld;
    private int window;
    /** The focused window's frame on screen (the window manager's own, kept current), null without one. */
    private Rect frame;
    private long focusEpoch;
    private String pkg = "";

    private PenKeyRouter(Context context, ConfigClient config, RuntimeBus bus) {
        this.context = context;
        this.config = config;
        this.bus = bus;
        worker = bus.worker;
        pro = new ProInput(worker, this, lock);
    }

    /** Starts the routing at system ready; a failure leaves nothing hooked. */
    static void install(Context context, ClassLoader loader, ConfigClient config, RuntimeBus bus)
            throws Exception {
        PenKeyRouter router = new PenKeyRouter(context, config, bus);
        PenMouse.attach(context);
        Class<?> policy = loader.loadClass("com.android.server.policy.PhoneWindowManager");
        List<XC_MethodHook.Unhook> hooks = new ArrayList<>();
        try {
            router.dock = new PenDockMonitor(context, router.worker, state -> {
                if (state == PenDockMonitor.DOCKED) synchronized (router.lock) { router.pro.docked(); }
            });
            hooks.add(XposedHelpers.findAndHookMethod(policy, "interceptKeyBeforeQueueing", KeyEvent.class,
                    int.class, new XC_MethodHook() {
                        @Override protected void beforeHookedMethod(MethodHookParam param) {
                            if (router.key((KeyEvent) param.args[0], (int) param.args[1])) param.setResult(0);
                        }
                    }));
            hooks.add(XposedHelpers.findAndHookMethod(policy, "onDefaultDisplayFocusChangedLw",
                    "com.android.server.wm.WindowState", new XC_MethodHook() {
                        @Override protected void afterHookedMethod(MethodHookParam param) {
                            router.focus(param.args[0]);
                        }
                    }));
            // Screen off ends mouse mode and any Pro sequence.
            context.registerReceiver(new BroadcastReceiver() {
                @Override public void onReceive(Context ignored, Intent intent) {
                    synchronized (router.lock) { router.pro.cancel(); }
                    PenMouse.exit();
                }
            }, new IntentFilter(Intent.ACTION_SCREEN_OFF), null, router.worker, Context.RECEIVER_EXPORTED);
        } catch (Throwable error) {
            for (XC_MethodHook.Unhook hook : hooks) hook.unhook();
            if (router.dock != null) router.dock.close();
            throw error;
        }
    }

    /** True when the key is consumed. */
    private boolean key(KeyEvent event, int policyFlags) {
        if ((policyFlags & FLAG_INJECTED) != 0) return false;
        int type = stylusType.applyAsInt(event.getDeviceId());
        int button = PenInputClassifier.standardButton(type, event.getKeyCode());
        int slot = PenInputClassifier.proSlot(type, event.getKeyCode());
        if (button == 0 && slot < 0) return false;
        ConfigSnapshot snapshot = config.get();
        boolean first = event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0;
        synchronized (lock) {
            Press press = presses.get(event.getKeyCode());
            if (press != null && press.down.getDownTime() == event.getDownTime()
                    && press.down.getDeviceId() == event.getDeviceId()) return held(press, event);
            if (first && snapshot.enabled() && snapshot.flag(ConfigSpec.SCREEN_OFF)
                    && !context.getSystemService(PowerManager.class).isInteractive()) {
                String target = snapshot.text(ConfigSpec.SCREEN_OFF_TARGET);
                own(event, button, Press.SWALLOW, snapshot);
                worker.post(() -> OfficialPenActions.screenOff(context, target));
                return true;
            }
            boolean on = snapshot.enabled() && snapshot.flag(ConfigSpec.KEYS) && snapshot.inputActionsReady();
            // A pen out of its dock is in hand; docked, ProInput starts no press.
            // During a presentation the body double-tap ends it and the slides pick the previous
            // and next colour; the slide bindings return after it.
            if (slot > 0 && on && first && PenPresentation.active()) {
                own(event, 0, Press.SWALLOW, snapshot);
                worker.post(() -> {
                    if (slot == 1) PenPresentation.exit();
                    else PenPresentation.colorStep(slot == 2 ? -1 : 1);
                });
                return true;
            }
            if (slot >= 0) return (on || pro.owns(event)) && pro.event(lock, event, slot,
                    dock.state() != PenDockMonitor.DOCKED, snapshot, target(snapshot));
            if (!on) return false;
            if (button == 3) return focusKey(event, first, snapshot);
            return first && standard(event, button, snapshot);
        }
    }

    /** The later events of a press handled here. */
    private boolean held(Press press, KeyEvent event) {
        boolean up = event.getAction() == KeyEvent.ACTION_UP;
        if (up) presses.remove(event.getKeyCode());
        if (press.mode == Press.MOUSE) {
            if (up) worker.post(PenMouse::release);
        } else if (press.mode == Press.APPLICATION) {
            applicationEvents(press.target, List.of(new KeyEvent(event)));
        } else if (press.mode == Press.TIMED && up) {
            worker.removeCallbacks(press.timer);
            press.events.add(new KeyEvent(event));
            // Without a double-press binding the short press runs at once.
            if (application(press.config.action(press.target.pkg(), press.button, true))) shortPress(press);
            else {
                pending = press;
                press.timer = () -> {
                    synchronized (lock) {
                        if (pending != press) return;
                        pending = null;
                        shortPress(press);
                    }
                };
                worker.postAtTime(press.timer, event.getEventTime() + press.config.doublePressMs());
            }
        }
        return true;
    }

    /** A first down of button 1 or 2. */
    private boolean standard(KeyEvent event, int button, ConfigSnapshot snapshot) {
        // During a presentation the note and screenshot keys pick the previous and next colour.
        if (PenPresentation.active()) {
            own(event, button, Press.SWALLOW, snapshot);
            worker.post(() -> PenPresentation.colorStep(button == 1 ? -1 : 1));
            return true;
        }
        if (PenMouse.active()) {
            own(event, button, Press.MOUSE, snapshot);
            int mouse = button == 1 ? MotionEvent.BUTTON_PRIMARY : MotionEvent.BUTTON_SECONDARY;
            worker.post(() -> PenMouse.press(mouse));
            return true;
        }
        Press last = pending;
        if (last != null) {
            worker.removeCallbacks(last.timer);
            pending = null;
            if (last.button == button) {
                own(event, button, Press.SWALLOW, snapshot);
                run(last.config.action(last.target.pkg(), button, true).id, last.target, button, List.of());
                return true;
            }
            shortPress(last);
        }
        Press press = own(event, button, Press.TIMED, snapshot);
        press.events.add(new KeyEvent(event));
        press.timer = () -> {
            synchronized (lock) {
                if (presses.get(event.getKeyCode()) != press || press.mode != Press.TIMED) return;
                PenAction action = snapshot.action(press.target.pkg(), button, false);
                press.mode = application(action) ? Press.APPLICATION : Press.SWALLOW;
                run(action.id, press.target, button, press.events);
            }
        };
        worker.postAtTime(press.timer, event.getDownTime() + snapshot.longPressMs());
        return true;
    }

    private void shortPress(Press press) {
        run(press.config.shortAction(press.target.pkg(), press.button).id, press.target, press.button, press.events);
    }

    /**
     * The focus key stays native. Its long press and release drive the laser (PenPresentation,
     * by laserActivation); its quick double press enters or leaves mouse mode when no laser or
     * annotation is on.
     */
    private boolean focusKey(KeyEvent event, boolean first, ConfigSnapshot snapshot) {
        String activation = snapshot.text(ConfigSpec.LASER_ACTIVATION);
        if (event.getAction() == KeyEvent.ACTION_UP) {
            focusKeyUp = event.getEventTime();
            worker.removeCallbacks(focusHold);
            boolean longPress = focusHeld;
            focusHeld = false;
            worker.post(() -> PenPresentation.focusKey(activation, false, longPress));
        } else if (first) {
            focusHeld = false;
            focusHold = () -> {
                synchronized (lock) { focusHeld = true; }
                PenPresentation.focusKey(activation, true, true);
            };
            worker.postAtTime(focusHold, event.getDownTime() + snapshot.longPressMs());
        }
        if (PenPresentation.active() || !first || event.getDownTime() - focusKeyUp > snapshot.doublePressMs())
            return false;
        focusKeyUp = Long.MIN_VALUE / 2;
        worker.removeCallbacks(focusHold);
        own(event, 3, Press.SWALLOW, snapshot);
        worker.post(() -> {
            if (PenMouse.active()) PenMouse.exit();
            else PenMouse.enter();
        });
        return true;
    }

    private Press own(KeyEvent event, int button, int mode, ConfigSnapshot snapshot) {
        Press press = new Press(new KeyEvent(event), button, mode, snapshot, target(snapshot));
        presses.put(event.getKeyCode(), press);
        return press;
    }

    private KeyTarget target(ConfigSnapshot snapshot) {
        return new KeyTarget(window, focusEpoch, snapshot.revision, pkg);
    }

    private static boolean application(PenAction action) {
        return action == PenAction.NONE || action == PenAction.NATIVE;
    }

    private void focus(Object state) {
        String next = state == null ? "" : Objects.toString(XposedHelpers.callMethod(state, "getOwningPackage"), "");
        synchronized (lock) {
            window = System.identityHashCode(state);
            frame = state == null ? null : (Rect) XposedHelpers.callMethod(state, "getFrame");
            focusEpoch++;
            pkg = next;
            pro.focusChanged();
        }
        Bundle body = new Bundle();
        body.putString("package", next);
        worker.post(() -> bus.send(RuntimeBus.UI, "focus", body));
    }

    @Override public boolean valid(KeyTarget target) {
        synchronized (lock) {
            return target.matches(window, focusEpoch, config.get().revision);
        }
    }

    @Override public void applicationEvents(KeyTarget target, List<KeyEvent> events) {
        worker.post(() -> events.forEach(PenMouse::inject));
    }

    /** One pinch outside mouse mode: the Pro pinch binding, a pen action. */
    @Override public void single(KeyTarget target, List<KeyEvent> events) {
        run(config.get().proAction(target.pkg(), 0).id, target, 0, events);
    }

    @Override public void action(String action, boolean longPress, KeyTarget foreground, KeyEvent anchor,
                                 long session) {
        run(action, foreground, 0, List.of(), session);
    }

    private void run(String id, KeyTarget target, int button, List<KeyEvent> events) {
        run(id, target, button, events, PenMouse.session());
    }

    private void run(String id, KeyTarget target, int button, List<KeyEvent> events, long session) {
        worker.post(() -> {
            if (session != PenMouse.session()) return;
            try {
                perform(id, target, button, events);
            } catch (Throwable error) {
                Log.w("BrateVoKeys", "Pen action failed: " + id, error);
            }
        });
    }

    /** A bound id: a PenAction id (standard buttons, one pinch) or a ProBindings id. */
    private void perform(String id, KeyTarget target, int button, List<KeyEvent> events) {
        switch (id) {
            case "none", "default", "native" -> events.forEach(PenMouse::inject);
            case "ring", "recognition", "media" -> {
                Bundle body = new Bundle();
                body.putString("action", id);
                if (button > 0) body.putInt("button", button);
                // A ring key while SystemUI shows the ring closes it.
                boolean open = id.equals("ring") && XposedEntry.uiState.getBoolean("ring");
                bus.send(RuntimeBus.UI, open ? "cancel" : "action", body);
            }
            case "note", "creation", "screenshot" -> {
                if (!OfficialPenActions.run(context, OfficialPenActions.id(PenAction.parse(id))))
                    bus.send(RuntimeBus.UI, "actionError", new Bundle());
            }
            case "volumeUp" -> PenMouse.key(KeyEvent.KEYCODE_VOLUME_UP);
            case "volumeDown" -> PenMouse.key(KeyEvent.KEYCODE_VOLUME_DOWN);
            case "back" -> PenMouse.key(KeyEvent.KEYCODE_BACK);
            case "home" -> PenMouse.key(KeyEvent.KEYCODE_HOME);
            case "recents" -> PenMouse.key(KeyEvent.KEYCODE_APP_SWITCH);
            case "scrollUp" -> PenMouse.scroll(1);
            case "scrollDown" -> PenMouse.scroll(-1);
            case "mouse" -> PenMouse.enter();
            case "exitMouse" -> PenMouse.exit();
            case "left" -> PenMouse.click(MotionEvent.BUTTON_PRIMARY);
            case "right" -> PenMouse.click(MotionEvent.BUTTON_SECONDARY);
            case "leftHold" -> PenMouse.press(MotionEvent.BUTTON_PRIMARY);
            case "rightHold" -> PenMouse.press(MotionEvent.BUTTON_SECONDARY);
            case "release" -> PenMouse.release();
            // Up/down by the app's adapter inside the focused window; native leaves the pen's keys to the app.
            case "up", "down" -> {
                Rect bounds;
                synchronized (lock) { bounds = frame; }
                if (!WindowDirectionHost.run(context, config.get(), target.pkg(), id.equals("up"), bounds))
                    events.forEach(PenMouse::inject);
            }
            case "laser" -> PenPresentation.action(id);
            default -> {
                if (!id.startsWith("app:")) return;
                Intent launch = context.getPackageManager().getLaunchIntentForPackage(id.substring(4));
                if (launch != null) context.startActivityAsUser(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        UserHandle.CURRENT);
            }
        }
    }

    private static int xiaomiStylus(int deviceId) {
        InputDevice device = InputDevice.getDevice(deviceId);
        try {
            return device == null ? 0 : (Integer) XposedHelpers.callMethod(device, "isXiaomiStylus");
        } catch (Throwable missing) {
            return 0;
        }
    }

    private static final class Press {
        /** Timed for short, long and double; after a long press APPLICATION or SWALLOW. */
        static final int TIMED = 0;
        /** Its later events go to the app. */
        static final int APPLICATION = 1;
        /** A mouse button, released with the key. */
        static final int MOUSE = 2;
        /** Its later events are dropped. */
        static final int SWALLOW = 3;
        final KeyEvent down;
        final int button;
        final ConfigSnapshot config;
        final KeyTarget target;
        final List<KeyEvent> events = new ArrayList<>();
        int mode;
        Runnable timer;

        Press(KeyEvent down, int button, int mode, ConfigSnapshot config, KeyTarget target) {
            this.down = down;
            this.button = button;
            this.mode = mode;
            this.config = config;
            this.target = target;
        }
    }
}
