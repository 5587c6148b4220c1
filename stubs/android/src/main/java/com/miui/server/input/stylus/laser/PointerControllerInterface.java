// Stand-in for MIUI's com.miui.server.input.stylus.laser.PointerControllerInterface in system_server:
// the nine pointer calls the native laser pipeline makes on its controller.
package com.miui.server.input.stylus.laser;

import java.util.List;

public interface PointerControllerInterface {
    void setPosition(float x, float y);

    void getPosition(float[] position);

    void move(float dx, float dy);

    void fade(int transition);

    void unfade(int transition);

    void resetPosition();

    boolean canShowPointer();

    void setDisplayId(int displayId);

    void setDisplayViewPort(List viewports);
}
