/*
 * Routes pen button key events: button 1 and higher buttons are either passed through to the
 * foreground application or turned into host actions, while button 0 presses are buffered and fed
 * into a pinch sequence that classifies them into tap or hold gestures. Each consumed key is
 * tracked as a Press keyed by key code and matched by device id and down time. The handler timer
 * ticks the sequence at its deadline, and gesture callbacks replay buffered events, send a single,
 * or dispatch the bound action. cancel() closes the sequence and clears the target; a null target
 * means no sequence is active.
 */
package com.bratevo.enhance.v2;

import android.os.Handler;
import android.os.SystemClock;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class ProInput {
    private final Handler handler;
    private final Host host;
    private final PinchSequence sequence = new PinchSequence();
    private final List<KeyEvent> events = new ArrayList<>();
    /**
     * One press per key code; a new first down with the same code replaces the earlier entry.
     */
    private final Map<Integer, Press> owned = new HashMap<>();
    private final Runnable timer;
    /**
     * The fields from here through mouseSession are captured at the first down of a sequence, when
     * the event buffer is empty, and are reused by every gesture of that sequence.
     */
    private ConfigSnapshot snapshot;
    private KeyTarget target;
    private KeyEvent origin;
    private boolean mouse;
    private long mouseSession;
    /**
     * Set when a hold resolves to application delivery, so a cancelled gesture flushes the
     * buffered events instead of sending "release".
     */
    private boolean applicationHold;
    private boolean mouseHoldAction;
    /**
     * True only while cancel() runs; it stops the cancelled gesture from flushing events to the
     * application.
     */
    private boolean canceling;

    ProInput(Handler handler, Host host, Object lock) {
        this.handler = handler;
        this.host = host;
        // Takes the outer lock before this monitor, then ticks the sequence and reschedules; a
        // target the host no longer accepts cancels instead.
        this.timer = () -> {
            synchronized (lock) {
                synchronized (this) {
                    KeyTarget current = target;
                    if (current != null) {
                        if (!host.valid(current)) cancel();
                        else {
                            sequence.tick(SystemClock.uptimeMillis(), this::gesture);
                            schedule();
                        }
                    }
                }
            }
        };
    }

    synchronized boolean owns(KeyEvent event) {
        Press press = owned.get(event.getKeyCode());
        // Device id and down time must also match, so a press from another device with the same
        // key code is not treated as owned.
        return press != null && press.down.getDeviceId() == event.getDeviceId()
                && press.down.getDownTime() == event.getDownTime();
    }

    boolean event(Object lock, KeyEvent event, int button, boolean touching,
                  ConfigSnapshot config, KeyTarget foreground) {
        synchronized (this) {
            Press press = owned.get(event.getKeyCode());
            boolean ownedEvent = press != null && press.down.getDeviceId() == event.getDeviceId()
                    && press.down.getDownTime() == event.getDownTime();
            // Lifting the pen or a cancelled event ends an owned press: an application press gets
            // its UP marked FLAG_CANCELED, and for button 0 the whole sequence is cancelled.
            if (ownedEvent && (!touching || event.isCanceled())) {
                if (press.application && event.getAction() == KeyEvent.ACTION_UP
                        && press.record(event)) host.applicationEvents(press.target,
                        List.of(KeyEvent.changeFlags(event, event.getFlags() | KeyEvent.FLAG_CANCELED)));
                if (event.getAction() == KeyEvent.ACTION_UP) owned.remove(event.getKeyCode());
                if (button == 0) cancel();
                return true;
            }
            if (button == 1) {
                if (ownedEvent) {
                    forward(press, event);
                    if (event.getAction() == KeyEvent.ACTION_UP) owned.remove(event.getKeyCode());
                    return true;
                }
                // Only a fresh first down while touching starts a press; repeats or ups of unowned
                // keys are left unconsumed.
                if (!touching || event.getAction() != KeyEvent.ACTION_DOWN || event.getRepeatCount() != 0)
                    return false;
                boolean active = PenMouse.active();
                // With PenMouse inactive the press goes to the application, otherwise it triggers
                // "exitMouse" and is marked non-application so its later events are swallowed.
                owned.put(event.getKeyCode(), new Press(event, foreground, !active));
                if (!active) host.applicationEvents(foreground, List.of(new KeyEvent(event)));
                else host.action("exitMouse", false, foreground, event, PenMouse.session());
                return true;
            }
            if (!touching) return ownedEvent;
            if (button >= 2) {
                // Mouse mode shifts the binding index by 8, e.g. button 2 with PenMouse active
                // looks up binding 10.
                int index = PenMouse.active() ? button + 8 : button;
                String action = config.proBinding(foreground.pkg(), index);
                if (ownedEvent) {
                    forward(press, event);
                    if (event.getAction() == KeyEvent.ACTION_UP) owned.remove(event.getKeyCode());
                    return true;
                }
                if (event.getAction() != KeyEvent.ACTION_DOWN || event.getRepeatCount() != 0)
                    return false;
                // "default" and "none" keep the key on the application path.
                boolean keep = application(action);
                owned.put(event.getKeyCode(), new Press(event, foreground, keep));
                if (keep) {
                    host.applicationEvents(foreground, List.of(new KeyEvent(event)));
                    return true;
                }
                long session = PenMouse.session();
                // The action runs later on the handler, outside this monitor, and rechecks the
                // target first; the session is captured now.
                handler.post(() -> {
                    if (host.valid(foreground)) {
                        host.action(action, false, foreground, event, session);
                    }
                });
                return true;
            }
            if (button != 0) return false;
            // Repeat downs of an owned button 0 key are only buffered for replay, and after a
            // cancel they are swallowed like its other events.
            if (ownedEvent && event.getAction() == KeyEvent.ACTION_DOWN) {
                if (target != null && press.record(event)) events.add(new KeyEvent(event));
                return true;
            }
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                // A first down aimed at another window, focus epoch or revision cancels the old
                // sequence before starting a new one.
                if (target != null && !target.matches(foreground.window(), foreground.focusEpoch(),
                        foreground.revision())) cancel();
                // Ticking first lets any expired deadline resolve before this down is counted.
                sequence.tick(SystemClock.uptimeMillis(), this::gesture);
                if (events.isEmpty()) {
                    snapshot = config;
                    target = foreground;
                    origin = new KeyEvent(event);
                    mouse = PenMouse.active();
                    mouseSession = PenMouse.session();
                }
                owned.put(event.getKeyCode(), new Press(event, foreground, false));
                events.add(new KeyEvent(event));
                sequence.down(SystemClock.uptimeMillis(), config.number(ProBindings.HOLD));
                schedule();
                return true;
            }
            if (!ownedEvent) return false;
            // After a cancel, the remaining events of owned keys are swallowed until their UP
            // frees the key.
            if (target == null) {
                if (event.getAction() == KeyEvent.ACTION_UP) owned.remove(event.getKeyCode());
                return true;
            }
            // Release of an owned key feeds the pinch sequence
            if (event.getAction() == KeyEvent.ACTION_UP) {
                owned.remove(event.getKeyCode());
                if (press.record(event)) events.add(new KeyEvent(event));
                sequence.tick(SystemClock.uptimeMillis(), this::gesture);
                sequence.up(SystemClock.uptimeMillis(), config.number(ProBindings.INTERVAL), max(),
                        this::gesture);
                schedule();
            }
            return true;
        }
    }

    private static boolean application(String action) {
        return action.equals("default") || action.equals("none");
    }

    private void forward(Press press, KeyEvent event) {
        if (press.application && press.record(event))
            host.applicationEvents(press.target, List.of(new KeyEvent(event)));
    }

    /**
     * Caps the sequence at 2 when bindings 4 and 5 are both "off", otherwise 4.
     */
    private int max() {
        return snapshot.proBinding(target.pkg(), 4).equals("off")
                && snapshot.proBinding(target.pkg(), 5).equals("off") ? 2 : 4;
    }

    /**
     * Callback from the pinch sequence; count is the pinch count it resolved, hold whether it ended
     * held.
     */
    private void gesture(int count, boolean hold, boolean cancelled) {
        KeyTarget current = target;
        if (current == null) return;
        if (cancelled) {
            // A cancelled hold flushes to the application unless cancel() is running; a
            // non-application hold instead gets a long-press "release" action.
            if (applicationHold && !canceling && !events.isEmpty()) host.applicationEvents(target, List.copyOf(events));
            else if (!applicationHold) host.action("release", true, target, origin, mouseSession);
            applicationHold = false;
            mouseHoldAction = false;
            events.clear();
            return;
        }
        if (!host.valid(current)) {
            events.clear();
            return;
        }
        // Example: PenMouse active, count 2 held gives index 9; count 1 tapped gives 6; without
        // mouse a tap is 0 and a hold 1; count 4 is always 4 or 5.
        int index = count == 4 ? (hold ? 5 : 4)
                : mouse ? count == 1 ? hold ? 7 : 6 : hold ? 9 : 8
                : hold ? 1 : 0;
        // Count 3 always goes to the application, bypassing bindings.
        if (count == 3) {
            if (hold) applicationHold = true;
            else {
                host.applicationEvents(target, List.copyOf(events));
                events.clear();
            }
            return;
        }
        // A non-mouse single gesture is handed to host.single rather than a binding.
        if (!mouse && count == 1) {
            if (hold) applicationHold = true;
            else {
                host.single(target, List.copyOf(events));
                events.clear();
            }
            return;
        }
        String action = snapshot.proBinding(target.pkg(), index);
        if (application(action)) {
            if (!hold) host.applicationEvents(target, List.copyOf(events));
            applicationHold = hold;
        } else if (!action.equals("off")) {
            // A mouse left or right hold survives focus changes, see focusChanged.
            if (mouse && hold && (action.equals("leftHold") || action.equals("rightHold")))
                mouseHoldAction = true;
            host.action(action, false, target, origin, mouseSession);
        }
        // A hold keeps its buffer so the later cancelled callback can flush it.
        if (!hold) events.clear();
    }

    private void schedule() {
        handler.removeCallbacks(timer);
        // Long.MAX_VALUE means no pending deadline, so no timer is posted.
        if (sequence.deadline() != Long.MAX_VALUE) handler.postAtTime(timer, sequence.deadline());
    }

    synchronized void focusChanged() {
        if (!mouseHoldAction) cancel();
    }

    synchronized void docked() {
        cancel();
        // Dropping every press makes later events of those keys unowned.
        owned.clear();
    }

    synchronized void cancel() {
        // Flag bracket around sequence.cancel so the cancelled gesture sends "release" or nothing,
        // never a flush.
        canceling = true;
        sequence.cancel(this::gesture);
        canceling = false;
        applicationHold = false;
        mouseHoldAction = false;
        events.clear();
        target = null;
        handler.removeCallbacks(timer);
    }

    private static final class Press {
        final KeyEvent down;
        final KeyTarget target;
        final boolean application;
        private long lastTime;
        private int lastAction;
        private int lastRepeat;
        private int lastFlags;

        Press(KeyEvent event, KeyTarget target, boolean application) {
            this.down = new KeyEvent(event);
            this.target = target;
            this.application = application;
            record(event);
        }

        /**
         * Returns false for an exact repeat of the last seen time, action, repeat count and flags,
         * so the same event delivered twice is forwarded once.
         */
        boolean record(KeyEvent event) {
            if (lastTime == event.getEventTime() && lastAction == event.getAction()
                    && lastRepeat == event.getRepeatCount() && lastFlags == event.getFlags())
                return false;
            lastTime = event.getEventTime();
            lastAction = event.getAction();
            lastRepeat = event.getRepeatCount();
            lastFlags = event.getFlags();
            return true;
        }
    }

    interface Host {
        boolean valid(KeyTarget target);
        void applicationEvents(KeyTarget target, List<KeyEvent> events);
        void single(KeyTarget target, List<KeyEvent> events);
        void action(String action, boolean longPress, KeyTarget foreground, KeyEvent anchor, long session);
    }
}
