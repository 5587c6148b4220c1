// Stand-in for the settings host's pinch settings fragment: the host's own pinch switch.
package com.miui.miinput.stylus;

import android.os.Bundle;

import androidx.preference.PreferenceScreen;
import miuix.preference.CheckBoxPreference;

public class StylusPinchSettingsFragment extends androidx.preference.PreferenceFragmentCompat {
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PreferenceScreen screen = new PreferenceScreen(requireContext(), null);
        screen.onAttachedToHierarchy(getPreferenceManager());
        CheckBoxPreference pinch = new CheckBoxPreference(requireContext(), null);
        pinch.setKey("stylus_pinch");
        pinch.setTitle("轻捏");
        screen.g(pinch);
        setPreferenceScreen(screen);
    }

    @Override public void onResume() { super.onResume(); }

    @Override public void onDestroy() { super.onDestroy(); }
}
