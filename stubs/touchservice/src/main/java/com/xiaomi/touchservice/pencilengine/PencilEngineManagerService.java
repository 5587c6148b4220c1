// Stand-in for com.xiaomi.touchservice's pencil engine service, which the module's
// PenMotionConnection keeps bound: bindable, returning a binder. Robolectric does not create a
// bound service, so the example host hands this binder to its bindService for the component.
package com.xiaomi.touchservice.pencilengine;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class PencilEngineManagerService extends Service {
    private final IBinder engine = new Binder();

    @Override public IBinder onBind(Intent intent) {
        return engine;
    }
}
