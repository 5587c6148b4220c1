// Stand-in for system_server's com.android.server.policy.PhoneWindowManager: the two policy calls
// the pen-key routing hooks. interceptKeyBeforeQueueing passes each key to the user
// (ACTION_PASS_TO_USER) and keeps a copy in passed; onDefaultDisplayFocusChangedLw is told the newly
// focused window. The example host defines it in the system_server stand-in's class loader
// (android-all holds a class of the same name).
package com.android.server.policy;

import android.view.KeyEvent;

import com.android.server.wm.WindowState;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PhoneWindowManager {
    public static final int ACTION_PASS_TO_USER = 1;
    /** The keys passed to the user, in order. */
    public final List<KeyEvent> passed = new CopyOnWriteArrayList<>();

    public int interceptKeyBeforeQueueing(KeyEvent event, int policyFlags) {
        passed.add(new KeyEvent(event));
        return ACTION_PASS_TO_USER;
    }

    public void onDefaultDisplayFocusChangedLw(WindowState newFocus) {
    }
}
