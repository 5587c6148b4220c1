// Stand-in for the settings host's miuix.preference.SingleChoicePreferenceCategory: n marks one
// child as the chosen one (the R8 name the module uses).
package miuix.preference;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.PreferenceGroup;

public class SingleChoicePreferenceCategory extends PreferenceGroup {
    private SingleChoicePreference chosen;

    public SingleChoicePreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void n(SingleChoicePreference preference) { chosen = preference; }
}
