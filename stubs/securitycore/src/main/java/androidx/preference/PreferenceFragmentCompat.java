// Stand-in for the settings host's androidx.preference.PreferenceFragmentCompat: a fragment
// showing one preference screen in a list.
package androidx.preference;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

public abstract class PreferenceFragmentCompat extends Fragment {
    private PreferenceManager manager;
    private PreferenceScreen screen;
    private RecyclerView list;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        manager = new PreferenceManager();
        list = new RecyclerView(requireContext());
    }

    public PreferenceManager getPreferenceManager() { return manager; }
    public PreferenceScreen getPreferenceScreen() { return screen; }
    /**
     * Only stores the screen here; androidx also binds its rows to the list, which this stub never
     * does.
     */
    public void setPreferenceScreen(PreferenceScreen screen) { this.screen = screen; }
    public RecyclerView getListView() { return list; }

    public Preference findPreference(CharSequence key) {
        return screen == null ? null : screen.findPreference(key);
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {}
}
