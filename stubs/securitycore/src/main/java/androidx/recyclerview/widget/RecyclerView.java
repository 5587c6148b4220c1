// Stand-in for the settings host's androidx.recyclerview.widget.RecyclerView: the page's list,
// rows stacked vertically.
package androidx.recyclerview.widget;

import android.content.Context;
import android.widget.LinearLayout;

public class RecyclerView extends LinearLayout {
    public RecyclerView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }
}
