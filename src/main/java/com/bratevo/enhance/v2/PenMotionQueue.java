/*
 * First-in, first-out queue of motion payloads. A MOVE or HOVER_MOVE that follows the same action
 * of the same device and display replaces the queued payload in place, so a burst drains as its
 * newest sample while every edge (down, up, enter, exit, cancel) keeps its place. Not thread-safe;
 * RingHost guards it with motionLock.
 */
package com.bratevo.enhance.v2;

import android.view.MotionEvent;

import java.util.ArrayDeque;

final class PenMotionQueue<T> {
    private static final class Entry<T> {
        final int action, device, display;
        T payload;

        Entry(int action, int device, int display, T payload) {
            this.action = action;
            this.device = device;
            this.display = display;
            this.payload = payload;
        }
    }

    private final ArrayDeque<Entry<T>> entries = new ArrayDeque<>();

    void add(int action, int device, int display, T payload) {
        Entry<T> last = entries.peekLast();
        if (last != null && last.action == action && last.device == device && last.display == display
                && (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_HOVER_MOVE)) {
            last.payload = payload;
            return;
        }
        entries.add(new Entry<>(action, device, display, payload));
    }

    T poll() {
        Entry<T> next = entries.poll();
        return next == null ? null : next.payload;
    }
}
