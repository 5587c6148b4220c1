package com.bratevo.enhance.v2;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;

import com.miui.server.input.stylus.MiuiStylusShortcutManager;
import com.miui.server.input.stylus.laser.PointerControllerInterface;


import java.io.File;

import de.robv.android.xposed.XposedBridge;

/** The presentation overlay in the example host: its window, and what it draws. */
final class ExampleLaser {
    private ExampleLaser() {}

    /** The presentation window (title "laser") added through context's window manager, or null. */
    static View window(Context context) {
        return ExampleHost.window(context, "laser");
    }

    /**
     * The README's laser run (ExampleHostMain): the module's controller in the stand-in input
     * service, the dot following its pointer calls (<buildDir>/laser.png), annotation ink, colours
     * by the screenshot key and the Pro slide, off, the system's laser double-click, the focus key.
     */
    static void run(ExampleHost hosts) throws Throwable {
        System.out.println("== laser: pen keys, and the system's laser pointer calls on the module's controller");
        Context system = hosts.context(RuntimeBus.INPUT);
        ExamplePen pen = new ExamplePen(hosts);
        Class<?> type = hosts.hostClass(RuntimeBus.INPUT, "com.android.server.input.MiuiInputManagerService");
        Object service = type.getConstructor().newInstance();
        ExampleRing.set(hosts, "proTwoPinch", "laser");
        pen.presses(ExamplePen.PRO, ExamplePen.PINCH, 2);
        pen.advance(1000);
        PointerControllerInterface pointer = (PointerControllerInterface) XposedBridge.invokeHooked(
                type.getMethod("obtainLaserPointerController"), service);
        System.out.println("proTwoPinch laser, two pinches: presentation " + (PenPresentation.active() ? "on" : "off")
                + ", obtainLaserPointerController() returns " + pointer + ", canShowPointer " + pointer.canShowPointer());
        pointer.setPosition(120, 200);
        pen.advance(20);
        System.out.println("setPosition(120, 200): window " + (window(system) == null ? "not added" : "added")
                + ", at 120,200 " + color(system, 120, 200));
        pointer.move(60, -40);
        pen.advance(20);
        File png = new File(System.getProperty("buildDir", "target"), "laser.png");
        ExampleHost.png(ExampleHost.draw(window(system)), png);
        System.out.println("move(60, -40): at 180,160 " + color(system, 180, 160) + ", at 120,200 " + color(system, 120, 200)
                + "; screenshot " + png);

        pen.presses(ExamplePen.PRO, ExamplePen.PINCH, 2);
        pen.advance(1000);
        stroke(pen, pointer, 300);
        pen.press(ExamplePen.STANDARD, ExamplePen.SCREENSHOT, 50);
        stroke(pen, pointer, 330);
        pen.press(ExamplePen.PRO, KeyEvent.KEYCODE_BUTTON_10, 50);
        stroke(pen, pointer, 360);
        System.out.println("two pinches again (annotation), a stroke at y 300, the screenshot key, a stroke at y 330, a Pro "
                + "slide down, a stroke at y 360: ink " + color(system, 150, 300) + ", " + color(system, 150, 330) + ", "
                + color(system, 150, 360));

        MiuiStylusShortcutManager.handled.clear();
        Object result = XposedBridge.invokeHooked(MiuiStylusShortcutManager.class.getMethod("onVirtualLaserDoubleClickEvent",
                KeyEvent.class), new MiuiStylusShortcutManager(), (Object) null);
        System.out.println("the system's laser double-click: result " + result + ", its own handling ran "
                + MiuiStylusShortcutManager.handled);
        pen.press(ExamplePen.PRO, ExamplePen.BODY, 50);
        System.out.println("body double-tap: presentation " + (PenPresentation.active() ? "on" : "off") + ", window "
                + (window(system) == null ? "removed" : "still added"));
        ExampleRing.set(hosts, "proTwoPinch", "default");

        pen.key(ExamplePen.STANDARD, ExamplePen.FOCUS, KeyEvent.ACTION_DOWN);
        pen.advance(400);
        System.out.print("laserActivation hold, focus key held 400 ms: presentation " + (PenPresentation.active() ? "on" : "off"));
        pen.key(ExamplePen.STANDARD, ExamplePen.FOCUS, KeyEvent.ACTION_UP);
        System.out.println("; released: " + (PenPresentation.active() ? "on" : "off"));
    }

    /** A pen stroke in annotation from x 60 to 240 at y: the tip touches, the pointer moves, the pen lifts. */
    private static void stroke(ExamplePen pen, PointerControllerInterface pointer, int y) {
        pointer.unfade(0);
        PenPresentation.physicalTipDown();
        for (int x = 60; x <= 240; x += 60) {
            pointer.setPosition(x, y);
            pen.advance(20);
        }
        pointer.fade(0);
        pen.advance(20);
    }

    /** The overlay's colour at x, y as #AARRGGBB, or "nothing" without the window. */
    private static String color(Context context, int x, int y) {
        View window = window(context);
        return window == null ? "nothing" : String.format("#%08X", ExampleHost.draw(window).getPixel(x, y));
    }
}
