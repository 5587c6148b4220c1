// Stand-in for the settings host's androidx.preference.PreferenceScreen: a page's root group.
package androidx.preference;

import android.content.Context;
import android.util.AttributeSet;

public final class PreferenceScreen extends PreferenceGroup {
    public PreferenceScreen(Context context, AttributeSet attrs) { super(context, attrs); }
}
