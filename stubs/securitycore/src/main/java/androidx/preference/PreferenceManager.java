// Stand-in for the settings host's androidx.preference.PreferenceManager: what a fragment hands
// to the preferences it attaches.
package androidx.preference;

import android.content.Context;

public class PreferenceManager {
    private final Context context;

    public PreferenceManager(Context context) { this.context = context; }

    public Context getContext() { return context; }
}
