/*
 * Tracks one point-select session and who opened it; it expires 12,000 clock units after open.
 * select records the hovered id, and click or expire end the session and clear the selection.
 */
package com.bratevo.enhance.v2;

import java.util.Objects;

final class RingSession {
    enum State { IDLE, POINT_SELECT }

    private State state = State.IDLE;
    private int opener;
    private long expires;
    private String selection;

    State state() { return state; }
    boolean active() { return state != State.IDLE; }
    int opener() { return opener; }
    String selection() { return selection; }

    void open(int opener, long now) {
        selection = null;
        this.opener = opener;
        expires = now + 12_000;
        state = State.POINT_SELECT;
    }

    boolean select(String id) {
        // Counts changes to and from null too.
        boolean changed = !Objects.equals(id, selection);
        selection = id;
        return changed;
    }

    String click(String id) {
        // Only an active session with a non-null id returns the id, so a second click returns
        // null.
        if (!active() || id == null) return null;
        cancel();
        return id;
    }

    boolean expire(long now) {
        if (!active() || now < expires) return false;
        cancel();
        return true;
    }

    void cancel() {
        state = State.IDLE;
        selection = null;
        expires = 0;
    }
}
