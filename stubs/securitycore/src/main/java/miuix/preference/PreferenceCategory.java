// Stand-in for the settings host's miuix.preference.PreferenceCategory: a titled group.
package miuix.preference;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.PreferenceGroup;

public class PreferenceCategory extends PreferenceGroup {
    public PreferenceCategory(Context context, AttributeSet attrs) { super(context, attrs); }
}
