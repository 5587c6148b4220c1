/*
 * Runs the per-app up/down actions (PenAction up and down) for the focused app in system_server.
 * The app's profile names a DirectionAdapter for each direction (ConfigSnapshot.direction, axis 1
 * for up): page and dpad press a key, scroll turns the wheel one step at the window's centre and
 * swipe plays a WindowGesture inside the window, all injected through PenMouse's input injection
 * from a virtual device, so the pointer observer does not count them as touches. native leaves the pen's own key to the app (run returns false), none does nothing.
 * Up shows earlier content: page up, dpad up, wheel up, a finger moving down.
 *
 * A swipe plays on the main looper a frame at a time, from the frame after the request. It
 * captures CONTACT's idle generation when asked for, so a real touch then or since, or a toggled
 * observer, drops it before its DOWN or cancels it midway; without the observer (SystemPenMotion
 * feeds CONTACT) no swipe runs. A new swipe cancels the one still playing.
 */
package com.bratevo.enhance.v2;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;

final class WindowDirectionHost {
    /** Real touches, fed by SystemPenMotion's pointer observer. */
    static final PointerContact CONTACT = new PointerContact();
    private static final long FRAME_MS = 16L;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /** The swipe playing, touched on the main thread only. */
    private static WindowGesture playing;

    /**
     * Runs up or down for pkg inside window (its screen bounds; null for the whole display) and
     * returns false when the key stays with the app (native).
     */
    static boolean run(Context context, ConfigSnapshot snapshot, String pkg, boolean up, Rect window) {
        DirectionAdapter adapter = DirectionAdapter.parse(snapshot.direction(pkg, up ? 1 : 0));
        if (adapter == DirectionAdapter.NATIVE) return false;
        boolean upward = adapter.executionUp(up);
        Rect bounds = window != null ? window
                : context.getSystemService(WindowManager.class).getMaximumWindowMetrics().getBounds();
        long now = SystemClock.uptimeMillis();
        switch (adapter.kind) {
            case "page" -> PenMouse.key(upward ? KeyEvent.KEYCODE_PAGE_UP : KeyEvent.KEYCODE_PAGE_DOWN);
            case "dpad" -> PenMouse.key(upward ? KeyEvent.KEYCODE_DPAD_UP : KeyEvent.KEYCODE_DPAD_DOWN);
            case "scroll" -> PenMouse.inject(pointer(now, now, MotionEvent.ACTION_SCROLL, bounds.exactCenterX(),
                    bounds.exactCenterY(), upward ? 1f : -1f));
            case "swipe" -> swipe(bounds, upward, now);
            default -> { }
        }
        return true;
    }

    private static void swipe(Rect bounds, boolean upward, long now) {
        long generation = CONTACT.idleGeneration();
        // It starts on the next frame; until then it is pending.
        WindowGesture gesture = new WindowGesture(bounds.left, bounds.top, bounds.right, bounds.bottom,
                upward, now + FRAME_MS);
        MAIN.postDelayed(() -> {
            if (playing != null) playing.cancel(sink(playing));
            playing = gesture;
            step(gesture, generation);
        }, FRAME_MS);
    }

    private static void step(WindowGesture gesture, long generation) {
        if (playing != gesture) return;
        gesture.advance(SystemClock.uptimeMillis(), CONTACT.unchanged(generation), sink(gesture));
        if (gesture.active()) MAIN.postDelayed(() -> step(gesture, generation), FRAME_MS);
        else playing = null;
    }

    private static WindowGesture.Sink sink(WindowGesture gesture) {
        // WindowGesture's action codes are MotionEvent's DOWN, UP, MOVE and CANCEL. This runs on
        // system_server's main thread: a failed injection (false, logged) ends the swipe.
        return (action, x, y) ->
                PenMouse.inject(pointer(gesture.downTime, SystemClock.uptimeMillis(), action, x, y, 0f));
    }

    /** A finger touch, or with a wheel value a mouse scroll, from the virtual device. */
    private static MotionEvent pointer(long downTime, long time, int action, float x, float y, float wheel) {
        boolean scroll = action == MotionEvent.ACTION_SCROLL;
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        properties.toolType = scroll ? MotionEvent.TOOL_TYPE_MOUSE : MotionEvent.TOOL_TYPE_FINGER;
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.x = x;
        coords.y = y;
        coords.pressure = scroll ? 0f : 1f;
        coords.size = 1f;
        coords.setAxisValue(MotionEvent.AXIS_VSCROLL, wheel);
        return MotionEvent.obtain(downTime, time, action, 1, new MotionEvent.PointerProperties[]{properties},
                new MotionEvent.PointerCoords[]{coords}, 0, 0, 1f, 1f, KeyCharacterMap.VIRTUAL_KEYBOARD, 0,
                scroll ? InputDevice.SOURCE_MOUSE : InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    private WindowDirectionHost() {}
}
