/*
 * Wraps a configuration Bundle in an immutable snapshot and answers the pen-input questions the
 * rest of the module asks of it. parse checks the schema, revision and every known setting before
 * building a snapshot, while unavailable gives an empty one whose flag checks all report false.
 * Per-app lookups start from the global setting. Only when the rules switch is on do they pass
 * that setting as the fallback to the parsed application profiles, at a fixed slot number.
 */
package com.bratevo.enhance.v2;

import android.os.Bundle;

final class ConfigSnapshot {
    final boolean available;
    final long revision;
    /**
     * Copy of the source Bundle taken in the constructor, so later changes to the caller's Bundle
     * do not reach the snapshot.
     */
    private final Bundle values;
    private final AppProfiles profiles;

    private ConfigSnapshot(boolean available, long revision, Bundle values) {
        this.available = available;
        this.revision = revision;
        this.values = new Bundle(values);
        profiles = AppProfiles.parse(values.getString(ConfigSpec.PROFILES, "v4"));
    }

    static ConfigSnapshot unavailable() { return new ConfigSnapshot(false, -1, new Bundle()); }

    static ConfigSnapshot parse(Bundle values) {
        // Rejects any schema other than the current one, so an older store must be migrated by
        // ConfigStore before a snapshot can be built; a missing revision reads as -1 and fails
        // too.
        if (values == null || values.getInt("schemaVersion", -1) != ConfigSpec.SCHEMA
                || values.getLong("revision", -1) < 0) {
            throw new IllegalArgumentException("Unsupported or missing configuration");
        }
        // A key missing from the Bundle reaches validate as null and throws, so every known
        // setting must be present.
        for (String key : ConfigSpec.DEFAULTS.keySet()) {
            ConfigSpec.validate(key, values.get(key));
        }
        return new ConfigSnapshot(true, values.getLong("revision"), values);
    }

    boolean enabled() { return flag(ConfigSpec.ENABLED); }
    boolean bootOnly() { return values.getBoolean("bootOnly", false); }
    /**
     * True when the source is not boot-only, or when a boot-only source reports its mirror as
     * present.
     */
    boolean inputActionsReady() {
        return available && (!bootOnly() || values.getBoolean("mirrorPresent", false));
    }
    boolean flag(String key) { return available && values.getBoolean(key, false); }
    boolean audioEnabled() { return flag(ConfigSpec.AUDIO); }
    int number(String key) {
        Object fallback = ConfigSpec.DEFAULTS.get(key);
        return values.getInt(key, (Integer) fallback);
    }
    String proBinding(String packageName, int index) {
        String base = text(ProBindings.KEYS[index]);
        // Profile slots 13 onward hold the pro bindings, so index 0 reads slot 13.
        return flag(ConfigSpec.RULES) ? profiles.value(packageName, 13 + index, base) : base;
    }
    int longPressMs() { return values.getInt(ConfigSpec.TIMING, 250); }
    String text(String key) { return values.getString(key, String.valueOf(ConfigSpec.DEFAULTS.get(key))); }
    PenAction buttonAction(int button, boolean longPress) {
        return PenAction.parse(text(ConfigSpec.buttonKey(button, longPress)));
    }
    int doublePressMs() { return longPressMs(); }

    PenAction shortAction(String packageName, int button) {
        // Button 3 is fixed to the native pen input, matching the rule validate enforces for its
        // keys.
        if (button == 3) return PenAction.NATIVE;
        String base = text("button" + button + "Short");
        return PenAction.parse(flag(ConfigSpec.RULES)
                ? profiles.value(packageName, 6 + button, base) : base);
    }

    PenAction proAction(String packageName, int index) {
        String base = text(ConfigSpec.PRO_GESTURES[index]);
        return PenAction.parse(flag(ConfigSpec.RULES)
                ? profiles.value(packageName, 9 + index, base) : base);
    }

    PenAction action(String packageName, int button, boolean doublePress) {
        if (button == 3) return PenAction.NATIVE;
        String key = "button" + button + (doublePress ? "Double" : "Long");
        String base = text(key);
        // Long and double press for buttons 1 and 2 take slots 0 to 3: button 2 with double press
        // gives (2 - 1) * 2 + 1 = 3.
        return PenAction.parse(flag(ConfigSpec.RULES)
                ? profiles.value(packageName, (button - 1) * 2 + (doublePress ? 1 : 0), base) : base);
    }

    String direction(String packageName, int axis) {
        // Axis 1 reads slot 4 and any other axis reads slot 5; without rules the direction is
        // always native.
        return flag(ConfigSpec.RULES) ? profiles.value(packageName, axis == 1 ? 4 : 5, "native") : "native";
    }

    boolean preview(String packageName) {
        if (!flag(ConfigSpec.RULES)) return flag(ConfigSpec.PREVIEW);
        String global = flag(ConfigSpec.PREVIEW) ? "true" : "false";
        // The global switch is turned into text so it can serve as the profile fallback; only the
        // exact text true enables preview.
        return "true".equals(profiles.value(packageName, 6, global));
    }

    boolean previewPossible() {
        // True if any app could show preview, either through the global switch or through some
        // profile.
        return flag(ConfigSpec.PREVIEW)
                || flag(ConfigSpec.RULES) && profiles.enablesPreview();
    }

    boolean hasGlobalNoteBinding() {
        // Only the global bindings are scanned; per-app profile values are not consulted.
        for (int button = 1; button <= 2; button++) {
            for (String suffix : new String[]{"Short", "Long", "Double"}) {
                String action = text("button" + button + suffix);
                if (action.equals("note") || action.equals("creation")) return true;
            }
        }
        for (String key : ConfigSpec.PRO_GESTURES) {
            String action = text(key);
            if (action.equals("note") || action.equals("creation")) return true;
        }
        return false;
    }

}
