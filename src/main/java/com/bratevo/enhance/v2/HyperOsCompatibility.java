/*
 * Decides once per process whether the system reports major OS version 3 or 4, reading system
 * properties and the build fingerprint by reflection. supports extracts OS<n> from the version
 * name, incremental and fingerprint, and reads the version code as a plain integer. Every source
 * that yields a number must be 3 or 4 and all must agree, and at least one must yield a number.
 * The result is cached in allowed under the class lock.
 */
package com.bratevo.enhance.v2;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class HyperOsCompatibility {
    private static Boolean allowed;
    /**
     * Needs OS and digits at the start or after a slash, followed by a dot or the end, e.g.
     * "OS3.0.1" gives 3 and "a/b/OS4.0" gives 4.
     */
    private static final Pattern OS = Pattern.compile("(?:^|/)OS([0-9]+)(?:\\.|$)");

    private HyperOsCompatibility() {}

    static synchronized boolean supported() {
        if (allowed == null) {
            allowed = supports(property("ro.mi.os.version.code"),
                    property("ro.mi.os.version.name"),
                    property("ro.mi.os.version.incremental"),
                    fingerprint());
        }
        return allowed;
    }

    static void requireSupported() {
        if (!supported()) throw new IllegalStateException(
                "BrateVo requires HyperOS 3.x or 4.x; HyperOS 5+ needs adaptation");
    }

    static String describe() {
        return "code=" + property("ro.mi.os.version.code") + " name=" +
                property("ro.mi.os.version.name") + " incremental=" +
                property("ro.mi.os.version.incremental");
    }

    static boolean supports(String code, String name, String incremental,
            String fingerprint) {
        int expectedMajor = -1;
        // A null value counts as empty, and a value with no match is skipped rather than rejected.
        for (String value : new String[] {name, incremental, fingerprint}) {
            Matcher matcher = OS.matcher(value == null ? "" : value.trim());
            if (!matcher.find()) continue;
            int major;
            try {
                major = Integer.parseInt(matcher.group(1));
            } catch (NumberFormatException ignored) {
                return false;
            }
            if (major != 3 && major != 4) return false;
            // Disagreement between sources, e.g. name OS3 but fingerprint OS4, rejects the device.
            if (expectedMajor != -1 && expectedMajor != major) return false;
            expectedMajor = major;
        }
        // A blank code is ignored, but a non-numeric one rejects the device.
        if (code != null && !code.isBlank()) {
            final int major;
            try {
                major = Integer.parseInt(code.trim());
            } catch (NumberFormatException ignored) {
                return false;
            }
            if (major != 3 && major != 4) return false;
            if (expectedMajor != -1 && expectedMajor != major) return false;
            expectedMajor = major;
        }
        // Stays -1, and so false, when no source reported a version.
        return expectedMajor == 3 || expectedMajor == 4;
    }

    private static String property(String key) {
        try {
            return (String) Class.forName("android.os.SystemProperties")
                    .getMethod("get", String.class).invoke(null, key);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // A failed lookup gives an empty string, which matches no pattern and is skipped as a
            // blank code.
            return "";
        }
    }

    private static String fingerprint() {
        try {
            return (String) Class.forName("android.os.Build")
                    .getField("FINGERPRINT").get(null);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return "";
        }
    }
}
