/*
 * Plain JUnit tests of two classes without the Android runtime. The first is PenPointer, which
 * tracks one pen's hover and contact state from motion samples. It rejects samples from another
 * display, samples older than the last one and samples received too late, and it expires a hover
 * that goes silent. The second is PenMotionQueue, which keeps events in order but collapses runs
 * of the same move from one device on one display.
 */
package com.bratevo.enhance.v2;

import static android.view.MotionEvent.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class RingPointerTest {
    private final PenPointer pointer = new PenPointer();

    /** Accepts a sample of device 5 on display 0 (the default), received at its own event time. */
    private PenPointer.Update at(int action, long time, float x) {
        // Event and receive times are equal here, so no sample made through this helper is stale.
        return pointer.accept(action, 5, 0, 0, time, time, x, x);
    }

    @Test
    public void hoverRunsFromEnterToExitDownUpOrCancelAndContactMarksTheDown() {
        assertTrue(at(ACTION_HOVER_ENTER, 1000, 10).accepted());
        assertTrue(pointer.hover());
        PenPointer.Update down = at(ACTION_DOWN, 1010, 11);
        // Contact is reported on the DOWN itself. A later MOVE in the same touch reports none, and
        // hover stays off until the pen lifts.
        assertTrue(down.contact());
        assertFalse(pointer.hover());
        assertFalse(at(ACTION_MOVE, 1020, 12).contact());
        assertFalse(pointer.hover());
        at(ACTION_UP, 1030, 12);
        // A hover move after UP restarts hover without a HOVER_ENTER, and both HOVER_EXIT and
        // CANCEL end it.
        at(ACTION_HOVER_MOVE, 1040, 13);
        assertTrue(pointer.hover());
        at(ACTION_HOVER_EXIT, 1050, 13);
        assertFalse(pointer.hover());
        at(ACTION_HOVER_MOVE, 1060, 14);
        at(ACTION_CANCEL, 1070, 14);
        assertFalse(pointer.hover());
        // A sample from a new device on display -1 is still accepted. It is flagged as a device
        // change, starts hover and moves x to 15.
        PenPointer.Update other = pointer.accept(ACTION_HOVER_MOVE, 6, -1, 0, 1080, 1080, 15, 15);
        assertTrue(other.accepted() && other.deviceChanged() && pointer.hover());
        assertEquals(15, pointer.x(), 0);
    }

    @Test
    public void foreignDisplayStaleAndOutOfOrderSamplesChangeNothing() {
        at(ACTION_HOVER_MOVE, 1000, 10);
        // Each rejected sample fails for one reason: display 2, an event time of 999 before the
        // last 1000, or a receive time more than STALE after its event time. Hover and x stay as
        // they were.
        assertFalse(pointer.accept(ACTION_HOVER_EXIT, 5, 2, 0, 1010, 1010, 50, 50).accepted());
        assertFalse(pointer.accept(ACTION_HOVER_EXIT, 5, 0, 0, 999, 1010, 50, 50).accepted());
        assertFalse(pointer.accept(ACTION_HOVER_EXIT, 5, 0, 0, 1010, 1010 + PenPointer.STALE + 1, 50, 50).accepted());
        assertTrue(pointer.hover());
        assertEquals(10, pointer.x(), 0);
    }

    @Test
    public void silentHoverExpiresOnceAndClearForgetsThePen() {
        at(ACTION_HOVER_MOVE, 1000, 10);
        // Expiry begins strictly after HOLD. For a sample at 1000, the time 1000 + HOLD is still
        // recent, and expiry first succeeds at 1001 + HOLD. It returns true only once.
        assertTrue(pointer.recent(1000 + PenPointer.HOLD));
        assertFalse(pointer.expire(1000 + PenPointer.HOLD));
        assertTrue(pointer.expire(1001 + PenPointer.HOLD));
        assertFalse(pointer.hover());
        assertFalse(pointer.expire(1002 + PenPointer.HOLD));
        assertFalse(pointer.recent(1001 + PenPointer.HOLD));
        at(ACTION_HOVER_MOVE, 3000, 10);
        // Clearing forgets hover and recency but not the last event time: a sample at 2999 after
        // one at 3000 is still refused.
        pointer.clear();
        assertFalse(pointer.hover() || pointer.recent(3000));
        assertFalse(at(ACTION_HOVER_MOVE, 2999, 10).accepted());
    }

    @Test
    public void queueKeepsOrderAndMergesRunsOfOneMoveOfOneDeviceAndDisplay() {
        PenMotionQueue<String> queue = new PenMotionQueue<>();
        queue.add(ACTION_HOVER_MOVE, 1, 0, "a");
        queue.add(ACTION_HOVER_MOVE, 1, 0, "b");
        queue.add(ACTION_HOVER_MOVE, 2, 0, "c");
        queue.add(ACTION_HOVER_MOVE, 2, 1, "d");
        queue.add(ACTION_HOVER_EXIT, 2, 1, "e");
        queue.add(ACTION_HOVER_ENTER, 2, 1, "f");
        queue.add(ACTION_DOWN, 2, 1, "g");
        queue.add(ACTION_MOVE, 2, 1, "h");
        queue.add(ACTION_MOVE, 2, 1, "i");
        queue.add(ACTION_UP, 2, 1, "j");
        StringBuilder drained = new StringBuilder();
        for (String next; (next = queue.poll()) != null; ) drained.append(next);
        // Only consecutive moves of the same action, device and display merge, keeping the newest.
        // a and i are dropped in favour of b and i's follower, while c (another device) and d
        // (another display) stay, and the hover and touch transitions pass through in order.
        assertEquals("bcdefgij", drained.toString());
        assertNull(queue.poll());
    }
}
