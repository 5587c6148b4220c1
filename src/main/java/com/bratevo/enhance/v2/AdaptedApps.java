/*
 * Maps each supported target package to the package of its adapter plugin, held in a fixed,
 * unmodifiable list and searched by a linear scan with exact, case-sensitive matching. isAdapted
 * returns false for a null name, while pluginOf returns null whenever no entry matches, null
 * included.
 */
package com.bratevo.enhance.v2;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

final class AdaptedApps {
    static final class Entry {
        final String targetPackage, pluginPackage;
        Entry(String target, String plugin) { targetPackage = target; pluginPackage = plugin; }
    }

    /**
     * all() hands out this same list, so callers share it in this order and cannot modify it.
     */
    private static final List<Entry> ENTRIES = Collections.unmodifiableList(Arrays.asList(
            new Entry("com.miui.notes", "io.github.exampleuser.bratevo.notes"),
            new Entry("com.orion.notein", "io.github.exampleuser.bratevo.notein"),
            new Entry("com.miui.creation", "io.github.exampleuser.bratevo.creation"),
            new Entry("net.huanci.hsjpro", "io.github.exampleuser.bratevo.hsjpro")
    ));

    private AdaptedApps() {}

    static List<Entry> all() {
        return ENTRIES;
    }

    static boolean isAdapted(String packageName) {
        if (packageName == null) return false;
        for (Entry entry : ENTRIES) if (entry.targetPackage.equals(packageName)) return true;
        return false;
    }

    static String pluginOf(String packageName) {
        for (Entry entry : ENTRIES) if (entry.targetPackage.equals(packageName)) return entry.pluginPackage;
        return null;
    }
}
