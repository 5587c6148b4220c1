/*
 * Decides whether one app gets the writing sound. writingAudioDisabledApps and
 * writingAudioEnabledApps hold comma-separated package names ("com.miui.notes,com.orion.notein",
 * "" for none). An app in the disabled list is off, one in the enabled list is on, any other app
 * follows its default (what its adapter plugin declares). The global switch overrides all of it.
 */
package com.bratevo.enhance.v2;

import java.util.LinkedHashSet;
import java.util.Set;

final class WritingAudioPolicy {
    private WritingAudioPolicy() {}

    static boolean allows(boolean globalOn, boolean capable, String disabledApps,
                          String enabledApps, String pkg) {
        return globalOn && isEnabled(capable, disabledApps, enabledApps, pkg);
    }

    static boolean isEnabled(boolean byDefault, String disabled, String enabled, String pkg) {
        if (parse(disabled).contains(pkg)) return false;
        if (parse(enabled).contains(pkg)) return true;
        return byDefault;
    }

    /** Returns {disabled, enabled}; pkg is listed only where its value differs from the default. */
    static String[] setAppEnabled(boolean byDefault, String disabled, String enabled, String pkg,
                                  boolean on) {
        Set<String> off = parse(disabled), onList = parse(enabled);
        off.remove(pkg);
        onList.remove(pkg);
        if (on != byDefault) (on ? onList : off).add(pkg);
        return new String[]{String.join(",", off), String.join(",", onList)};
    }

    private static Set<String> parse(String list) {
        Set<String> out = new LinkedHashSet<>();
        if (list == null) return out;
        for (String part : list.split(",")) if (!part.isBlank()) out.add(part.trim());
        return out;
    }
}
