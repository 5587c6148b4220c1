package com.bratevo.enhance.v2;

import static com.bratevo.enhance.v2.ExamplePen.NOTE;
import static com.bratevo.enhance.v2.ExamplePen.SCREENSHOT;
import static com.bratevo.enhance.v2.ExamplePen.STANDARD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Looper;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ExampleHost.Calls.class, ExampleInput.class, ExamplePen.Power.class})
public class WindowDirectionTest {
    private static final String NOTES = "com.miui.notes";
    private ExampleHost hosts;
    private ExamplePen pen;

    /** system_server started, the note key's short press bound to up, NOTES focused. */
    private void start() throws Throwable {
        hosts = new ExampleHost();
        hosts.start(RuntimeBus.INPUT);
        pen = new ExamplePen(hosts);
        ExampleRing.set(hosts, "button1Short", "up");
        pen.focus(NOTES);
    }

    /** Rules on or off, and NOTES's profile with its up and down adapters. */
    private void adapters(boolean rules, String up, String down) throws Exception {
        ExampleRing.set(hosts, ConfigSpec.RULES, rules);
        ExampleRing.set(hosts, ConfigSpec.PROFILES, AppProfiles.parse("v4").select(NOTES, "custom", "")
                .set(NOTES, 4, up).set(NOTES, 5, down).encode());
    }

    /** A short press of the note key, then a finger's touches (while the swipe is pending); the input injected. */
    private List<String> note(int... touches) throws Throwable {
        int before = ExampleInput.events.size();
        pen.press(STANDARD, NOTE, 50);
        for (int action : touches) hosts.input(RuntimeBus.INPUT, ExampleInput.finger(action, 100, 100));
        pen.advance(500);
        return ExampleInput.since(before);
    }

    @Test
    public void upKeyInNotesPagesOrSwipesInsideTheWindow() throws Throwable {
        start();
        adapters(true, "page", "native");
        assertEquals(List.of("down PAGE_UP", "up PAGE_UP"), note());
        adapters(true, "swipe", "native");
        // The focused window fills the 320x470 display: x 160, y from 32% to 68% of its height.
        List<String> swipe = note();
        assertEquals("ACTION_DOWN@160,150", swipe.get(0));
        assertTrue(swipe.get(1), swipe.get(1).startsWith("ACTION_MOVE@160,"));
        assertEquals("ACTION_UP@160,320", swipe.get(swipe.size() - 1));
        assertEquals(List.of(), note(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP));
    }

    @Test
    public void adapterFollowsTheAppProfileAndDirection() throws Throwable {
        start();
        ExampleRing.set(hosts, "button2Short", "down");
        // native hands the pen's own key to the app: the note key is PAGE_DOWN, the screenshot key PAGE_UP.
        String[][] cases = { // rules, up adapter, down adapter, package, up or down, what is injected
                {"on", "page", "dpad_reverse", NOTES, "up", "[down PAGE_UP, up PAGE_UP]"},
                {"on", "page", "dpad_reverse", NOTES, "down", "[down DPAD_UP, up DPAD_UP]"},
                {"on", "scroll_reverse", "none", NOTES, "up", "[ACTION_SCROLL@160,353 vscroll -1.0]"},
                {"on", "scroll_reverse", "none", NOTES, "down", "[]"},
                {"on", "page", "page", "com.other.app", "up", "[down PAGE_DOWN, up PAGE_DOWN]"},
                {"off", "page", "page", NOTES, "up", "[down PAGE_DOWN, up PAGE_DOWN]"}};
        for (String[] c : cases) {
            adapters(c[0].equals("on"), c[1], c[2]);
            // The focused window is the display's lower half.
            pen.focus(c[3], new Rect(0, 235, 320, 470));
            int before = ExampleInput.events.size();
            pen.press(STANDARD, c[4].equals("up") ? NOTE : SCREENSHOT, 50);
            pen.advance(500);
            assertEquals(String.join(" ", c), c[5], ExampleInput.since(before).toString());
        }
    }

    @Test
    public void realTouchDropsOrCancelsTheSwipe() throws Throwable {
        start();
        adapters(true, "swipe_reverse", "native");
        // A finger on the screen at the key: dropped before its DOWN.
        hosts.input(RuntimeBus.INPUT, ExampleInput.finger(MotionEvent.ACTION_DOWN, 100, 100));
        assertEquals(List.of(), note(MotionEvent.ACTION_UP));
        // A touch midway: cancelled where it got to, never lifted.
        int before = ExampleInput.events.size();
        pen.press(STANDARD, NOTE, 50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        hosts.input(RuntimeBus.INPUT, ExampleInput.finger(MotionEvent.ACTION_DOWN, 100, 100));
        pen.advance(500);
        List<String> cut = ExampleInput.since(before);
        assertEquals(cut.toString(), "ACTION_DOWN@160,320", cut.get(0));
        assertTrue(cut.toString(), cut.get(cut.size() - 1).startsWith("ACTION_CANCEL@160,"));
        assertFalse(cut.toString(), cut.contains("ACTION_UP@160,150"));
    }
}
