package com.bratevo.enhance.v2;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.input.InputManager;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The framework's input injection as the example host sees it: every event handed to
 * InputManager.injectInputEvent is kept (a copy) in {@link #events}. Classes using it add it to
 * {@code @Config(shadows = ...)}.
 */
@Implements(InputManager.class)
public class ExampleInput extends ShadowInputManager {
    static final List<InputEvent> events = new ArrayList<>();

    @Implementation
    @Override protected boolean injectInputEvent(InputEvent event, int mode) {
        events.add(event instanceof MotionEvent motion ? MotionEvent.obtain(motion) : new KeyEvent((KeyEvent) event));
        return true;
    }

    /**
     * A finger on the phone's touch screen: ExampleHost.sample from its device 3, a real (not
     * virtual) device, which under Robolectric an event reports only when set on it.
     */
    static MotionEvent finger(int action, float x, float y) {
        MotionEvent event = ExampleHost.sample(action, MotionEvent.TOOL_TYPE_FINGER, x, y);
        shadowOf(event).setDevice(new InputDevice.Builder().setId(3).setName("touchscreen")
                .setSources(InputDevice.SOURCE_TOUCHSCREEN).build());
        return event;
    }

    /** The events injected since index from, as text: keys as down/up and name, touches as action@x,y. */
    static List<String> since(int from) {
        List<String> out = new ArrayList<>();
        for (InputEvent event : events.subList(from, events.size())) {
            if (event instanceof KeyEvent key) {
                // KeyEvent.keyCodeToString is native, which Robolectric lacks.
                String name = switch (key.getKeyCode()) {
                    case KeyEvent.KEYCODE_DPAD_UP -> "DPAD_UP";
                    case KeyEvent.KEYCODE_DPAD_DOWN -> "DPAD_DOWN";
                    case KeyEvent.KEYCODE_PAGE_UP -> "PAGE_UP";
                    case KeyEvent.KEYCODE_PAGE_DOWN -> "PAGE_DOWN";
                    default -> String.valueOf(key.getKeyCode());
                };
                out.add((key.getAction() == KeyEvent.ACTION_DOWN ? "down " : "up ") + name);
            } else {
                MotionEvent motion = (MotionEvent) event;
                out.add(MotionEvent.actionToString(motion.getAction()) + "@" + Math.round(motion.getX()) + ","
                        + Math.round(motion.getY())
                        + (motion.getAction() == MotionEvent.ACTION_SCROLL ? " vscroll " + motion.getAxisValue(MotionEvent.AXIS_VSCROLL) : ""));
            }
        }
        return out;
    }
}
