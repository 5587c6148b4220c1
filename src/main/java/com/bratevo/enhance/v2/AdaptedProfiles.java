/*
 * Rewrites a stored profiles JSON so that an adapted target's profile cannot override the fields
 * its adapter owns. reconcile parses once, then for each target that has a profile and an adapter
 * owning at least one field, it may reset a custom profile to default and then pins every owned
 * field to its locked value. The original string comes back unchanged unless some step replaced
 * the profiles object.
 */
package com.bratevo.enhance.v2;

import android.content.Context;

import java.util.List;

final class AdaptedProfiles {
    private AdaptedProfiles() {}

    static String reconcile(Context context, String storedJson) {
        AppProfiles original;
        try {
            original = AppProfiles.parse(storedJson);
        } catch (Throwable ignored) {
            // Malformed JSON is passed through as-is rather than replaced or cleared.
            return storedJson;
        }
        AppProfiles profiles = original;
        for (AdaptedApps.Entry entry : AdaptedApps.all()) {
            if (original.find(entry.targetPackage) == null) continue;
            AdapterCapabilities capabilities =
                    AdapterCapabilities.forTarget(context, entry.targetPackage);
            if (!capabilities.ownsAnything()) continue;
            profiles = repairMode(profiles, entry.targetPackage, capabilities);
            profiles = lockFields(profiles, entry.targetPackage, capabilities);
        }
        // Reference comparison: the text is re-encoded only if a step returned a new object, so an
        // untouched input stays byte-identical.
        return profiles == original ? storedJson : profiles.encode();
    }

    private static AppProfiles repairMode(
            AppProfiles profiles, String target, AdapterCapabilities capabilities) {
        AppProfiles.Profile profile = profiles.find(target);
        if (profile == null || !"custom".equals(profile.mode())) return profiles;
        List<String> values = profile.values();
        // Checks all 25 field slots, so values must hold at least 25 entries.
        for (int field = 0; field < AppProfiles.FIELDS; field++) {
            if (!capabilities.owns(field) && !"inherit".equals(values.get(field))) {
                // A custom profile that customizes any field the adapter does not
                // own is kept; one that only inherits there is reset to default.
                return profiles;
            }
        }
        return profiles.select(target, "default", "");
    }

    private static AppProfiles lockFields(
            AppProfiles profiles, String target, AdapterCapabilities capabilities) {
        // Compares effective values, so a field that already resolves to the locked value through
        // inheritance is not rewritten.
        List<String> effective = profiles.effective(profiles.find(target));
        for (int field = 0; field < AppProfiles.FIELDS; field++) {
            if (!capabilities.owns(field)) continue;
            String locked = lockedValue(field);
            if (locked != null && !locked.equals(effective.get(field))) {
                profiles = profiles.setValueKeepMode(target, field, locked);
            }
        }
        // Runs even when no field changed, so a disabled profile of an adapted target is always
        // switched back on.
        if (profiles.find(target) != null && !profiles.find(target).enabled()) {
            // -2 addresses the profile's enabled flag
            return profiles.set(target, -2, "true");
        }
        return profiles;
    }

    /**
     * Field 6 locks to "false", fields 13 and above lock to "off", and every other field locks to
     * the NONE pen action id; for example field 14 gives "off" and field 3 gives PenAction.NONE.id.
     */
    static String lockedValue(int field) {
        if (field == 6) return "false";
        if (field >= 13) return "off";
        return PenAction.NONE.id;
    }
}
