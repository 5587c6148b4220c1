/*
 * Reads a bundled list of package names once per process and filters it to installed packages on
 * each call. installed tries the module's own package context so the asset can be read from inside
 * other processes. It then parses the list and caches an immutable copy in a static field under
 * the class lock. Each call asks PackageManager again, so the result reflects current installs.
 */
package com.bratevo.enhance.v2;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

final class PenAppCatalog {
    /**
     * Null until the first successful read; a failed read leaves it null, so the next call tries
     * again.
     */
    private static List<String> packages;

    static synchronized List<String> installed(Context context) {
        if (packages == null) {
            final List<String> loaded = new ArrayList<>();
            // Falls back to the given context when the module package is unavailable.
            Context module = context;
            try {
                if (!"io.github.exampleuser.bratevo".equals(context.getPackageName())) {
                    module = context.createPackageContext(
                            "io.github.exampleuser.bratevo", Context.CONTEXT_IGNORE_SECURITY);
                }
            } catch (Throwable ignored) {
            }
            try {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                        module.getAssets().open("pen-apps-v1.txt"),
                        StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        final String value = line.trim();
                        // Skips blank lines and lines starting with #. One invalid id or duplicate
                        // rejects the whole file rather than being dropped.
                        if (value.isEmpty() || value.startsWith("#")) continue;
                        if (!RingContent.validId(value) || loaded.contains(value)) {
                            throw new IllegalArgumentException("Invalid pen catalog");
                        }
                        loaded.add(value);
                    }
                    packages = List.copyOf(loaded);
                }
            } catch (Exception error) {
                throw new IllegalStateException("Cannot read pen application catalog", error);
            }
        }
        // Keeps catalog order and leaves out packages that are not found, so the result may be
        // empty.
        final List<String> result = new ArrayList<>();
        for (String item : packages) {
            try {
                context.getPackageManager().getApplicationInfo(item, 0);
                result.add(item);
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        return result;
    }
}
