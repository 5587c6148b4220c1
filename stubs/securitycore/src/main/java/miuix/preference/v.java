// Stand-in for the settings host's miuix.preference.v (R8 name): the list decoration whose f draws
// the group cards behind the rows.
package miuix.preference;

import android.graphics.Canvas;

import androidx.recyclerview.widget.F;
import androidx.recyclerview.widget.RecyclerView;

public class v {
    public void f(Canvas canvas, RecyclerView parent, F state) {}
}
