/*
 * Serializes settings into a versioned JSON backup and parses one back into a validated map.
 * encode writes every ConfigSpec default key under a header carrying format, formatVersion 1 and
 * schema 15. decode accepts schema 15 or the older 14, requires exactly the expected set of keys
 * and validates each value. For schema 14, the two legacy press timings are replaced by a derived
 * gestureTimingMs.
 */
package com.bratevo.enhance.v2;

import android.os.Bundle;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

final class ConfigBackup {
    static final int MAX_BYTES = 512 * 1024;

    private ConfigBackup() {}

    static String encode(Bundle state) throws Exception {
        JSONObject settings = new JSONObject();
        for (String key : ConfigSpec.DEFAULTS.keySet()) settings.put(key, state.get(key));
        return new JSONObject()
                .put("format", "bratevo-settings")
                .put("formatVersion", 1)
                .put("schemaVersion", ConfigSpec.SCHEMA)
                .put("appVersion", BuildConfig.VERSION_NAME)
                .put("settings", settings)
                .toString(2);
    }

    static Map<String, Object> decode(String raw) throws Exception {
        // The limit is compared with the string's character count, not its encoded byte size.
        if (raw.length() > MAX_BYTES) throw new IllegalArgumentException("备份文件过大");
        JSONObject root = new JSONObject(raw);
        if (!"bratevo-settings".equals(root.optString("format")) || !Integer.valueOf(1).equals(root.opt("formatVersion"))) {
            throw new IllegalArgumentException("这不是焦点笔增强的设置备份");
        }
        Object backupSchema = root.opt("schemaVersion");
        boolean legacySchema = Integer.valueOf(14).equals(backupSchema);
        if (!legacySchema && !Integer.valueOf(ConfigSpec.SCHEMA).equals(backupSchema)) {
            throw new IllegalArgumentException("备份的配置版本不兼容，当前支持版本 15");
        }
        JSONObject settings = root.getJSONObject("settings");
        // A schema 14 backup holds the two legacy timings instead of gestureTimingMs, so with N
        // default keys it needs N+1 entries and must not contain gestureTimingMs.
        if (settings.length() != ConfigSpec.DEFAULTS.size() + (legacySchema ? 1 : 0)
                || (legacySchema && settings.has("gestureTimingMs"))) {
            throw new IllegalArgumentException("备份包含缺失或未知的设置");
        }
        Map<String, Object> out = new LinkedHashMap<>();
        for (String key : ConfigSpec.DEFAULTS.keySet()) {
            if (legacySchema && "gestureTimingMs".equals(key)) continue;
            // get throws if a key is absent, so a backup with the right count but wrong names
            // still fails.
            Object value = settings.get(key);
            ConfigSpec.validate(key, value);
            out.put(key, value);
        }
        if (legacySchema) {
            Object legacyLong = settings.get("longPressMs");
            Object legacyDouble = settings.get("doublePressMs");
            // These are the same ranges the boot mirror uses when it migrates legacy timings.
            if (!(legacyLong instanceof Integer) || (Integer) legacyLong < 150 || (Integer) legacyLong > 800
                    || !(legacyDouble instanceof Integer) || (Integer) legacyDouble < 180 || (Integer) legacyDouble > 450) {
                throw new IllegalArgumentException("旧版手势时序无效");
            }
            int timing = ConfigSpec.timingFromLegacy(legacyLong);
            ConfigSpec.validate("gestureTimingMs", timing);
            out.put("gestureTimingMs", timing);
        }
        return out;
    }
}
