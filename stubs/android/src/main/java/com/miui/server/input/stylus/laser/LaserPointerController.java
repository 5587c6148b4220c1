// Stand-in for MIUI's com.miui.server.input.stylus.laser.LaserPointerController, the system's own
// laser controller: the type of MiuiInputManagerService's field, drawing nothing.
package com.miui.server.input.stylus.laser;

import java.util.List;

public class LaserPointerController implements PointerControllerInterface {
    @Override public void setPosition(float x, float y) {}

    @Override public void getPosition(float[] position) {}

    @Override public void move(float dx, float dy) {}

    @Override public void fade(int transition) {}

    @Override public void unfade(int transition) {}

    @Override public void resetPosition() {}

    @Override public boolean canShowPointer() {
        return true;
    }

    @Override public void setDisplayId(int displayId) {}

    @Override public void setDisplayViewPort(List viewports) {}
}
