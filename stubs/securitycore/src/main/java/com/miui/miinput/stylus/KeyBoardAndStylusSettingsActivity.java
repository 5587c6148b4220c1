// Stand-in for the settings host's keyboard and stylus settings: its tabs array names the main
// stylus fragment first.
package com.miui.miinput.stylus;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

public class KeyBoardAndStylusSettingsActivity extends FragmentActivity {
    static Class<?>[] tabs = {StylusSettingsFragment.class};

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportFragmentManager().add(new StylusSettingsFragment(), "stylus");
    }
}
