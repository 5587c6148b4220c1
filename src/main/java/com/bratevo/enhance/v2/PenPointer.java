/*
 * Follows the pen through the motion samples system_server forwards: last position, hover and the
 * tip's down edge. A sample counts only on the default display (or with no display, -1), when it
 * is no older than the last accepted one and at most STALE ms behind the receiving uptime; a
 * refused sample changes nothing. Hover runs from HOVER_ENTER or HOVER_MOVE until HOVER_EXIT, DOWN,
 * UP or CANCEL, and expire drops a hover that got no sample for HOLD ms. Event times and uptimes are
 * both SystemClock.uptimeMillis values.
 */
package com.bratevo.enhance.v2;

import android.view.MotionEvent;

final class PenPointer {
    static final long STALE = 250;
    static final long HOLD = 1_000;

    /** contact is true only for the DOWN sample; deviceChanged when another device was followed. */
    record Update(boolean accepted, boolean deviceChanged, boolean contact) {}

    private static final Update REFUSED = new Update(false, false, false);

    /** Event time of the last accepted sample; clear keeps it, so older samples stay refused. */
    private long time;
    private boolean known;
    private int device;
    private long seen;
    private float x;
    private float y;
    private boolean hover;

    Update accept(int action, int device, int display, int defaultDisplay, long eventTime,
                  long uptime, float x, float y) {
        if (display != -1 && display != defaultDisplay || uptime - eventTime > STALE
                || eventTime < time) return REFUSED;
        boolean changed = known && device != this.device;
        known = true;
        this.device = device;
        time = eventTime;
        seen = uptime;
        this.x = x;
        this.y = y;
        if (action == MotionEvent.ACTION_HOVER_ENTER || action == MotionEvent.ACTION_HOVER_MOVE) {
            hover = true;
        } else if (action == MotionEvent.ACTION_HOVER_EXIT || action == MotionEvent.ACTION_DOWN
                || action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            hover = false;
        }
        return new Update(true, changed, action == MotionEvent.ACTION_DOWN);
    }

    float x() { return x; }
    float y() { return y; }
    boolean hover() { return hover; }

    /** True while the last sample is at most HOLD ms old; decides whether the ring opens at the pen. */
    boolean recent(long uptime) {
        return known && uptime - seen <= HOLD;
    }

    /** Ends a hover whose samples stopped; true only on that transition. */
    boolean expire(long uptime) {
        if (!hover || uptime - seen <= HOLD) return false;
        hover = false;
        return true;
    }

    void clear() {
        known = false;
        hover = false;
    }
}
