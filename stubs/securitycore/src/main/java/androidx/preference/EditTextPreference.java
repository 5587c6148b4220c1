// Stand-in for the settings host's androidx.preference.EditTextPreference.
package androidx.preference;

import android.content.Context;
import android.util.AttributeSet;

public class EditTextPreference extends Preference {
    private String text;

    public EditTextPreference(Context context, AttributeSet attrs) { super(context, attrs); }

    /**
     * Only stores the text; androidx also persists it and notifies the change.
     */
    public void setText(String text) { this.text = text; }
}
