// Stand-in for the settings host's fragment manager: v finds a fragment by tag and P lists them
// (the R8 names the module uses).
package androidx.fragment.app;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class FragmentManager {
    private final Activity activity;
    private final List<Fragment> fragments = new ArrayList<>();

    FragmentManager(Activity activity) { this.activity = activity; }

    public void add(Fragment fragment, String tag) {
        fragment.activity = activity;
        fragment.tag = tag;
        fragments.add(fragment);
    }

    public Fragment v(String tag) {
        for (Fragment fragment : fragments) if (tag.equals(fragment.tag)) return fragment;
        return null;
    }

    public List<Fragment> P() { return new ArrayList<>(fragments); }
}
