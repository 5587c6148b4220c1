// Stand-in for the settings host's miuix.preference.TextPreference: a row with a value text at its
// end, set with h (the R8 name the module uses).
package miuix.preference;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;

public class TextPreference extends Preference {
    private String text;

    public TextPreference(Context context, AttributeSet attrs) { super(context, attrs); }

    public void h(String text) { this.text = text; }
}
