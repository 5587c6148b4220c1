// Stand-in for system_server's com.android.server.wm.WindowState: a window and the package owning it,
// which the pen-key routing reads of the focused window.
package com.android.server.wm;

public class WindowState {
    private final String owningPackage;

    public WindowState(String owningPackage) {
        this.owningPackage = owningPackage;
    }

    public String getOwningPackage() {
        return owningPackage;
    }
}
