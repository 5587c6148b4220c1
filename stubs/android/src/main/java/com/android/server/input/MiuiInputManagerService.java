// Stand-in for MIUI's com.android.server.input.MiuiInputManagerService in system_server: the laser
// controller it creates on first use, the pointer display, viewports and screen state it keeps, and
// its LocalService (published on construction) reaching the same controller. The example host
// defines it in system_server's own class loader.
package com.android.server.input;

import android.hardware.display.DisplayViewport;

import com.android.server.LocalServices;
import com.miui.server.input.stylus.laser.LaserPointerController;
import com.miui.server.input.stylus.laser.PointerControllerInterface;

import java.util.ArrayList;
import java.util.List;

public class MiuiInputManagerService {
    private LaserPointerController mLaserPointerController;
    private int mPointerDisplayId;
    private List<DisplayViewport> mDisplayViewports = new ArrayList<>();
    private boolean mIsScreenOn = true;

    public MiuiInputManagerService() {
        LocalServices.addService(MiuiInputManagerInternal.class, new LocalService());
    }

    public PointerControllerInterface obtainLaserPointerController() {
        if (mLaserPointerController == null) mLaserPointerController = new LaserPointerController();
        return mLaserPointerController;
    }

    public void updatePointerDisplayId(int displayId) {
        mPointerDisplayId = displayId;
    }

    public void updateDisplayViewport(List<DisplayViewport> viewports) {
        mDisplayViewports = viewports;
    }

    public void setScreenState(boolean on) {
        mIsScreenOn = on;
    }

    private final class LocalService extends MiuiInputManagerInternal {
        public PointerControllerInterface obtainLaserPointerController() {
            return MiuiInputManagerService.this.obtainLaserPointerController();
        }
    }
}
