/*
 * Callers feed it down and up events plus periodic tick calls, each with the current time. It
 * reports through Sink a pinch count, whether the gesture is a hold, and whether that hold is
 * being released. A deadline of Long.MAX_VALUE means no timer is pending.
 */
package com.bratevo.enhance.v2;

// Counts pinches: delivers at the final pinch's release, or as a hold once
// the deadline elapses while a pinch is still down.
final class PinchSequence {
    private long deadline = Long.MAX_VALUE;
    private boolean down;
    private boolean holding;
    private int completed;

    long deadline() {
        return deadline;
    }

    void down(long now, int intervalMs) {
        // A repeated down while already down keeps the first deadline.
        if (down) return;
        down = true;
        deadline = now + intervalMs;
    }

    void up(long now, int intervalMs, int target, Sink sink) {
        if (!down) return;
        down = false;
        // Releasing a pinch after its hold was reported ends the sequence with a release for the
        // same count.
        if (holding) {
            sink.gesture(completed + 1, true, true);
            clear();
            return;
        }
        // Below target, the window restarts for the next pinch; with target 2 and an interval of
        // 300, an up at 1000 waits until 1300.
        completed++;
        if (completed >= target) {
            int count = completed;
            clear();
            sink.gesture(count, false, false);
        } else deadline = now + intervalMs;
    }

    void tick(long now, Sink sink) {
        if (now < deadline) return;
        deadline = Long.MAX_VALUE;
        // The deadline passed while a pinch is still down, so that pinch becomes a hold; it is
        // reported once, because the deadline is reset above.
        if (down) {
            holding = true;
            sink.gesture(completed + 1, true, false);
        } else if (completed > 0) {
            int count = completed;
            clear();
            sink.gesture(count, false, false);
        }
    }

    // Releases an active hold but drops partial taps.
    void cancel(Sink sink) {
        if (holding) sink.gesture(completed + 1, true, true);
        clear();
    }

    private void clear() {
        down = false;
        holding = false;
        completed = 0;
        deadline = Long.MAX_VALUE;
    }

    interface Sink { void gesture(int count, boolean hold, boolean release); }
}
