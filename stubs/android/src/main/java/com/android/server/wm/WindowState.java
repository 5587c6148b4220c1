// Stand-in for system_server's com.android.server.wm.WindowState: a window, the package owning it and
// its frame on screen, which the pen-key routing reads of the focused window.
package com.android.server.wm;

import android.graphics.Rect;

public class WindowState {
    private final String owningPackage;
    private final Rect frame;

    public WindowState(String owningPackage, Rect frame) {
        this.owningPackage = owningPackage;
        this.frame = frame;
    }

    public String getOwningPackage() {
        return owningPackage;
    }

    public Rect getFrame() {
        return frame;
    }
}
