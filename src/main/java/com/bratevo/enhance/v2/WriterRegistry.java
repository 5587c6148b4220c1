/*
 * Keeps one remote writer binder per package name in a concurrent map shared by all callers.
 * accept stores or replaces a binder and links a death recipient that removes the entry only while
 * it still maps to that same binder. This way a replacement registered under the key survives the
 * old binder's death. snapshot and aliveCount probe every binder with isBinderAlive and
 * pingBinder; snapshot also removes the entries that fail, while aliveCount only counts them.
 */
package com.bratevo.enhance.v2;

import android.os.IBinder;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/** Registry of writer binders keyed by package name, pruned when a binder dies. */
final class WriterRegistry {
    private static final String TAG = "BrateVoWriterReg";

    /** package name -> remote writer IBinder. */
    private static final Map<String, IBinder> WRITERS = new ConcurrentHashMap<>();

    private WriterRegistry() {}

    /**
     * Register a writer binder, replacing any earlier binder under the same key.
     * A null or blank package name is keyed by the binder's identity hash.
     */
    static void accept(String packageName, final IBinder binder) {
        if (binder == null) return;
        // Example: a null name with an identity hash of 1a2b becomes the key unknown@1a2b, which
        // keeps unnamed binders apart from one another.
        final String key = (packageName == null || packageName.isBlank())
                ? "unknown@" + Integer.toHexString(System.identityHashCode(binder))
                : packageName;
        // put returns the earlier binder; registering the same binder object again is not treated
        // as a replacement.
        IBinder existing = WRITERS.put(key, binder);
        if (existing != null && existing != binder) {
            Log.i(TAG, "replaced stale binder for " + key);
            try {
                existing.unlinkToDeath(null, 0);
            } catch (Throwable ignored) {
                // Best effort; the old death recipient only removes its own binder.
            }
        }
        try {
            // Linking happens after the put, so the entry is visible before its death recipient
            // exists, and a failed link removes it again.
            binder.linkToDeath(
                    new IBinder.DeathRecipient() {
                        @Override
                        public void binderDied() {
                            WRITERS.remove(key, binder);
                            Log.i(TAG, "writer died, removed: " + key);
                        }
                    },
                    0);
        } catch (Throwable t) {
            // A binder that cannot be watched is not kept.
            WRITERS.remove(key, binder);
            Log.w(TAG, "linkToDeath failed, dropped: " + key + " :: " + t);
            return;
        }
        Log.i(TAG, "registered writer=" + key + " total=" + WRITERS.size());
    }

    /** Look up a writer binder by package name. */
    static IBinder get(String packageName) {
        return packageName == null ? null : WRITERS.get(packageName);
    }

    /** Total registered writers. */
    static int size() {
        return WRITERS.size();
    }

    /** Snapshot of registered package names. */
    static String[] keys() {
        // toArray copies the keys at call time, so later registrations or removals are not
        // reflected in the returned array.
        return WRITERS.keySet().toArray(new String[0]);
    }

    /**
     * Probes each writer with {@link IBinder#isBinderAlive} and {@link IBinder#pingBinder},
     * drops the ones that no longer answer, and returns the liveness of every entry
     * probed, ordered by package name.
     */
    static Map<String, Boolean> snapshot() {
        Map<String, Boolean> out = new TreeMap<>();
        Map<String, IBinder> dead = new HashMap<>();
        for (Map.Entry<String, IBinder> entry : WRITERS.entrySet()) {
            IBinder binder = entry.getValue();
            // An entry counts as alive only if both checks pass; a null value counts as dead.
            boolean alive = binder != null && binder.isBinderAlive() && binder.pingBinder();
            out.put(entry.getKey(), alive);
            if (!alive) dead.put(entry.getKey(), binder);
        }
        for (Map.Entry<String, IBinder> entry : dead.entrySet()) {
            // Dead entries are collected during the scan and removed afterwards, only while the key
            // still maps to the probed binder, so a writer registered again meanwhile stays.
            if (WRITERS.remove(entry.getKey(), entry.getValue()))
                Log.i(TAG, "snapshot: pruned dead writer " + entry.getKey());
        }
        return out;
    }

    /** Count of currently-alive writers (re-probed, dead ones excluded, not pruned). */
    static int aliveCount() {
        int n = 0;
        for (IBinder binder : WRITERS.values()) {
            if (binder != null && binder.isBinderAlive() && binder.pingBinder()) n++;
        }
        return n;
    }
}
