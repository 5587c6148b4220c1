// Stand-in for the settings host's androidx.viewpager.widget.PagerAdapter: the pages a ViewPager
// shows.
package androidx.viewpager.widget;

import android.view.ViewGroup;

public abstract class PagerAdapter {
    public abstract int getCount();
    public abstract Object instantiateItem(ViewGroup container, int position);
}
