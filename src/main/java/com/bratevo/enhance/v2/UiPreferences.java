/*
 * Reads and writes a UI model override through calls to the config provider, and derives a pro
 * layout flag from it. The getter treats a missing result, a missing key or any exception as auto.
 * pro uses any non-auto override directly and otherwise probes the connected input devices.
 */
package com.bratevo.enhance.v2;

import android.content.Context;
import android.os.Bundle;
import android.view.InputDevice;

import java.lang.reflect.Method;

/** UI-only preferences stored through the config provider. */
final class UiPreferences {
    static String model(Context context) {
        try {
            Bundle result = context.getContentResolver().call(
                    ConfigProvider.URI, "uiModel", null, null);
            return result == null ? "auto" : result.getString("model", "auto");
        } catch (Exception missing) {
            return "auto";
        }
    }

    /**
     * The model is passed as the call argument with no extras; unlike the getter, exceptions from
     * the provider propagate to the caller.
     */
    static void model(Context context, String model) {
        context.getContentResolver().call(ConfigProvider.URI, "uiModel", model, null);
    }

    /** Product class for current layout treatments; not authorization truth. */
    static boolean pro(Context context) {
        String override = model(context);
        // Any override other than auto decides directly: pro gives true and every other value
        // gives false.
        if (!"auto".equals(override)) return "pro".equals(override);
        try {
            // A hidden InputDevice method is looked up reflectively; if it is absent, the
            // exception ends the probe and the method returns false.
            Method marker = InputDevice.class.getDeclaredMethod("isXiaomiStylus");
            marker.setAccessible(true);
            for (int id : InputDevice.getDeviceIds()) {
                InputDevice device = InputDevice.getDevice(id);
                // Returns true on the first device whose marker result equals Integer 8; a device
                // that vanished between listing and lookup comes back null and is skipped.
                if (device != null && Integer.valueOf(8).equals(marker.invoke(device)))
                    return true;
            }
        } catch (Exception unavailable) {
            // Marker unavailable; fall back to the standard layout.
        }
        return false;
    }

    private UiPreferences() {
    }
}
