/*
 * The pen as a mouse ("开启手写笔鼠标") in system_server. enter starts a new session, so actions
 * queued in an older one are dropped (the routing compares session()); exit and screen off end it,
 * app, window, status-bar and unlock changes keep it. Buttons are mouse events injected through the
 * framework's input injection at the pen's position, the motion feed's last sample (position):
 * click presses and releases, press holds a button until release, and a held button drags with
 * each new position. A tip touching the screen (contextChanged) releases a held button.
 */
package com.bratevo.enhance.v2;

import android.content.Context;
import android.hardware.input.InputManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;

import de.robv.android.xposed.XposedHelpers;

final class PenMouse {
    private static InputManager input;
    private static boolean active;
    private static long session;
    /** The MotionEvent button state held down, 0 when none. */
    private static int held;
    private static long downTime;
    private static float x;
    private static float y;

    static synchronized void attach(Context context) {
        input = context.getSystemService(InputManager.class);
    }

    static synchronized boolean active() { return active; }

    static synchronized long session() { return session; }

    static synchronized void enter() {
        if (active) return;
        active = true;
        session++;
    }

    static synchronized void exit() {
        release();
        active = false;
    }

    static synchronized void contextChanged() {
        release();
    }

    /** The pen's last position on screen, from the motion feed; a held button drags to it. */
    static synchronized void position(float x, float y) {
        PenMouse.x = x;
        PenMouse.y = y;
        if (held != 0) motion(MotionEvent.ACTION_MOVE, held);
    }

    static synchronized void click(int button) {
        press(button);
        release();
    }

    static synchronized void press(int button) {
        if (!active || held != 0) return;
        held = button;
        downTime = SystemClock.uptimeMillis();
        motion(MotionEvent.ACTION_DOWN, button);
    }

    static synchronized void release() {
        if (held == 0) return;
        motion(MotionEvent.ACTION_UP, 0);
        held = 0;
    }

    /** One wheel step at the pen: +1 scrolls up, -1 down. */
    static synchronized void scroll(float steps) {
        long now = SystemClock.uptimeMillis();
        MotionEvent.PointerCoords coords = coords();
        coords.setAxisValue(MotionEvent.AXIS_VSCROLL, steps);
        inject(event(now, now, MotionEvent.ACTION_SCROLL, coords, 0));
    }

    private static void motion(int action, int buttons) {
        inject(event(downTime, SystemClock.uptimeMillis(), action, coords(), buttons));
    }

    private static MotionEvent.PointerCoords coords() {
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.x = x;
        coords.y = y;
        return coords;
    }

    private static MotionEvent event(long down, long now, int action, MotionEvent.PointerCoords coords, int buttons) {
        MotionEvent.PointerProperties pointer = new MotionEvent.PointerProperties();
        pointer.toolType = MotionEvent.TOOL_TYPE_MOUSE;
        return MotionEvent.obtain(down, now, action, 1, new MotionEvent.PointerProperties[]{pointer},
                new MotionEvent.PointerCoords[]{coords}, 0, buttons, 1f, 1f, 0, 0, InputDevice.SOURCE_MOUSE, 0);
    }

    /** A system key press (down and up), injected. */
    static void key(int code) {
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP})
            inject(new KeyEvent(now, now, action, code, 0, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0,
                    KeyEvent.FLAG_FROM_SYSTEM, InputDevice.SOURCE_KEYBOARD));
    }

    /** InputManager.injectInputEvent (hidden), asynchronous: the event enters the input pipeline as injected. */
    static synchronized boolean inject(InputEvent event) {
        try {
            return Boolean.TRUE.equals(XposedHelpers.callMethod(input, "injectInputEvent", event, 0));
        } catch (Throwable error) {
            Log.w("BrateVoKeys", "Input injection unavailable", error);
            return false;
        }
    }

    private PenMouse() {}
}
