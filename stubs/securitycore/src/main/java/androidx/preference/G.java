// Stand-in for the settings host's androidx.preference.G (R8 name of PreferenceViewHolder): the
// bound row.
package androidx.preference;

import android.view.View;

public class G {
    public final View itemView;

    public G(View itemView) { this.itemView = itemView; }
}
