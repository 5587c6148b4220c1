/*
 * Drives the pen presentation modes, the moving laser dot and the annotation ink, and checks what
 * each mode puts on screen by reading pixels from the laser window drawn to a bitmap. The first
 * test goes through the hooked input service and the pen's own gestures, while the others call
 * PenPresentation's static entry points directly, so its mode and colour persist across the calls
 * within a test. Pointer calls and key calls post work to the main looper, so every pixel read and
 * window check idles that looper first.
 */
package com.bratevo.enhance.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.KeyEvent;

import com.miui.server.input.stylus.MiuiStylusShortcutManager;
import com.miui.server.input.stylus.laser.PointerControllerInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import de.robv.android.xposed.XposedBridge;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ExampleHost.Calls.class)
public class PenPresentationTest {
    /**
     * Index 0 of the palette is where colour stepping starts, so the colour tests count their
     * steps from this entry.
     */
    private static final int RED = PenPresentation.COLORS[0];
    private final Context context = RuntimeEnvironment.getApplication();

    private static int pixel(Context context, int x, int y) {
        // Idling first runs the redraws the pointer calls posted, so the bitmap shows the latest
        // position rather than an earlier frame.
        shadowOf(Looper.getMainLooper()).idle();
        return ExampleHost.draw(ExampleLaser.window(context)).getPixel(x, y);
    }

    /** A pen stroke: shown, tip down, the pointer from (x0, y) to (x1, y), lifted (faded). */
    private static void stroke(LaserMotionBridge.Sink pointer, int x0, int x1, int y) {
        // Unfading first and fading after mark one pen-down period. Only the positions between
        // them form the stroke.
        pointer.unfade(0);
        PenPresentation.physicalTipDown();
        for (int x : new int[]{x0, x1}) {
            pointer.setPosition(x, y);
            // Idling after each position lets the first point be handled before the second
            // arrives, so the ink is a segment from x0 to x1.
            shadowOf(Looper.getMainLooper()).idle();
        }
        pointer.fade(0);
    }

    @Test
    public void laserActionShowsTheDotWhereThePointerCallsPutItUntilOff() throws Throwable {
        ExampleHost hosts = new ExampleHost();
        // Only the input host is started, because the laser proxy and the shortcut hook live in
        // the service class loaded there.
        hosts.start(RuntimeBus.INPUT);
        hosts.idle();
        Context system = hosts.context(RuntimeBus.INPUT);
        Class<?> type = hosts.hostClass(RuntimeBus.INPUT, "com.android.server.input.MiuiInputManagerService");
        // The instance comes from the host's own class loader, so the module's hooks on that class
        // apply when the method is invoked below.
        Object service = type.getConstructor().newInstance();
        ExamplePen pen = new ExamplePen(hosts);
        ExampleRing.set(hosts, "proTwoPinch", "laser");
        pen.presses(ExamplePen.PRO, ExamplePen.PINCH, 2);
        // The 1000 ms advance lets the two pinches resolve into the bound laser action before the
        // mode is checked.
        pen.advance(1000);
        assertTrue(PenPresentation.active());
        PointerControllerInterface pointer = (PointerControllerInterface) XposedBridge.invokeHooked(
                type.getMethod("obtainLaserPointerController"), service);
        assertEquals("BrateVoLaserPointerProxy", pointer.toString());
        assertTrue(pointer.canShowPointer());

        // The dot follows absolute positions and relative moves alike: (100, 150) moved by (60,
        // 40) lands on (160, 190). The old spot reads 0, so the dot leaves no trail.
        pointer.setPosition(100, 150);
        assertEquals(RED, pixel(system, 100, 150));
        pointer.move(60, 40);
        assertEquals(RED, pixel(system, 160, 190));
        assertEquals(0, pixel(system, 100, 150));
        float[] position = new float[2];
        pointer.getPosition(position);
        assertEquals(160f, position[0], 0f);

        MiuiStylusShortcutManager.handled.clear();
        // The hooked double-click returns 1 and records nothing in handled, so the laser mode
        // consumes it before the shortcut manager acts.
        assertEquals(1, XposedBridge.invokeHooked(MiuiStylusShortcutManager.class.getMethod(
                "onVirtualLaserDoubleClickEvent", KeyEvent.class), new MiuiStylusShortcutManager(), (Object) null));
        assertEquals(List.of(), MiuiStylusShortcutManager.handled);

        // A 50 ms press of the body button ends the laser. The pointer may no longer show and the
        // window is removed.
        pen.press(ExamplePen.PRO, ExamplePen.BODY, 50);
        assertFalse(pointer.canShowPointer());
        assertNull(ExampleLaser.window(system));
    }

    @Test
    public void holdShowsWhileHeldToggleSwitchesAndExitClearsTheInk() throws Exception {
        LaserMotionBridge.Sink pointer = PenPresentation.create();
        PenPresentation.attach(context);
        // With the last flag false, hold is not taken and nothing turns on. With it true, the
        // second argument true turns presentation on and false turns it off again.
        assertFalse(PenPresentation.focusKey("hold", true, false));
        assertTrue(PenPresentation.focusKey("hold", true, true));
        assertTrue(PenPresentation.active());
        assertTrue(PenPresentation.focusKey("hold", false, true));
        assertFalse(PenPresentation.active());

        assertTrue(PenPresentation.focusKey("toggle", true, true));
        // Releasing toggle returns false and leaves presentation on. Only a further press turns it
        // off, as the assertions at the end of this test show.
        assertFalse(PenPresentation.focusKey("toggle", false, true));
        assertTrue(PenPresentation.active());
        // In laser mode a tip-down draws nothing (faded, nothing is left to show); a short press
        // switches to annotation, where it does.
        stroke(pointer, 40, 120, 60);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ExampleLaser.window(context));
        assertTrue(PenPresentation.focusKey("toggle", false, false));
        stroke(pointer, 40, 120, 60);
        // (80, 60) lies midway between the stroke's two points, so the red there shows that the
        // ink joins the positions instead of marking only the endpoints.
        assertEquals(RED, pixel(context, 80, 60));

        assertTrue(PenPresentation.focusKey("toggle", true, true));
        // A new toggle press turns the mode off. After idling, the window and the annotation drawn
        // in it are gone.
        assertFalse(PenPresentation.active());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ExampleLaser.window(context));
    }

    @Test
    public void colourStepsCycleAndOnlyNewInkTakesTheNewColour() throws Exception {
        LaserMotionBridge.Sink pointer = PenPresentation.create();
        PenPresentation.attach(context);
        // Colour steps are refused while presentation is off.
        assertFalse(PenPresentation.colorStep(1));
        PenPresentation.action("laser");
        PenPresentation.action("laser");
        stroke(pointer, 40, 120, 60);
        // Stepping back from index 0 wraps to the last colour, which the second stroke takes.
        assertTrue(PenPresentation.colorStep(-1));
        stroke(pointer, 40, 120, 90);
        // Two forward steps from the last index wrap to 0 and then 1, so the third stroke takes
        // COLORS[1].
        for (int i = 0; i < 2; i++) PenPresentation.colorStep(1);
        stroke(pointer, 40, 120, 120);
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap screen = ExampleHost.draw(ExampleLaser.window(context));
        // The first stroke keeps red after the colour changes, because a step recolours only ink
        // drawn later.
        assertEquals(RED, screen.getPixel(80, 60));
        assertEquals(PenPresentation.COLORS[PenPresentation.COLORS.length - 1], screen.getPixel(80, 90));
        assertEquals(PenPresentation.COLORS[1], screen.getPixel(80, 120));
    }
}
