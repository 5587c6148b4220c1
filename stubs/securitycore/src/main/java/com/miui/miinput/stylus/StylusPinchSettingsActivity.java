// Stand-in for the settings host's stylus pinch settings page: FRAGMENT names its fragment, which
// the activity holds under the tag miui_stylus_pinch_fragment.
package com.miui.miinput.stylus;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

public class StylusPinchSettingsActivity extends FragmentActivity {
    static final String FRAGMENT = "com.miui.miinput.stylus.StylusPinchSettingsFragment";

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            getSupportFragmentManager().add((Fragment) Class.forName(FRAGMENT)
                    .getConstructor().newInstance(), "miui_stylus_pinch_fragment");
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException(error);
        }
    }
}
