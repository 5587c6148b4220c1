// Stand-in for the settings host's androidx.viewpager.widget.ViewPager (the laser guide's
// guide_animation): every page of the adapter is a child, only the current one shows, and
// setCurrentItem tells the page listener which page is selected.
package androidx.viewpager.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ViewPager extends FrameLayout {
    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);
        void onPageSelected(int position);
        void onPageScrollStateChanged(int state);
    }

    private OnPageChangeListener listener;
    private int current;

    public ViewPager(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setAdapter(PagerAdapter adapter) {
        removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) adapter.instantiateItem(this, i);
        show();
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) { this.listener = listener; }

    public void setCurrentItem(int item) {
        if (item == current) return;
        current = item;
        show();
        if (listener != null) listener.onPageSelected(item);
    }

    private void show() {
        for (int i = 0; i < getChildCount(); i++) getChildAt(i).setVisibility(i == current ? VISIBLE : INVISIBLE);
    }
}
