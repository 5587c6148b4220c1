/*
 * Keeps a small mirror of input settings in device-protected storage so configuration can still be
 * served before the user unlocks. read starts from the ConfigSpec defaults, overlays each mirrored
 * key that validates, and marks the Bundle as boot-only. mirror writes the current state back and
 * drops the legacy timing keys. Both go through prefs, which refuses any context outside the
 * module's own package.
 */
package com.bratevo.enhance.v2;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.UserManager;

import java.util.LinkedHashMap;
import java.util.Map;

final class BootInputConfig {
    private static final String PREFS = "bratevo_boot_input";
    private static final String REVISION = "sourceRevision";
    /**
     * Only these keys are mirrored; every other setting comes from the defaults while the user is
     * locked.
     */
    private static final String[] KEYS = {
            "keysEnabled",
            "screenOffNote",
            "screenOffTarget",
            "ringEnabled",
            "gestureTimingMs",
            "laserActivation"
    };

    static boolean unlocked(Context context) {
        UserManager users = context.getSystemService(UserManager.class);
        return users != null && users.isUserUnlocked();
    }

    static Bundle read(Context context) {
        Map<String, ?> raw = prefs(context).getAll();
        Bundle out = new Bundle();
        for (Map.Entry<String, Object> defaultEntry : ConfigSpec.DEFAULTS.entrySet()) {
            ConfigStore.put(out, defaultEntry.getKey(), defaultEntry.getValue());
        }
        // screenOffNote is forced off before the overlay and may be restored from the mirror;
        // previewEnabled is not in KEYS, so it always stays off here.
        out.putBoolean("screenOffNote", false);
        out.putBoolean("previewEnabled", false);
        // The mirror counts as present only if a non-negative Long revision is stored, and any
        // malformed key below clears this.
        boolean mirrored = raw.get(REVISION) instanceof Long && (Long) raw.get(REVISION) >= 0;
        for (String key : KEYS) {
            Object value = raw.get(key);
            // A missing gestureTimingMs is derived from longPressMs when both legacy timings are
            // Integers in range (long 150–800, double 180–450); for example long 400 with double
            // 300 qualifies, while double 500 leaves the default.
            if ("gestureTimingMs".equals(key)
                    && value == null
                    && raw.get("longPressMs") instanceof Integer
                    && raw.get("doublePressMs") instanceof Integer
                    && (Integer) raw.get("longPressMs") >= 150
                    && (Integer) raw.get("longPressMs") <= 800
                    && (Integer) raw.get("doublePressMs") >= 180
                    && (Integer) raw.get("doublePressMs") <= 450) {
                value = ConfigSpec.timingFromLegacy(raw.get("longPressMs"));
            }
            try {
                // A missing value counts as malformed, which keeps the default for that key and
                // marks the mirror as absent.
                if (value == null) throw new IllegalArgumentException();
                ConfigSpec.validate(key, value);
                ConfigStore.put(out, key, value);
            } catch (IllegalArgumentException malformed) {
                mirrored = false;
            }
        }
        // Without a complete mirror, screenOffNote is switched off even if its own stored value
        // was valid.
        if (!mirrored) out.putBoolean("screenOffNote", false);
        long encoded = mirrored ? (Long) raw.get(REVISION) : 0L;
        out.putInt("schemaVersion", ConfigSpec.SCHEMA);
        // For example, stored revision 7 gives Long.MAX_VALUE - 7, and an absent mirror gives
        // Long.MAX_VALUE.
        out.putLong("revision", Long.MAX_VALUE - Math.max(0L, encoded));
        out.putString("ver", BuildConfig.VERSION_NAME);
        out.putBoolean("bootOnly", true);
        out.putBoolean("mirrorPresent", mirrored);
        return out;
    }

    static boolean mirror(Context context, Bundle state) {
        SharedPreferences preferences = prefs(context);
        Map<String, ?> current = preferences.getAll();
        Map<String, Object> snapshot = new LinkedHashMap<>();
        // A write is forced when no revision is stored yet or legacy keys remain, so those keys
        // get removed.
        boolean changed = !current.containsKey(REVISION)
                || current.containsKey("longPressMs")
                || current.containsKey("doublePressMs");
        for (String key : KEYS) {
            Object value = state.get(key);
            // Every key is validated before any edit starts, so one rejected value aborts the
            // whole mirror.
            ConfigSpec.validate(key, value);
            snapshot.put(key, value);
            if (!value.equals(current.get(key))) changed = true;
        }
        if (!changed) return true;
        SharedPreferences.Editor editor = preferences.edit();
        for (Map.Entry<String, Object> entry : snapshot.entrySet()) put(editor, entry.getKey(), entry.getValue());
        // Removing the legacy keys and storing the revision happen in the same synchronous commit,
        // whose result is returned.
        return editor.remove("longPressMs")
                .remove("doublePressMs")
                .putLong(REVISION, state.getLong("revision", 0L))
                .commit();
    }

    private static SharedPreferences prefs(Context context) {
        if (!BuildConfig.APPLICATION_ID.equals(context.getPackageName())) {
            throw new SecurityException("Module writer required");
        }
        return context.createDeviceProtectedStorageContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Any value that is neither Boolean nor Integer is cast to String, so it must already be one.
     */
    private static void put(SharedPreferences.Editor editor, String key, Object value) {
        if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
        else if (value instanceof Integer) editor.putInt(key, (Integer) value);
        else editor.putString(key, (String) value);
    }

    private BootInputConfig() {}
}
