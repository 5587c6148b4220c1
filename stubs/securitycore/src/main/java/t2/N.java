// Stand-in for the settings host's t2.N (R8 name): the laser guide's pager adapter over a list of
// page views. The host's other two arguments (a second list and a number) are not used here.
package t2;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;

public class N extends PagerAdapter {
    private final ArrayList<View> views;

    public N(ArrayList<View> views, ArrayList<?> titles, int mode) { this.views = views; }

    @Override public int getCount() { return views.size(); }

    @Override public Object instantiateItem(ViewGroup container, int position) {
        container.addView(views.get(position));
        return views.get(position);
    }
}
