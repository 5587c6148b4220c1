/*
 * Exercises pen key routing in simulated system_server and SystemUI hosts. ExamplePen feeds
 * presses, holds, hovers, docking and focus changes while moving the clock, and ExampleRing writes
 * the settings. Results are read from the shortcut requests collected in ShortCutActionsUtils and
 * from the events ExampleInput records. The cases cover holding the note key to open the ring and
 * mouse mode on both pen models. They also cover short, long and double presses against the
 * gesture window, per-app bindings, pro pinch counts, cancelled pinch sequences, and an action
 * from an earlier mouse session.
 */
package com.bratevo.enhance.v2;

import static com.bratevo.enhance.v2.ExamplePen.BODY;
import static com.bratevo.enhance.v2.ExamplePen.FOCUS;
import static com.bratevo.enhance.v2.ExamplePen.NOTE;
import static com.bratevo.enhance.v2.ExamplePen.PINCH;
import static com.bratevo.enhance.v2.ExamplePen.PRO;
import static com.bratevo.enhance.v2.ExamplePen.STANDARD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.miui.server.input.util.ShortCutActionsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ExampleHost.Calls.class, ExampleInput.class, ExamplePen.Power.class})
public class PenKeyRouterTest {
    // These are the request strings the screenshot and note bindings are expected to leave in
    // ShortCutActionsUtils.requested.
    private static final String SCREENSHOT = "stylus_partial_screenshot";
    private static final String NOTE_APP = "android.intent.action.INSERT_OR_EDIT";
    private ExampleHost hosts;
    private ExamplePen pen;

    /** system_server (and SystemUI) started, settings as given (key, value, ...). */
    private void start(boolean ui, Object... settings) throws Throwable {
        hosts = new ExampleHost();
        ExampleRing.installApps(hosts.module);
        hosts.start(RuntimeBus.INPUT);
        if (ui) hosts.start(RuntimeBus.UI);
        pen = new ExamplePen(hosts);
        // One bus heartbeat: system_server learns SystemUI's endpoint.
        pen.advance(2100);
        // Settings come in key, value pairs, so the array length must be even. They are written
        // after the heartbeat, and the request list is cleared so that each test sees only its own
        // presses.
        for (int i = 0; i < settings.length; i += 2) ExampleRing.set(hosts, (String) settings[i], settings[i + 1]);
        ShortCutActionsUtils.requested.clear();
    }

    private List<String> injected(int device, int code, int count) throws Throwable {
        // The record is sliced from its size before the presses, so only the events from these
        // presses and the 500 ms after them are returned.
        int before = ExampleInput.events.size();
        pen.presses(device, code, count);
        pen.advance(500);
        return ExampleInput.since(before);
    }

    @Test
    public void heldNoteKeyOpensTheRingInSystemUi() throws Throwable {
        start(true);
        // The note key's down must return false. After a 400 ms hold and the release, SystemUI
        // must have a ring window and it must be open.
        assertFalse(pen.key(STANDARD, NOTE, KeyEvent.ACTION_DOWN));
        pen.advance(400);
        pen.key(STANDARD, NOTE, KeyEvent.ACTION_UP);
        assertNotNull(ExampleRing.window(hosts.context(RuntimeBus.UI)));
        assertTrue(ExampleRing.open(ExampleRing.window(hosts.context(RuntimeBus.UI))));
    }

    @Test
    public void mouseModeClicksAtThePenUntilLeft() throws Throwable {
        start(false, "proTwoPinch", "mouse");
        pen.presses(PRO, PINCH, 2);
        assertTrue(PenMouse.active());
        pen.hover(300, 500);
        // In mouse mode a single pinch injects a down and an up at the last hover position,
        // 300,500.
        assertEquals(List.of("ACTION_DOWN@300,500", "ACTION_UP@300,500"), injected(PRO, PINCH, 1));
        // A body press leaves mouse mode.
        pen.press(PRO, BODY, 50);
        assertFalse(PenMouse.active());
        // The standard pen: a quick double press of the focus key, then the note key held as the
        // left button while the pen hovers on: a drag.
        pen.presses(STANDARD, FOCUS, 2);
        assertTrue(PenMouse.active());
        int before = ExampleInput.events.size();
        pen.key(STANDARD, NOTE, KeyEvent.ACTION_DOWN);
        pen.hover(250, 380);
        pen.key(STANDARD, NOTE, KeyEvent.ACTION_UP);
        // The down lands at 300,500, the last hover before the drag, because the hover to 250,380
        // comes after the key down. The move and the up follow at 250,380.
        assertEquals(List.of("ACTION_DOWN@300,500", "ACTION_MOVE@250,380", "ACTION_UP@250,380"), ExampleInput.since(before));
        pen.presses(STANDARD, FOCUS, 2);
        assertFalse(PenMouse.active());
    }

