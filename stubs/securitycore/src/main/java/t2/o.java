// Stand-in for the settings host's t2.o (R8 name): the welcome guide's click listener; a tap on a
// button asks the screen's handler b.a to go on.
package t2;

import android.view.View;

public class o implements View.OnClickListener {
    final q b;

    public o(q screen) { b = screen; }

    @Override public void onClick(View view) { b.a.sendEmptyMessage(1); }
}
