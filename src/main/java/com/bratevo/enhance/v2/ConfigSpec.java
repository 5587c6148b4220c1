/*
 * Defines the settings schema: the key names, a default for every known key, and validate.
 * validate is the single check used when a snapshot is parsed, when a value is written or
 * restored, and when stored values are read back. Each default's runtime class fixes the type of
 * its key, so a key absent from DEFAULTS is unknown everywhere. buttonKey builds the short and
 * long press key names, and timingFromLegacy maps an older timing value into the current range.
 */
package com.bratevo.enhance.v2;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

final class ConfigSpec {
    /**
     * Must equal the stored schemaVersion for ConfigSnapshot.parse to accept a Bundle; ConfigStore
     * migrates stores with a lower number up to it.
     */
    static final int SCHEMA = 15;
    static final boolean SWITCH_DEFAULT = true;

    static final String ENABLED = "enabled";
    static final String RING = "ringEnabled";
    static final String PREVIEW = "previewEnabled";
    static final String AUDIO = "writingAudioEnabled";
    static final String KEYS = "keysEnabled";
    static final String RULES = "rulesEnabled";
    static final String AUDIO_ENABLED_APPS = "writingAudioEnabledApps";
    static final String AUDIO_DISABLED_APPS = "writingAudioDisabledApps";

    static final String TIMING = "gestureTimingMs";
    static final String LONG_PRESS = "longPressMs";
    static final String DOUBLE_PRESS = "doublePressMs";
    static final String MATERIAL = "ringMaterial";
    static final String CONTENT = "ringContent";
    static final String PROFILES = "applicationProfiles";
    static final String SCREEN_OFF = "screenOffNote";
    static final String SCREEN_OFF_TARGET = "screenOffTarget";
    static final String LASER_ACTIVATION = "laserActivation";
    static final String AUDIO_VOLUME_LEGACY = "writingAudioVolume";
    static final String TEXTURE = "texture";
    static final String GLASS = "glass";
    static final String[] PRO_GESTURES = {"proPinch", "proDouble", "proSlideUp", "proSlideDown"};
    /**
     * Insertion-ordered, so migration, validation and restore walk the keys in the order they are
     * added below.
     */
    static final Map<String, Object> DEFAULTS;

    static {
        Map<String, Object> defaults = new LinkedHashMap<>();
        // All six boolean switches default to true through this constant.
        defaults.put(ENABLED, SWITCH_DEFAULT);
        defaults.put(RING, SWITCH_DEFAULT);
        defaults.put(PREVIEW, SWITCH_DEFAULT);
        defaults.put(AUDIO, SWITCH_DEFAULT);
        defaults.put(KEYS, SWITCH_DEFAULT);
        defaults.put(RULES, SWITCH_DEFAULT);
        defaults.put(AUDIO_DISABLED_APPS, "");
        defaults.put(AUDIO_ENABLED_APPS, "");
        defaults.put(TIMING, 250);
        defaults.put(MATERIAL, TEXTURE);
        defaults.put(CONTENT, "v1\n+action:quick_note\n+action:quick_creation\n+action:partial_screenshot");
        defaults.put(PROFILES, "v4");
        defaults.put(SCREEN_OFF, false);
        defaults.put(SCREEN_OFF_TARGET, "note");
        defaults.put(LASER_ACTIVATION, "hold");
        // Pro binding defaults come from ProBindings by position, so its KEYS and DEFAULTS arrays
        // must have the same length.
        for (int i = 0; i < ProBindings.KEYS.length; i++)
            defaults.put(ProBindings.KEYS[i], ProBindings.DEFAULTS[i]);
        // Both defaults fall inside the ranges validate enforces for these keys.
        defaults.put("proPinchInterval", 360);
        defaults.put("proHoldTime", 650);
        defaults.put("button1Double", "none");
        defaults.put("button2Double", "none");
        defaults.put(buttonKey(1, false), "none");
        defaults.put(buttonKey(1, true), "ring");
        defaults.put(buttonKey(2, false), "none");
        defaults.put(buttonKey(2, true), "recognition");
        defaults.put(PRO_GESTURES[0], "ring");
        defaults.put(PRO_GESTURES[1], "none");
        defaults.put(PRO_GESTURES[2], "up");
        defaults.put(PRO_GESTURES[3], "down");
        defaults.put(buttonKey(3, false), "native");
        defaults.put(buttonKey(3, true), "native");
        // Read-only, so no caller can add or change a default at runtime.
        DEFAULTS = Collections.unmodifiableMap(defaults);
    }

    static void validate(String key, Object value) {
        Object fallback = DEFAULTS.get(key);
        // The value must have exactly the default's class, so an Integer where a Boolean default
        // exists fails, and a Long never passes since no default is a Long.
        if (fallback == null || value == null || !fallback.getClass().equals(value.getClass())) {
            throw new IllegalArgumentException("Unknown setting or incorrect value type");
        }
        // The cast holds here because the type check above already required an Integer for this
        // key.
        if (TIMING.equals(key) && ((Integer) value < 100 || (Integer) value > 400)) {
            throw new IllegalArgumentException("Gesture timing must be between 100 and 400 ms");
        }
        if (PROFILES.equals(key)) AppProfiles.parse((String) value);
        if (MATERIAL.equals(key) && !TEXTURE.equals(value) && !GLASS.equals(value)) {
            throw new IllegalArgumentException("Unknown ring material");
        }
        // Double press keys also start with button, so they are checked as pen actions too.
        if (key.startsWith("button") || Arrays.asList(PRO_GESTURES).contains(key)) {
            PenAction.parse((String) value);
            // Button 3 keys accept only native, whatever PenAction.parse would allow.
            if (key.startsWith("button3") && !value.equals("native")) {
                throw new IllegalArgumentException("Fixed pen input");
            }
        }
        if (CONTENT.equals(key)) {
            RingContent.parse((String) value);
        }
        if (SCREEN_OFF_TARGET.equals(key)
                && !"note".equals(value) && !"creation".equals(value))
            throw new IllegalArgumentException("Unknown screen-off target");
        if (LASER_ACTIVATION.equals(key)
                && !"hold".equals(value) && !"toggle".equals(value))
            throw new IllegalArgumentException("Unknown laser activation");
        // Returns -1 for keys that are not pro bindings, which skips their check.
        int proIndex = Arrays.asList(ProBindings.KEYS).indexOf(key);
        if (proIndex >= 0) ProBindings.validate(proIndex, (String) value);
        if ("proPinchInterval".equals(key) && ((Integer) value < 220 || (Integer) value > 600))
            throw new IllegalArgumentException("Invalid pinch interval");
        if ("proHoldTime".equals(key) && ((Integer) value < 300 || (Integer) value > 1500))
            throw new IllegalArgumentException("Invalid pinch hold");
    }


    static String buttonKey(int button, boolean longPress) {
        // For example buttonKey(2, true) gives button2Long, while button 0 or 4 throws.
        if (button < 1 || button > 3) throw new IllegalArgumentException("Unknown button");
        return "button" + button + (longPress ? "Long" : "Short");
    }

    static int timingFromLegacy(Object legacy) {
        // Values of another type or outside 150 to 800 fall back to 250. Inside that range, 180
        // maps to 150, 300 to 250 and 301 to 350, all within the 100 to 400 range validate allows.
        if (!(legacy instanceof Integer)) return 250;
        int value = (Integer) legacy;
        if (value < 150 || value > 800) return 250;
        if (value < 200) return 150;
        if (value <= 300) return 250;
        return 350;
    }

    /**
     * Holds only static members and is never instantiated.
     */
    private ConfigSpec() {}
}