    @Test
    public void shortLongAndDoublePressesFollowTheGestureTiming() throws Throwable {
        start(false, "button1Short", "screenshot", "button1Long", "note", "button1Double", "creation");
        pen.press(STANDARD, NOTE, 50);
        // A bound double press makes the short press wait out the 250 ms window.
        assertEquals(List.of(), ShortCutActionsUtils.requested);
        pen.advance(300);
        assertEquals(List.of(SCREENSHOT), ShortCutActionsUtils.requested);
        // Two presses inside the window run the double binding once the window has passed.
        pen.presses(STANDARD, NOTE, 2);
        pen.advance(300);
        assertEquals(List.of(SCREENSHOT, "com.miui.creation.action.INSERT_CREATION"), ShortCutActionsUtils.requested);
        ShortCutActionsUtils.requested.clear();
        // A 300 ms hold counts as long, so the long binding opens the note app and the short
        // screenshot binding does not run.
        pen.press(STANDARD, NOTE, 300);
        pen.advance(300);
        assertEquals(List.of(NOTE_APP), ShortCutActionsUtils.requested);
    }

    @Test
    public void appProfileBindsTheShortPressInItsAppOnly() throws Throwable {
        // The profile binds 7 to note for one package only. In that app the short press opens the
        // note app, and in another app the global screenshot binding applies.
        start(false, "button1Short", "screenshot", ConfigSpec.PROFILES, AppProfiles.parse("v4")
                .select("com.miui.notes", "custom", "").set("com.miui.notes", 7, "note").encode());
        pen.focus("com.miui.notes");
        pen.presses(STANDARD, NOTE, 1);
        pen.focus("com.android.browser");
        pen.presses(STANDARD, NOTE, 1);
        assertEquals(List.of(NOTE_APP, SCREENSHOT), ShortCutActionsUtils.requested);
    }

    @Test
    public void proSequencesGoToTheirBindingOrTheApp() throws Throwable {
        start(false, "proTwoPinch", "volumeUp");
        // Bound to volumeUp, two pinches inject one down and up of key code 24. With the binding
        // back to default, both pinches pass on as two down and up pairs of code 194.
        assertEquals(List.of("down 24", "up 24"), injected(PRO, PINCH, 2));
        ExampleRing.set(hosts, "proTwoPinch", "default");
        assertEquals(List.of("down 194", "up 194", "down 194", "up 194"), injected(PRO, PINCH, 2));
        // Three pinches always go to the app; a bound four-pinch lets the count pass two.
        ExampleRing.set(hosts, "proFourPinch", "home");
        // Six events means three down and up pairs, so the three pinches were passed on rather
        // than bound.
        assertEquals(6, injected(PRO, PINCH, 3).size());
    }

    @Test
    public void dockingOrAFocusChangeCancelsAPinchSequence() throws Throwable {
        start(false, "proPinch", "screenshot");
        pen.presses(PRO, PINCH, 1);
        // Docking while the first pinch waits cancels it, so a full second later nothing has been
        // requested.
        pen.dock(true);
        pen.advance(1000);
        assertEquals(List.of(), ShortCutActionsUtils.requested);
        pen.dock(false);
        pen.presses(PRO, PINCH, 1);
        pen.advance(1000);
        assertEquals(List.of(SCREENSHOT), ShortCutActionsUtils.requested);
        // Cancelled by a focus change while held: its auto-repeats and release are swallowed, and
        // the next pinch starts a sequence of its own.
        pen.key(PRO, PINCH, KeyEvent.ACTION_DOWN);
        pen.focus("com.miui.notes");
        pen.advance(50);
        pen.key(PRO, PINCH, KeyEvent.ACTION_DOWN, 1);
        pen.key(PRO, PINCH, KeyEvent.ACTION_UP);
        // The list is cleared so the check below sees only the fresh one-pinch sequence.
        ShortCutActionsUtils.requested.clear();
        pen.presses(PRO, PINCH, 1);
        pen.advance(1000);
        assertEquals(List.of(SCREENSHOT), ShortCutActionsUtils.requested);
    }

    @Test
    public void actionOfAnOlderMouseSessionIsDropped() throws Throwable {
        start(false, "proTwoPinch", "mouse");
        pen.presses(PRO, PINCH, 2);
        int before = ExampleInput.events.size();
        // One pinch (left) waits out the pinch window while mouse mode is left and entered again.
        pen.presses(PRO, PINCH, 1);
        // The body press leaves mouse mode while the pinch is still waiting. The focus double
        // press then enters it again.
        pen.press(PRO, BODY, 50);
        pen.presses(STANDARD, FOCUS, 2);
        // After the wait mouse mode is on again, but the pending click from the first session has
        // injected nothing.
        pen.advance(1000);
        assertTrue(PenMouse.active());
        assertEquals(List.of(), ExampleInput.since(before));
    }
}
