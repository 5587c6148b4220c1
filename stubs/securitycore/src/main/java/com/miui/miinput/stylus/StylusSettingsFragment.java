// Stand-in for the settings host's main stylus settings tab: the host's own rows under the keys
// the module looks for, the pen pictures t (standard) and v (Pro), the Pro functions u, their
// group q, and b, the host's refresh when a pen connects or leaves.
package com.miui.miinput.stylus;

import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;
import miuix.preference.PreferenceCategory;

public class StylusSettingsFragment extends androidx.preference.PreferenceFragmentCompat {
    Preference t;
    Preference v;
    Preference u;
    PreferenceGroup q;
    boolean connected;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PreferenceScreen screen = new PreferenceScreen(requireContext(), null);
        screen.onAttachedToHierarchy(getPreferenceManager());
        q = new PreferenceCategory(requireContext(), null);
        screen.g(q);
        t = row(q, "stylus_standard", "手写笔");
        v = row(q, "stylus_pro", "焦点笔 Pro");
        u = row(q, "stylus_pro_function", "Pro 功能");
        for (String[] item : new String[][] {{"function", "快捷功能"},
                {"stylus_quick_note_screen_off", "息屏快速笔记"},
                {"touch_film_stylus_quick_operations", "快捷操作"},
                {"stylus_quick_write", "快速书写"}, {"stylus_screen_shot", "截屏"},
                {"stylus_function_settings", "按键功能"}, {"stylus_effects_settings", "书写效果"},
                {"guide", "使用指南"}}) {
            row(screen, item[0], item[1]);
        }
        setPreferenceScreen(screen);
    }

    @Override public void onResume() { super.onResume(); }

    @Override public void onDestroy() { super.onDestroy(); }

    void b(boolean connected) { this.connected = connected; }

    private Preference row(PreferenceGroup group, String key, String title) {
        Preference preference = new Preference(requireContext());
        preference.setKey(key);
        preference.setTitle(title);
        group.g(preference);
        return preference;
    }
}
