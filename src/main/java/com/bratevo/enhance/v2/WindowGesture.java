/*
 * Describes one synthetic vertical swipe through the middle of a window and plays it out over
 * successive advance calls into a Sink. The constructor fixes the path at 32% and 68% of the
 * window height. advance sends DOWN on first use, then MOVE steps interpolated over 200 ms, ending
 * in UP. It cancels if the hold is lost, runs past 400 ms, or any send fails. started and done
 * ensure CANCEL goes out only after a DOWN and at most once.
 */
package com.bratevo.enhance.v2;

/** Bounded, cancellation-safe vertical gestures fitted to the resolved window. */
final class WindowGesture {
    static final int DOWN = 0;
    static final int UP = 1;
    static final int MOVE = 2;
    static final int CANCEL = 3;

    private static final long HOLD_MS = 400L;
    private static final long SWIPE_MS = 200L;

    interface Sink {
        boolean send(int action, float x, float y);
    }

    final float x;
    final float startY;
    final float endY;
    final long downTime;

    private float lastY;
    private boolean started;
    private boolean done;

    WindowGesture(float left, float top, float right, float bottom,
            boolean downward, long downTime) {
        // Summing the edges rejects any NaN or infinite edge in one test; windows narrower than
        // 120 or shorter than 200 are refused.
        if (!Float.isFinite(left + top + right + bottom)
                || right - left < 120f || bottom - top < 200f) {
            throw new IllegalArgumentException("Window too small for a swipe");
        }
        float height = bottom - top;
        x = (left + right) / 2f;
        // Example: top 100 and bottom 1100 give height 1000, so a downward swipe runs from 420 to
        // 780 and an upward one from 780 to 420.
        startY = downward ? top + height * .32f : top + height * .68f;
        endY = downward ? top + height * .68f : top + height * .32f;
        lastY = startY;
        this.downTime = downTime;
    }

    boolean active() {
        return !done;
    }

    /**
     * Advances one held gesture. The caller schedules the next check, but every
     * resource transition is owned here.
     */
    void advance(long now, boolean held, Sink sink) {
        if (done) return;
        // A clock earlier than downTime, or more than 400 ms after it, cancels the same way a
        // released hold does.
        if (!held || now - downTime > HOLD_MS || now < downTime) {
            cancel(sink);
            return;
        }
        if (!started) {
            started = true;
            if (!sink.send(DOWN, x, startY)) {
                cancel(sink);
                return;
            }
        }
        // Example: 50 ms after downTime gives fraction 0.25, placing lastY a quarter of the way
        // along; from 200 ms on it is clamped to 1 and UP is sent.
        float fraction = Math.min(1f, (now - downTime) / (float) SWIPE_MS);
        // At now == downTime only DOWN has been sent and no move follows yet.
        if (fraction == 0f) return;
        lastY = startY + (endY - startY) * fraction;
        if (!sink.send(fraction == 1f ? UP : MOVE, x, lastY)) {
            cancel(sink);
            return;
        }
        if (fraction == 1f) done = true;
    }

    void cancel(Sink sink) {
        if (done) return;
        done = true;
        // CANCEL is sent at the last reported position; a gesture that never sent DOWN is ended
        // silently.
        if (started) sink.send(CANCEL, x, lastY);
    }
}
