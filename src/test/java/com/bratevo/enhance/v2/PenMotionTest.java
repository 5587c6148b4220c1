/*
 * Checks how stylus motion flows from the system_server and touchservice hosts to SystemUI. It
 * tests which actions are forwarded, how moves are throttled, and when the feed and the motion
 * engine binding stay up as settings change. Events go in through ExampleHost while the system
 * clock is advanced by hand. The forwarded actions are read back from the hosts' sent log,
 * filtered to the motion messages one host sent to SystemUI.
 */
package com.bratevo.enhance.v2;

import static android.view.MotionEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ExampleHost.Calls.class)
public class PenMotionTest {
    private static final int PEN = TOOL_TYPE_STYLUS;
    private static final int FINGER = TOOL_TYPE_FINGER;
    private ExampleHost hosts;

    private void start() throws Throwable {
        hosts = new ExampleHost();
        for (String host : new String[]{RuntimeBus.INPUT, RuntimeBus.UI, RuntimeBus.MOTION}) hosts.start(host);
        // Two seconds on, every heartbeat has handed its host the peers started after it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The hosts' own queues are then drained as well, so each test starts with the peers
        // known.
        hosts.idle();
    }

    /**
     * Delivers each {ms on the clock, action, tool, x} in host, then runs what it queued; the actions
     * of the motion SystemUI got from it. The clock moves without running the loopers in between.
     */
    private List<String> feed(String host, int[]... steps) throws Throwable {
        int before = hosts.sent.size();
        for (int[] step : steps) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(step[0]));
            // A fourth value, when present, is x and otherwise 0. The y value is always 300, which
            // is why the preview reads 240,300.
            MotionEvent event = ExampleHost.sample(step[1], step[2], step.length > 3 ? step[3] : 0, 300);
            hosts.input(host, event);
            event.recycle();
        }
        hosts.idle();
        List<String> got = new ArrayList<>();
        // Only messages from this host to SystemUI on the motion channel count. The action is the
        // last space-separated word of each message.
        for (String sent : hosts.sent.subList(before, hosts.sent.size()))
            if (sent.startsWith(host + ">" + RuntimeBus.UI + " motion ")) got.add(sent.substring(sent.lastIndexOf(' ') + 1));
        return got;
    }

    private boolean engineBound() {
        // The engine counts as bound while the module holds a PenMotionConnection among its bound
        // service connections.
        return shadowOf(hosts.module).getBoundServiceConnections().stream().anyMatch(c -> c instanceof PenMotionConnection);
    }

    @Test
    public void stylusHoverInSystemServerMovesSystemUisPenTipPreview() throws Throwable {
        start();
        feed(RuntimeBus.INPUT, new int[]{16, ACTION_HOVER_ENTER, PEN, 200}, new int[]{16, ACTION_HOVER_MOVE, PEN, 240});
        assertEquals("at 240,300", ExampleRing.preview(hosts.context(RuntimeBus.UI)));
    }

    @Test
    public void systemServerForwardsStylusAndEraserAndThrottlesMovesTo8Ms() throws Throwable {
        start();
        // The finger down is dropped and eraser events are kept. Of the two hover moves 4 ms apart
        // only the first passes, and only one of the two eraser moves passes, which leaves four
        // actions.
        assertEquals(List.of("ACTION_HOVER_ENTER", "ACTION_HOVER_MOVE", "ACTION_DOWN", "ACTION_MOVE"), feed(RuntimeBus.INPUT,
                new int[]{16, ACTION_HOVER_ENTER, PEN}, new int[]{4, ACTION_HOVER_MOVE, PEN}, new int[]{4, ACTION_HOVER_MOVE, PEN},
                new int[]{0, ACTION_DOWN, FINGER}, new int[]{0, ACTION_DOWN, TOOL_TYPE_ERASER},
                new int[]{0, ACTION_MOVE, TOOL_TYPE_ERASER}, new int[]{8, ACTION_MOVE, TOOL_TYPE_ERASER}));
    }

    @Test
    public void touchserviceForwardsStylusOnlyEndsItsStreamWithOneCancelAndThrottlesMoves() throws Throwable {
        start();
        // A finger down before any pen event sends nothing. After pen events, a finger down ends
        // the stream with one cancel, the finger move after it adds none, and a new hover enter
        // starts a new stream.
        assertEquals(List.of("ACTION_HOVER_ENTER", "ACTION_HOVER_MOVE", "ACTION_CANCEL", "ACTION_HOVER_ENTER"), feed(RuntimeBus.MOTION,
                new int[]{16, ACTION_DOWN, FINGER}, new int[]{0, ACTION_HOVER_ENTER, PEN}, new int[]{4, ACTION_HOVER_MOVE, PEN},
                new int[]{4, ACTION_HOVER_MOVE, PEN}, new int[]{0, ACTION_DOWN, FINGER}, new int[]{0, ACTION_MOVE, FINGER},
                new int[]{0, ACTION_HOVER_ENTER, PEN}));
    }

    @Test
    public void withRingAndPreviewOffOnlyAnAppProfileShowingThePreviewKeepsFeedAndEngine() throws Throwable {
        start();
        assertTrue(engineBound());
        // With the ring, preview and audio off, the profile entry for one package still keeps
        // hover forwarded from both hosts and the engine bound.
        ConfigStore.write(hosts.module, ConfigSpec.RING, false);
        ConfigStore.write(hosts.module, ConfigSpec.PREVIEW, false);
        ConfigStore.write(hosts.module, ConfigSpec.AUDIO, false);
        ConfigStore.write(hosts.module, ConfigSpec.PROFILES, AppProfiles.parse("v4")
                .select("com.miui.notes", "custom", "").set("com.miui.notes", 6, "true").encode());
        hosts.idle();
        for (String host : new String[]{RuntimeBus.INPUT, RuntimeBus.MOTION})
            assertEquals(List.of("ACTION_HOVER_ENTER"), feed(host, new int[]{16, ACTION_HOVER_ENTER, PEN}));
        assertTrue(engineBound());

        // Turning RULES off as well stops forwarding from both hosts and unbinds the engine.
        ConfigStore.write(hosts.module, ConfigSpec.RULES, false);
        hosts.idle();
        for (String host : new String[]{RuntimeBus.INPUT, RuntimeBus.MOTION})
            assertEquals(List.of(), feed(host, new int[]{16, ACTION_HOVER_ENTER, PEN}));
        assertFalse(engineBound());
    }
}
