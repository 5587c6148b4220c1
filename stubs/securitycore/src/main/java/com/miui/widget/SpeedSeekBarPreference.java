// Stand-in for the settings host's com.miui.widget.SpeedSeekBarPreference: a slider row whose bar
// shows value - c on a range of max - c. The R8 names the module uses: c (minimum), g (set the
// maximum), h (set the value) and the flag h.
package com.miui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

import androidx.preference.G;
import androidx.preference.Preference;

public class SpeedSeekBarPreference extends Preference {
    /** Shows the host's speed marks under the bar. */
    public boolean h = true;
    public int c;
    private int max = 100;
    private int value;

    public SpeedSeekBarPreference(Context context, AttributeSet attrs) { super(context, attrs); }

    public void g(int max) { this.max = max; }
    public void h(int value, boolean notify) { this.value = value; }
    public int getValue() { return value; }

    @Override public void onBindViewHolder(G holder) {
        super.onBindViewHolder(holder);
        if (holder.itemView.findViewById(android.R.id.progress) instanceof SeekBar bar) {
            bar.setMax(max - c);
            bar.setProgress(value - c);
        }
    }
}
