// Stand-in for the settings host's miuix.preference.SingleChoicePreference: one choice of a
// SingleChoicePreferenceCategory; o holds its value (the R8 name the module writes).
package miuix.preference;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;

public class SingleChoicePreference extends Preference {
    String o;

    public SingleChoicePreference(Context context, AttributeSet attrs) { super(context, attrs); }
}
