/*
 * Owns the persisted configuration in a private SharedPreferences file and is the only path here
 * that changes it. Every read goes through readPersisted, which first migrates an older schema in
 * place and then builds a validated Bundle. write and restore commit new values with the revision
 * raised by one, then mirror the result for boot-time input and notify observers of
 * ConfigProvider.URI. The public methods are synchronized on the class, so reading the revision
 * and committing its successor cannot interleave between threads of one process.
 */
package com.bratevo.enhance.v2;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ConfigStore {
    private static SharedPreferences prefs(Context context) {
        // Only the expected package may open the store; any other caller gets a SecurityException.
        if (!"io.github.exampleuser.bratevo".equals(context.getPackageName())) {
            throw new SecurityException("Module writer required");
        }
        return context.getSharedPreferences("bratevo_config", Context.MODE_PRIVATE);
    }

    static synchronized Bundle read(Context context) {
        // The mirror is refreshed on every read, so it tracks the persisted values even when
        // nothing was written.
        Bundle values = readPersisted(context);
        mirror(context, values);
        return values;
    }

    private static Bundle readPersisted(Context context) {
        SharedPreferences preferences = prefs(context);
        // A store without a schemaVersion is treated as schema 1 and migrated.
        int schema = preferences.getInt("schemaVersion", 1);
        if (schema < 1 || schema > ConfigSpec.SCHEMA)
            throw new IllegalStateException("Unsupported schema");
        if (schema < ConfigSpec.SCHEMA) {
            SharedPreferences.Editor migration = preferences.edit();
            for (String key : ConfigSpec.DEFAULTS.keySet()) {
                // Keys added in later schemas get their defaults without overwriting values
                // already stored.
                if (!preferences.contains(key)) put(migration, key, ConfigSpec.DEFAULTS.get(key));
            }
            if (schema < ConfigSpec.SCHEMA) {
                // Replaces the gesture timing with one derived from the legacy long-press value,
                // so a stored 180 becomes 150.
                migration.putInt(ConfigSpec.TIMING,
                        ConfigSpec.timingFromLegacy(preferences.getAll().get(ConfigSpec.LONG_PRESS)));
            }
            if (schema < 12) migration.putString("button1Short", "none").putString("button2Short", "none");
            // Button 3 is reset to native in every migration, since validate rejects anything
            // else.
            migration.putString("button3Short", "native").putString("button3Long", "native");
            RingContent old = RingContent.parse(preferences.getString(ConfigSpec.CONTENT,
                    "v1\n+action:quick_note\n+action:quick_creation\n+action:partial_screenshot"));
            List<String> enabled = new ArrayList<>();
            for (RingContent.Item item : old.items) if (item.enabled()) enabled.add(item.id());
            // The ring content is replaced only when it still holds one of two exact lists with
            // nothing excluded, which leaves any customised content as it was.
            if (schema < 10 && old.excluded.isEmpty() && enabled.size() == old.items.size()
                    && (enabled.equals(List.of("com.miui.notes", "com.miui.creation"))
                    || enabled.equals(List.of("com.miui.notes", "com.miui.creation",
                    "action:quick_note", "action:quick_creation", "action:partial_screenshot")))) {
                migration.putString(ConfigSpec.CONTENT,
                        "v1\n+action:quick_note\n+action:quick_creation\n+action:partial_screenshot");
            }
            AppProfiles migrated = AppProfiles.parse(
                    preferences.getString(ConfigSpec.PROFILES, "v4"));
            // Parsing and re-encoding writes the profiles back in the current encoding.
            migration.putString(ConfigSpec.PROFILES, migrated.encode());
            // The legacy timing keys are dropped and the schema raised in the same commit, so a
            // failed commit leaves the old schema to be migrated again on the next read.
            if (!migration.remove(ConfigSpec.LONG_PRESS).remove(ConfigSpec.DOUBLE_PRESS)
                    .putInt("schemaVersion", ConfigSpec.SCHEMA)
                    .putLong("revision", preferences.getLong("revision", 0)).commit())
                throw new IllegalStateException("Cannot migrate configuration");
        }
        Bundle values = new Bundle();
        Map<String, ?> all = preferences.getAll();
        for (String key : ConfigSpec.DEFAULTS.keySet()) {
            // A missing key falls back to its default; a stored value of the wrong type or range
            // makes validate throw.
            Object value = all.containsKey(key) ? all.get(key) : ConfigSpec.DEFAULTS.get(key);
            ConfigSpec.validate(key, value);
            put(values, key, value);
        }
        values.putInt("schemaVersion", ConfigSpec.SCHEMA);
        values.putLong("revision", preferences.getLong("revision", 0));
        values.putString("ver", "1.2");
        // These two entries make ConfigSnapshot.inputActionsReady true for Bundles from this
        // store.
        values.putBoolean("bootOnly", false);
        values.putBoolean("mirrorPresent", true);
        return values;
    }

    static synchronized boolean write(Context context, String key, Object value) {
        ConfigSpec.validate(key, value);
        Bundle current = readPersisted(context);
        // An unchanged value leaves the revision as it is, but the mirror is still refreshed.
        if (value.equals(current.get(key))) {
            mirror(context, current);
            return true;
        }
        SharedPreferences.Editor editor = prefs(context).edit();
        put(editor, key, value);
        long revision = current.getLong("revision") + 1;
        // On a failed commit nothing is mirrored or announced, and the caller gets false.
        if (!editor.putLong("revision", revision).commit()) return false;
        // The Bundle is patched from what was committed instead of being read again.
        put(current, key, value);
        current.putLong("revision", revision);
        mirror(context, current);
        context.getContentResolver().notifyChange(ConfigProvider.URI, null);
        Log.i("BrateVoConfig", "committed revision=" + revision + " schema="
                + ConfigSpec.SCHEMA + " writerUid=" + android.os.Process.myUid());
        return true;
    }

    static synchronized boolean restore(Context context, Map<String, Object> values) {
        // Key sets must match exactly, so extra keys are rejected as well as missing ones.
        if (!values.keySet().equals(ConfigSpec.DEFAULTS.keySet())) {
            throw new IllegalArgumentException("Incomplete configuration");
        }
        for (String key : ConfigSpec.DEFAULTS.keySet()) {
            ConfigSpec.validate(key, values.get(key));
        }
        Map<String, Object> imported = new LinkedHashMap<>(values);
        Object profiles = imported.get(ConfigSpec.PROFILES);
        if (profiles instanceof String) imported.put(ConfigSpec.PROFILES,
                AdaptedProfiles.reconcile(context, (String) profiles));
        Bundle current = readPersisted(context);
        SharedPreferences.Editor editor = prefs(context).edit();
        // Every key is written in one commit together with the revision, so a restore lands whole
        // or not at all.
        for (String key : ConfigSpec.DEFAULTS.keySet()) put(editor, key, imported.get(key));
        if (!editor.putLong("revision", current.getLong("revision") + 1).commit())
            return false;
        for (String key : ConfigSpec.DEFAULTS.keySet()) put(current, key, imported.get(key));
        // current still holds the old revision here, so this gives the same number that was just
        // committed.
        current.putLong("revision", current.getLong("revision") + 1);
        mirror(context, current);
        context.getContentResolver().notifyChange(ConfigProvider.URI, null);
        return true;
    }

    private static void mirror(Context context, Bundle values) {
        // A failed mirror is only logged; the persisted commit stands and the caller still sees
        // success.
        if (!BootInputConfig.mirror(context, values)) {
            Log.w("BrateVoConfig", "Boot input mirror commit failed");
        }
    }

    static void put(Bundle bundle, String key, Object value) {
        // Any value that is not Boolean or Integer is cast to String; validated settings only ever
        // have these three types.
        if (value instanceof Boolean) bundle.putBoolean(key, (Boolean) value);
        else if (value instanceof Integer) bundle.putInt(key, (Integer) value);
        else bundle.putString(key, (String) value);
    }

    private static void put(SharedPreferences.Editor editor, String key, Object value) {
        if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
        else if (value instanceof Integer) editor.putInt(key, (Integer) value);
        else editor.putString(key, (String) value);
    }

    private ConfigStore() {}

}
