/*
 * Timers capture idleGeneration while no touch is active and later pass the value to unchanged.
 * That check fails if observation was toggled, or if any touch began or ended in between, because
 * each of those bumps the generation.
 */
package com.bratevo.enhance.v2;

import android.view.MotionEvent;

// Tracks whether a touch is in progress; every change bumps the generation.
final class PointerContact {
    private long generation;
    private boolean observing;
    private boolean touching;

    synchronized void observing(boolean active) {
        observing = active;
        touching = false;
        generation++;
    }

    synchronized void observe(int action) {
        if (action == MotionEvent.ACTION_DOWN
                || action == MotionEvent.ACTION_POINTER_DOWN
                || action == MotionEvent.ACTION_MOVE && !touching) {
            touching = true;
            generation++;
        } else if (action == MotionEvent.ACTION_UP
                || action == MotionEvent.ACTION_CANCEL) {
            touching = false;
            generation++;
        }
    }

    // Capture while idle, then reject stale timer callbacks.
    synchronized long idleGeneration() {
        // A return of -1 means not idle; unchanged rejects negative values, so that capture never
        // matches.
        return observing && !touching ? generation : -1L;
    }

    synchronized boolean unchanged(long expected) {
        return observing && expected >= 0L
                && !touching && generation == expected;
    }
}
