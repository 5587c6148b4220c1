package com.bratevo.enhance.v2;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.miui.server.input.util.ShortCutActionsUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPowerManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import de.robv.android.xposed.XposedBridge;

/**
 * The pens in the example host: a standard pen (device 21, MIUI stylus type 3) and a Pro (device
 * 22, type 8). Their key events go through system_server's key interception (the PhoneWindowManager
 * stand-in's interceptKeyBeforeQueueing, run hooked); focus() is the window manager focusing an app's
 * window. Classes using it add ExampleInput and ExamplePen.Power to {@code @Config(shadows = ...)}.
 */
final class ExamplePen {
    static final int STANDARD = 21;
    static final int PRO = 22;
    /** The standard pen's note key (button 1), screenshot key (2) and focus key (3). */
    static final int NOTE = KeyEvent.KEYCODE_PAGE_DOWN;
    static final int SCREENSHOT = KeyEvent.KEYCODE_PAGE_UP;
    static final int FOCUS = KeyEvent.KEYCODE_BUTTON_6;
    /** The Pro's pinch and body double-tap. */
    static final int PINCH = KeyEvent.KEYCODE_BUTTON_7;
    static final int BODY = KeyEvent.KEYCODE_BUTTON_8;

    private final ExampleHost hosts;
    /** The policy stand-in; its passed list holds the keys that reached the app. */
    final Object policy;
    private final Method intercept;
    private final Method focus;
    private final Constructor<?> window;
    private final Map<Integer, Long> downs = new HashMap<>();

    ExamplePen(ExampleHost hosts) throws Exception {
        this.hosts = hosts;
        // MIUI marks its pens on InputDevice (isXiaomiStylus), which android-all lacks.
        PenKeyRouter.stylusType = id -> id == STANDARD ? 3 : id == PRO ? 8 : 0;
        // A new system_server: no mouse mode left from an earlier run in this JVM.
        PenMouse.exit();
        Class<?> type = hosts.hostClass(RuntimeBus.INPUT, "com.android.server.policy.PhoneWindowManager");
        Class<?> state = hosts.hostClass(RuntimeBus.INPUT, "com.android.server.wm.WindowState");
        policy = type.getConstructor().newInstance();
        intercept = type.getMethod("interceptKeyBeforeQueueing", KeyEvent.class, int.class);
        focus = type.getMethod("onDefaultDisplayFocusChangedLw", state);
        window = state.getConstructor(String.class, Rect.class);
    }

    /** One key event now; true when the policy passed it to the app. */
    boolean key(int device, int code, int action) throws Throwable {
        return key(device, code, action, 0);
    }

    /** One key event now, repeat above 0 for an auto-repeated down of the held key. */
    boolean key(int device, int code, int action, int repeat) throws Throwable {
        long now = SystemClock.uptimeMillis();
        if (action == KeyEvent.ACTION_DOWN && repeat == 0) downs.put(code, now);
        KeyEvent event = new KeyEvent(downs.get(code), now, action, code, repeat, 0, device, 0, 0, InputDevice.SOURCE_KEYBOARD);
        boolean passed = (int) XposedBridge.invokeHooked(intercept, policy, event, 0) != 0;
        hosts.idle();
        return passed;
    }

    /** A press held for ms. */
    void press(int device, int code, long ms) throws Throwable {
        key(device, code, KeyEvent.ACTION_DOWN);
        advance(ms);
        key(device, code, KeyEvent.ACTION_UP);
    }

    /** count quick presses: 50 ms down, 50 ms apart. */
    void presses(int device, int code, int count) throws Throwable {
        for (int i = 0; i < count; i++) {
            press(device, code, 50);
            advance(50);
        }
    }

    /** pkg's window, filling the display, focused. */
    void focus(String pkg) throws Throwable {
        focus(pkg, hosts.context(RuntimeBus.INPUT).getSystemService(WindowManager.class).getMaximumWindowMetrics().getBounds());
    }

    /** pkg's window with this frame on screen focused. */
    void focus(String pkg, Rect frame) throws Throwable {
        XposedBridge.invokeHooked(focus, policy, window.newInstance(pkg, frame));
        hosts.idle();
    }

    /** The pen hovering at x,y: a stylus sample reaching system_server's pointer listeners. */
    void hover(float x, float y) throws Throwable {
        hosts.input(RuntimeBus.INPUT, ExampleHost.sample(MotionEvent.ACTION_HOVER_MOVE, MotionEvent.TOOL_TYPE_STYLUS, x, y));
        hosts.idle();
    }

