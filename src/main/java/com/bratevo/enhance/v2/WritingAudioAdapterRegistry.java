/*
 * The writing-audio targets plugins have registered: one entry per host app and plugin. A target
 * applies to its host from minVersionCode on, and, when it names a signatureDigest, only to a host
 * build signed with that digest. Binder threads call it, so every method locks the registry.
 */
package com.bratevo.enhance.v2;

import java.util.ArrayList;
import java.util.List;

final class WritingAudioAdapterRegistry {
    record Target(String packageName, String adapterId, int minVersionCode, String signatureDigest,
                  WritingAudioProfile profile, String pluginPackage) {
        Target {
            if (packageName == null || packageName.isBlank() || adapterId == null
                    || adapterId.isBlank() || pluginPackage == null || pluginPackage.isBlank())
                throw new IllegalArgumentException("Host, adapter and plugin required");
            if (minVersionCode < 0) throw new IllegalArgumentException("Negative minVersionCode");
            if (profile == null) throw new IllegalArgumentException("Profile required");
            if (signatureDigest == null) signatureDigest = "";
        }
    }

    private final List<Target> targets = new ArrayList<>();

    /** Adds the target, replacing the entry of the same host and plugin. */
    synchronized void allow(Target target) {
        targets.removeIf(t -> t.packageName().equals(target.packageName())
                && t.pluginPackage().equals(target.pluginPackage()));
        targets.add(target);
    }

    synchronized void removePlugin(String pluginPackage) {
        targets.removeIf(t -> t.pluginPackage().equals(pluginPackage));
    }

    synchronized List<Target> snapshotTargets() { return new ArrayList<>(targets); }

    /** The first target of host that covers this version and signing digest, or null. */
    synchronized Target resolveTarget(String host, int versionCode, String digest) {
        for (Target t : targets) {
            if (t.packageName().equals(host) && versionCode >= t.minVersionCode()
                    && (t.signatureDigest().isEmpty() || t.signatureDigest().equalsIgnoreCase(digest)))
                return t;
        }
        return null;
    }
}
