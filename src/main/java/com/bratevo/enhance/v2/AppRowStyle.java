/*
 * Gives the rows that list apps and menu items (add., pick., profilePick., nav.profile:) one icon
 * size, 40 dp square and fitted, whatever size the app icon has. The host recycles row views
 * between preferences, so every other row gets back the icon size and scale its layout had.
 */
package com.bratevo.enhance.v2;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.Map;
import java.util.WeakHashMap;

final class AppRowStyle {
    private record Look(int width, int height, ImageView.ScaleType scale) {}

    /** The layout's own look of each icon view this class has changed. */
    private static final Map<ImageView, Look> defaults = new WeakHashMap<>();

    static void bind(View itemView, boolean menuRow) {
        if (!(itemView.findViewById(android.R.id.icon) instanceof ImageView icon)) return;
        ViewGroup.LayoutParams params = icon.getLayoutParams();
        Look look = defaults.get(icon);
        if (params == null || look == null && !menuRow) return;
        if (look == null) {
            look = new Look(params.width, params.height, icon.getScaleType());
            defaults.put(icon, look);
        }
        int size = Math.round(40 * itemView.getResources().getDisplayMetrics().density);
        params.width = menuRow ? size : look.width();
        params.height = menuRow ? size : look.height();
        icon.setScaleType(menuRow ? ImageView.ScaleType.FIT_CENTER : look.scale());
        icon.setLayoutParams(params);
    }

    private AppRowStyle() {}
}
