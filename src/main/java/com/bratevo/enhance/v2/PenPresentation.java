/*
 * The laser and annotation presentation in system_server. create() (at load, before MIUI makes its
 * laser controller) gives the Sink that LaserMotionBridge forwards the system's laser pointer calls
 * to; attach() (on the main thread once the system is ready) adds PortedPresentationWindow, which
 * draws what this state says. The pen-key routing drives the modes:
 * - the Pro `laser` action steps idle -> laser -> annotation -> idle;
 * - the focus key follows laserActivation: `hold` shows the laser from its long press until its
 *   release, `toggle` turns it on or off with each long press, and a short press while it is on
 *   switches between laser and annotation;
 * - the Pro body double-tap ends the presentation (exit);
 * - colorStep picks the previous or next of COLORS while a presentation is on (note/screenshot key,
 *   Pro slide up/down); ink already drawn keeps its colour, and the choice stays for the next one.
 * In annotation a pen tip-down (physicalTipDown) starts a stroke, which ends when the pointer fades;
 * ink stays until the presentation ends. The system's native laser mode is on while one is.
 * COLORS[0] is the default red that PortedPresentationWindow already uses and COLORS[1] the blue the
 * guide shows after a colour switch.
 */
package com.bratevo.enhance.v2;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayViewport;

import com.bratevo.enhance.v2.PresentationState.Mode;

import java.util.ArrayList;
import java.util.List;

final class PenPresentation implements LaserMotionBridge.Sink {
    static final int[] COLORS = {
        0xFFFF001F, 0xFF007AFF, 0xFF34C759, 0xFFFFCC00, 0xFFAF52DE, 0xFFFF9500
    };

    /** The presentation of this system_server, made at load. */
    private static volatile PenPresentation current;

    private volatile PortedPresentationWindow window;
    private Mode mode = Mode.IDLE;
    private boolean drawing;
    /** The laser is on only while the focus key is held (laserActivation hold). */
    private boolean held;
    private boolean faded;
    private boolean screenOn = true;
    private int color;
    private int displayId;
    private List<?> viewports = List.of();
    private float x;
    private float y;

    private PenPresentation() {}

    /** A new presentation for this system_server; its sink goes to LaserMotionBridge.install. */
    static PenPresentation create() {
        return current = new PenPresentation();
    }

    /** Adds the overlay window; on the main thread, once the system is ready. */
    static void attach(Context context) throws PackageManager.NameNotFoundException {
        PenPresentation presentation = current;
        if (presentation == null) return;
        PortedPresentationWindow window = new PortedPresentationWindow(context);
        synchronized (presentation) {
            presentation.window = window;
            window.setColor(COLORS[presentation.color]);
            window.render(new PresentationState.Snapshot(presentation.mode, presentation.drawing));
        }
    }

    static boolean active() {
        PenPresentation presentation = current;
        return presentation != null && presentation.mode() != Mode.IDLE;
    }

    /** A bound action; only `laser` is handled here. */
    static boolean action(String id) {
        return "laser".equals(id) && change(p -> {
            p.set(switch (p.mode) {
                case IDLE -> Mode.LASER;
                case LASER -> Mode.ANNOTATION;
                case ANNOTATION -> Mode.IDLE;
            });
            return true;
        });
    }

    /**
     * The focus key's long press (down, longPress) or release (!down, longPress when it was long);
     * activation is laserActivation. True when the key acted on the presentation.
     */
    static boolean focusKey(String activation, boolean down, boolean longPress) {
        return change(p -> {
            if ("hold".equals(activation)) {
                if (down && longPress && p.mode == Mode.IDLE) {
                    p.set(Mode.LASER);
                    p.held = true;
                } else if (!down && p.held) {
                    p.set(Mode.IDLE);
                } else {
                    return false;
                }
            } else if (down && longPress) {
                p.set(p.mode == Mode.IDLE ? Mode.LASER : Mode.IDLE);
            } else if (!down && !longPress && p.mode != Mode.IDLE) {
                p.set(p.mode == Mode.LASER ? Mode.ANNOTATION : Mode.LASER);
            } else {
                return false;
            }
            return true;
        });
    }

