// Stand-in for the settings host's miuix.preference.TextButtonPreference: a row drawn as a button.
package miuix.preference;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;

public class TextButtonPreference extends Preference {
    public TextButtonPreference(Context context, AttributeSet attrs) { super(context, attrs); }
}
