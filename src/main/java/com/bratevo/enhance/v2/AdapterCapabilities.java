/*
 * What an adapter plugin declares about the app it adapts, read from the plugin package's own
 * manifest meta-data through PackageManager, so the module and the settings host get the same
 * answer without asking the module. A target with no plugin, or whose plugin is not installed,
 * owns nothing. Meta-data of a plugin:
 *   bratevo.adapterId           string, the adapter's id
 *   bratevo.writingAudio        boolean, writing sound on by default for the target
 *   bratevo.nativeHoverPreview  boolean, the app draws its own hover preview
 *   bratevo.ownedFields         profile fields (0-24) the app handles itself, e.g. "6,7,8"
 */
package com.bratevo.enhance.v2;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

final class AdapterCapabilities {
    private static final AdapterCapabilities NONE = new AdapterCapabilities(false, false, null, 0);

    final boolean writingAudio;
    final boolean nativeHoverPreview;
    final String adapterId;
    /** Bit n set when the plugin owns profile field n. */
    private final int ownedFields;

    private AdapterCapabilities(boolean writingAudio, boolean nativeHoverPreview, String adapterId,
                                int ownedFields) {
        this.writingAudio = writingAudio;
        this.nativeHoverPreview = nativeHoverPreview;
        this.adapterId = adapterId;
        this.ownedFields = ownedFields;
    }

    static AdapterCapabilities forTarget(Context context, String targetPackage) {
        return of(context, AdaptedApps.pluginOf(targetPackage));
    }

    static AdapterCapabilities of(Context context, String pluginPackage) {
        if (pluginPackage == null || pluginPackage.isBlank()) return NONE;
        Bundle meta;
        try {
            meta = context.getPackageManager()
                    .getApplicationInfo(pluginPackage, PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException missing) {
            return NONE;
        }
        if (meta == null) return NONE;
        int owned = 0;
        // A single number in the manifest arrives as an Integer, a list as a String.
        Object fields = meta.get("bratevo.ownedFields");
        if (fields != null) {
            for (String part : String.valueOf(fields).split(",")) {
                try {
                    int field = Integer.parseInt(part.trim());
                    if (field >= 0 && field < AppProfiles.FIELDS) owned |= 1 << field;
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return new AdapterCapabilities(meta.getBoolean("bratevo.writingAudio"),
                meta.getBoolean("bratevo.nativeHoverPreview"), meta.getString("bratevo.adapterId"),
                owned);
    }

    boolean owns(int field) {
        return field >= 0 && field < AppProfiles.FIELDS && (ownedFields & (1 << field)) != 0;
    }

    boolean ownsAnything() { return ownedFields != 0; }
}