    /** The previous (negative) or next colour while a presentation is on. */
    static boolean colorStep(int direction) {
        return change(p -> {
            if (p.mode == Mode.IDLE) return false;
            p.color = Math.floorMod(p.color + Integer.signum(direction), COLORS.length);
            if (p.window != null) p.window.setColor(COLORS[p.color]);
            return true;
        });
    }

    /** Ends the presentation (the Pro body double-tap); its ink is cleared. */
    static boolean exit() {
        return change(p -> {
            if (p.mode == Mode.IDLE) return false;
            p.set(Mode.IDLE);
            return true;
        });
    }

    /** The pen touched the screen (SystemPenMotion): in annotation it starts a stroke. */
    static void physicalTipDown() {
        change(p -> {
            if (p.mode != Mode.ANNOTATION) return false;
            // A stroke still open ends first, so the new one does not join it.
            if (p.drawing) p.draw(false);
            p.draw(true);
            return true;
        });
    }

    private interface Change {
        boolean apply(PenPresentation presentation);
    }

    /**
     * Applies change under the presentation's lock. The native laser mode is switched afterwards,
     * outside it: the system may call the laser controller (this sink) from within.
     */
    private static boolean change(Change change) {
        PenPresentation presentation = current;
        if (presentation == null) return false;
        boolean before, after, acted;
        synchronized (presentation) {
            before = presentation.mode != Mode.IDLE;
            acted = change.apply(presentation);
            after = presentation.mode != Mode.IDLE;
        }
        if (before != after) SystemStylusApi.setVirtualLaser(after);
        return acted;
    }

    private synchronized Mode mode() {
        return mode;
    }

    /** Under the lock. Leaving idle starts with the pointer shown; reaching idle clears the ink. */
    private void set(Mode next) {
        Mode before = mode;
        mode = next;
        drawing = false;
        held = false;
        if (before == Mode.IDLE) faded = false;
        PortedPresentationWindow window = this.window;
        if (window != null) {
            if (next == Mode.IDLE) window.clearInk();
            window.render(new PresentationState.Snapshot(mode, false));
        }
    }

    private void draw(boolean drawing) {
        this.drawing = drawing;
        PortedPresentationWindow window = this.window;
        if (window != null) window.render(new PresentationState.Snapshot(mode, drawing));
    }

    private void show() {
        PortedPresentationWindow window = this.window;
        // A negative position hides the dot and cursor (PortedPresentationWindow.position).
        if (window != null) window.position(faded ? -1f : x, faded ? -1f : y);
    }

    // The laser controller's calls, from the system's input threads.

    @Override public synchronized boolean canShowPointer() {
        return mode != Mode.IDLE && screenOn;
    }

    @Override public synchronized void displayId(int displayId) {
        this.displayId = displayId;
    }

    @Override public synchronized void displayViewports(List<?> viewports) {
        this.viewports = new ArrayList<>(viewports);
    }

    @Override public synchronized void fade(int transition) {
        faded = true;
        if (drawing) draw(false);
        show();
    }

    @Override public synchronized void getPosition(float[] position) {
        position[0] = x;
        position[1] = y;
    }

    @Override public synchronized void move(float dx, float dy) {
        setPosition(x + dx, y + dy);
    }

    /** Back to the centre of the pointer display. */
    @Override public synchronized void resetPosition() {
        for (Object item : viewports) {
            if (item instanceof DisplayViewport viewport && viewport.displayId == displayId) {
                setPosition(viewport.logicalFrame.exactCenterX(), viewport.logicalFrame.exactCenterY());
                return;
            }
        }
    }

    @Override public synchronized void screenState(boolean on) {
        screenOn = on;
    }

    @Override public synchronized void setPosition(float x, float y) {
        this.x = x;
        this.y = y;
        show();
    }

    @Override public synchronized void unfade(int transition) {
        faded = false;
        show();
    }
}
