// Stand-in for the settings host's androidx.preference.PreferenceGroup: g adds (a row it holds
// is put back in its place by order), k removes and c holds the children, kept in order (the R8
// names the module uses).
package androidx.preference;

import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

public class PreferenceGroup extends Preference {
    final List<Preference> c = new ArrayList<>();
    private int added;

    public PreferenceGroup(Context context, AttributeSet attrs) { super(context, attrs); }

    public boolean g(Preference preference) {
        c.remove(preference);
        if (preference.getOrder() == Integer.MAX_VALUE) preference.setOrder(added++);
        int index = 0;
        while (index < c.size() && c.get(index).getOrder() <= preference.getOrder()) index++;
        c.add(index, preference);
        preference.parent = this;
        if (manager != null) preference.onAttachedToHierarchy(manager);
        return true;
    }

    public boolean k(Preference preference) {
        preference.parent = null;
        return c.remove(preference);
    }

    public Preference findPreference(CharSequence key) {
        for (Preference child : c) {
            if (key.toString().equals(child.getKey())) return child;
            if (child instanceof PreferenceGroup group) {
                Preference found = group.findPreference(key);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Override public void onAttachedToHierarchy(PreferenceManager manager) {
        super.onAttachedToHierarchy(manager);
        for (Preference child : c) child.onAttachedToHierarchy(manager);
    }
}