    void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        hosts.idle();
    }

    /** The pen's dock (the Hall sensor setting): docked or in hand. */
    void dock(boolean docked) {
        Settings.System.putInt(hosts.context(RuntimeBus.INPUT).getContentResolver(), "stylus_hall_status", docked ? 0 : 1);
        hosts.idle();
    }

    /** The screen turns on when the framework is asked to wake it (PowerManager.wakeUp, hidden). */
    @Implements(PowerManager.class)
    public static class Power extends ShadowPowerManager {
        @Implementation
        protected void wakeUp(long time, int reason, String details) {
            setIsInteractive(true);
        }
    }

    /** The README's pen-key run (ExampleHostMain): each case through the hooked key interception. */
    static void run(ExampleHost hosts) throws Throwable {
        System.out.println("== pen keys: key events through system_server's hooked interceptKeyBeforeQueueing");
        ExamplePen pen = new ExamplePen(hosts);
        ExampleRing.installApps(hosts.module);
        pen.press(STANDARD, NOTE, 400);
        System.out.println("note key held 400 ms (button1Long ring): SystemUI ring window "
                + (ExampleRing.window(hosts.context(RuntimeBus.UI)) == null ? "not added" : "added with "
                + ExampleRing.items(ExampleRing.window(hosts.context(RuntimeBus.UI)))));
        pen.press(STANDARD, NOTE, 400);
        pen.advance(1000);
        System.out.println("held again while the ring is open: ring window "
                + (ExampleRing.window(hosts.context(RuntimeBus.UI)) == null ? "removed" : "still added"));
        pen.press(STANDARD, SCREENSHOT, 400);
        Intent service;
        do service = shadowOf(hosts.module).getNextStartedService();
        while (service != null && !Intent.ACTION_ASSIST.equals(service.getAction()));
        System.out.println("screenshot key held (button2Long recognition): SystemUI started service "
                + (service == null ? "none" : service.getComponent().flattenToShortString() + " "
                + service.getStringExtra("voice_assist_function_key")));

        ExampleRing.set(hosts, "button1Short", "screenshot");
        System.out.println("button1Short screenshot, note key short: " + official(pen, STANDARD, NOTE, 1));
        ExampleRing.set(hosts, ConfigSpec.PROFILES, AppProfiles.parse("v4").select("com.miui.notes", "custom", "")
                .set("com.miui.notes", 7, "note").encode());
        for (String app : new String[]{"com.miui.notes", "com.android.browser"}) {
            pen.focus(app);
            System.out.println("profile of com.miui.notes with button 1 short note, focused " + app + ": "
                    + official(pen, STANDARD, NOTE, 1));
        }

        ExampleRing.set(hosts, "proTwoPinch", "volumeUp");
        System.out.println("proTwoPinch volumeUp, two pinches: injected " + injected(pen, PINCH, 2) + " (24 VOLUME_UP)");
        ExampleRing.set(hosts, "proTwoPinch", "default");
        System.out.println("proTwoPinch default, two pinches: the app gets " + injected(pen, PINCH, 2) + " (194 the pinch)");
        ExampleRing.set(hosts, "proFourPinch", "home");
        System.out.println("proFourPinch home, three pinches: the app gets " + injected(pen, PINCH, 3));
        ExampleRing.set(hosts, "proFourPinch", "off");

        ExampleRing.set(hosts, "proPinch", "screenshot");
        int before = ShortCutActionsUtils.requested.size();
        pen.presses(PRO, PINCH, 1);
        pen.dock(true);
        pen.advance(1000);
        System.out.println("one pinch (proPinch screenshot), then docked: ShortCutActionsUtils asked for "
                + ShortCutActionsUtils.requested.subList(before, ShortCutActionsUtils.requested.size()));
        pen.dock(false);
        pen.advance(1000);
        System.out.println("in hand again, one pinch: " + official(pen, PRO, PINCH, 1));

        ExampleRing.set(hosts, "screenOffNote", true);
        PowerManager power = hosts.context(RuntimeBus.INPUT).getSystemService(PowerManager.class);
        shadowOf(power).setIsInteractive(false);
        System.out.println("screenOffNote on, screen off, note key: " + official(pen, STANDARD, NOTE, 1)
                + ", screen " + (power.isInteractive() ? "on" : "off"));
        ExampleRing.set(hosts, "screenOffNote", false);

        ExampleRing.set(hosts, "proTwoPinch", "mouse");
        pen.presses(PRO, PINCH, 2);
        System.out.print("proTwoPinch mouse, two pinches: mouse mode " + PenMouse.active());
        pen.hover(300, 500);
        System.out.print("; pen hovering at 300,500, one pinch (proMouseOne left): injected " + injected(pen, PINCH, 1));
        pen.press(PRO, BODY, 50);
        System.out.println("; body double-tap: mouse mode " + PenMouse.active());
        pen.presses(STANDARD, FOCUS, 2);
        System.out.print("standard pen, focus key twice: mouse mode " + PenMouse.active());
        pen.hover(210, 340);
        before = ExampleInput.events.size();
        pen.press(STANDARD, NOTE, 50);
        System.out.println("; pen hovering at 210,340, note key: injected " + ExampleInput.since(before));
        before = ExampleInput.events.size();
        pen.key(STANDARD, NOTE, KeyEvent.ACTION_DOWN);
        pen.hover(250, 380);
        pen.key(STANDARD, NOTE, KeyEvent.ACTION_UP);
        System.out.println("note key held while the pen hovers on to 250,380: injected " + ExampleInput.since(before));
        before = ExampleInput.events.size();
        pen.press(STANDARD, SCREENSHOT, 50);
        System.out.print("screenshot key: injected " + ExampleInput.since(before) + ", button states "
                + ExampleInput.events.subList(before, ExampleInput.events.size()).stream()
                .map(event -> MotionEvent.buttonStateToString(((MotionEvent) event).getButtonState())).toList());
        pen.presses(STANDARD, FOCUS, 2);
        System.out.println("; focus key twice: mouse mode " + PenMouse.active());
        ExampleRing.set(hosts, "proTwoPinch", "default");
    }

    /** What ShortCutActionsUtils was asked for by count quick presses and the double window after them. */
    private static List<String> official(ExamplePen pen, int device, int code, int count) throws Throwable {
        int before = ShortCutActionsUtils.requested.size();
        pen.presses(device, code, count);
        pen.advance(1000);
        return ShortCutActionsUtils.requested.subList(before, ShortCutActionsUtils.requested.size());
    }

    /** The input injected by count quick Pro presses of code and the sequence window after them. */
    private static List<String> injected(ExamplePen pen, int code, int count) throws Throwable {
        int before = ExampleInput.events.size();
        pen.presses(PRO, code, count);
        pen.advance(1000);
        return ExampleInput.since(before);
    }
}
