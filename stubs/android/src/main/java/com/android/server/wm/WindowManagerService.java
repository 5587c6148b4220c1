// Stand-in for system_server's com.android.server.wm.WindowManagerService, the "window" service:
// the pointer-event listeners SystemPenMotion registers. The real service hands each input event
// of a display to them; the example host does so through listeners. It is defined in the
// system_server stand-in's class loader (android-all holds a class of the same name).
package com.android.server.wm;

import android.os.Binder;
import android.view.WindowManagerPolicyConstants.PointerEventListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class WindowManagerService extends Binder {
    public final List<PointerEventListener> listeners = new CopyOnWriteArrayList<>();

    public void registerPointerEventListener(PointerEventListener listener, int displayId) {
        listeners.add(listener);
    }

    public void unregisterPointerEventListener(PointerEventListener listener, int displayId) {
        listeners.remove(listener);
    }
}
