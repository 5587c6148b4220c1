/*
 * Builds the ring-menu entries (id, label and icon) from a configuration string parsed by
 * RingContent. It keeps only items that are enabled and whose target can be reached on the device.
 * An id is either a package name, checked through its launch intent, or an "action:" key. Action
 * keys map to fixed intents, packages and labels. `locked` returns a fixed three-entry list
 * without any availability check.
 */
package com.bratevo.enhance.v2;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

final class MenuEntry {
    /**
     * May be null when no icon could be loaded, and always null for the partial-screenshot action.
     */
    final Drawable icon;
    final String id;
    final String label;

    MenuEntry(String id, String label, Drawable icon) {
        this.id = id;
        this.label = label;
        this.icon = icon;
    }

    /**
     * Entries keep the parsed item order. Action ids are not package names, so the icon is taken
     * from the app that serves the action, and any icon lookup failure gives a null icon instead
     * of dropping the entry.
     */
    static List<MenuEntry> resolve(Context context, String encoded) {
        Drawable icon;
        List<MenuEntry> entries = new ArrayList<>();
        for (RingContent.Item item : RingContent.parse(encoded).items) {
            if (item.enabled() && available(context, item.id())) {
                String packageName = item.id();
                if ("action:quick_note".equals(item.id())) {
                    packageName = "com.miui.notes";
                } else if ("action:quick_creation".equals(item.id())) {
                    packageName = "com.miui.creation";
                } else if ("action:screen_recognition".equals(item.id())) {
                    packageName = "com.miui.voiceassist";
                }
                try {
                    icon = "action:partial_screenshot".equals(item.id()) ? null : context.getPackageManager().getApplicationIcon(packageName);
                } catch (Exception e) {
                    icon = null;
                }
                entries.add(new MenuEntry(item.id(), label(context, item.id()), icon));
            }
        }
        return entries;
    }

    /**
     * Always returns the same three ids in the same order, even when the apps behind them are not
     * installed; only their icons fall back to null.
     */
    static List<MenuEntry> locked(Context context) {
        List<MenuEntry> entries = new ArrayList<>();
        try {
            entries.add(new MenuEntry("action:quick_note", label(context, "action:quick_note"), context.getPackageManager().getApplicationIcon("com.miui.notes")));
        } catch (Exception e) {
            entries.add(new MenuEntry("action:quick_note", label(context, "action:quick_note"), null));
        }
        try {
            entries.add(new MenuEntry("action:quick_creation", label(context, "action:quick_creation"), context.getPackageManager().getApplicationIcon("com.miui.creation")));
        } catch (Exception e) {
            entries.add(new MenuEntry("action:quick_creation", label(context, "action:quick_creation"), null));
        }
        entries.add(new MenuEntry("action:partial_screenshot", label(context, "action:partial_screenshot"), null));
        return entries;
    }

    /**
     * Partial screenshot is always available. Screen recognition needs its service to resolve. Any
     * other "action:" id needs its note intent to resolve. A plain package needs a launch intent.
     */
    static boolean available(Context context, String id) {
        if ("action:partial_screenshot".equals(id)) {
            return true;
        }
        if ("action:screen_recognition".equals(id)) {
            return context.getPackageManager().resolveService(recognitionIntent(), 0) != null;
        }
        if (RingContent.isAction(id)) {
            return context.getPackageManager().resolveActivity(noteIntent(id), 0) != null;
        }
        return context.getPackageManager().getLaunchIntentForPackage(id) != null;
    }

    /**
     * Every id except action:quick_creation gets the notes intent, which is why available checks
     * other action ids this way too.
     */
    static Intent noteIntent(String id) {
        boolean creation = "action:quick_creation".equals(id);
        return new Intent(creation ? "com.miui.creation.action.INSERT_CREATION" : Intent.ACTION_INSERT_OR_EDIT).setPackage(creation ? "com.miui.creation" : "com.miui.notes").setType(creation ? "vnd.android.cursor.item/create_creation" : "vnd.android.cursor.item/text_note");
    }

    /**
     * Targets one explicit service component and carries two extras that name the launch source
     * and the requested function.
     */
    static Intent recognitionIntent() {
        return new Intent(Intent.ACTION_ASSIST).setClassName("com.miui.voiceassist", "com.xiaomi.voiceassistant.VoiceService").putExtra("voice_assist_start_from_key", "long_press_home_key").putExtra("voice_assist_function_key", "start_screen_recognition");
    }

    /**
     * The four action ids have fixed labels. Any other id is treated as a package, and its
     * application label is used, falling back to the raw id when the package is not found.
     */
    static String label(Context context, String id) {
        if ("action:quick_note".equals(id)) {
            return "灵感速记：笔记";
        }
        if ("action:quick_creation".equals(id)) {
            return "灵感速记：小米创作";
        }
        if ("action:partial_screenshot".equals(id)) {
            return "区域截屏";
        }
        if ("action:screen_recognition".equals(id)) {
            return "小爱识屏";
        }
        try {
            return context.getPackageManager().getApplicationLabel(context.getPackageManager().getApplicationInfo(id, 0)).toString();
        } catch (Exception e) {
            return id;
        }
    }
}
