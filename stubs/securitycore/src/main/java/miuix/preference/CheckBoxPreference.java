// Stand-in for the settings host's miuix.preference.CheckBoxPreference: a tap offers the flipped
// state to the change listener and takes it if the listener agrees.
package miuix.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;

import androidx.preference.G;
import androidx.preference.Preference;

public class CheckBoxPreference extends Preference {
    private boolean checked;

    public CheckBoxPreference(Context context, AttributeSet attrs) { super(context, attrs); }

    public boolean isChecked() { return checked; }
    public void setChecked(boolean checked) { this.checked = checked; }

    @Override protected void onClick() {
        if (callChangeListener(!checked)) setChecked(!checked);
    }

    @Override public void onBindViewHolder(G holder) {
        super.onBindViewHolder(holder);
        if (holder.itemView.findViewById(android.R.id.checkbox) instanceof Checkable box) {
            box.setChecked(checked);
        }
    }
}
