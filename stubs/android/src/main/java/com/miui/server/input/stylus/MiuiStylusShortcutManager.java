// Stand-in for MIUI's com.miui.server.input.stylus.MiuiStylusShortcutManager in system_server: its
// laser-key paths. Each records in `handled` that the system's own laser handling ran.
package com.miui.server.input.stylus;

import android.view.KeyEvent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MiuiStylusShortcutManager {
    /** The laser paths the system ran, in order, by method name. */
    public static final List<String> handled = new CopyOnWriteArrayList<>();

    public boolean shouldInterceptKey(KeyEvent event) {
        handled.add("shouldInterceptKey");
        return true;
    }

    public boolean interceptLaserKey(KeyEvent event) {
        handled.add("interceptLaserKey");
        return true;
    }

    public boolean interceptP81CLaserKey(KeyEvent event) {
        handled.add("interceptP81CLaserKey");
        return true;
    }

    public int onVirtualLaserDoubleClickEvent(KeyEvent event) {
        handled.add("onVirtualLaserDoubleClickEvent");
        return 0;
    }

    public void onVirtualLaserSettingsChanged(int value) {
        handled.add("onVirtualLaserSettingsChanged");
    }
}
