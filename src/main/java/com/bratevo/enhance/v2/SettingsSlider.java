/*
 * Drives the host's SpeedSeekBarPreference rows of the module pages: bind puts a listener on the
 * SeekBar in the bound row that reports the value (the preference's minimum, field c, plus the
 * progress) once the user lets go, and dragging tells the page not to move a slider while the user
 * holds it.
 */
package com.bratevo.enhance.v2;

import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import de.robv.android.xposed.XposedHelpers;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.IntConsumer;

final class SettingsSlider {
    private static final Set<Object> held = Collections.newSetFromMap(new WeakHashMap<>());

    static void bind(Object preference, Object holder, IntConsumer onValue) {
        SeekBar bar = seekBar((View) XposedHelpers.getObjectField(holder, "itemView"));
        if (bar == null) return;
        int min = (Integer) XposedHelpers.getObjectField(preference, "c");
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean user) {}

            @Override public void onStartTrackingTouch(SeekBar seekBar) { held.add(preference); }

            @Override public void onStopTrackingTouch(SeekBar seekBar) {
                held.remove(preference);
                onValue.accept(min + seekBar.getProgress());
            }
        });
    }

    static boolean dragging(Object preference) {
        return held.contains(preference);
    }

    private static SeekBar seekBar(View view) {
        if (view instanceof SeekBar bar) return bar;
        if (!(view instanceof ViewGroup group)) return null;
        for (int i = 0; i < group.getChildCount(); i++) {
            SeekBar bar = seekBar(group.getChildAt(i));
            if (bar != null) return bar;
        }
        return null;
    }

    private SettingsSlider() {}
}
