// Stand-in for system_server's com.android.server.am.ActivityManagerService: the system context it
// holds and systemReady, the "system ready" call the Xposed entry hooks. The example host defines
// it in the system_server stand-in's class loader (android-all holds a class of the same name).
package com.android.server.am;

import android.content.Context;

import com.android.server.utils.TimingsTraceAndSlog;

public class ActivityManagerService {
    final Context mContext;

    public ActivityManagerService(Context systemContext) {
        mContext = systemContext;
    }

    public void systemReady(Runnable goingCallback, TimingsTraceAndSlog t) {
        if (goingCallback != null) goingCallback.run();
    }
}
