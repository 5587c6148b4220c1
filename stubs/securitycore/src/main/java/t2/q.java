// Stand-in for the settings host's t2.q (R8 name): the welcome guide screen, whose handler a holds.
package t2;

import android.os.Handler;

public class q {
    final Handler a;

    public q(Handler handler) { a = handler; }
}
