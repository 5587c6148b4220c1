/*
 * Holds a config snapshot, context, source and target packages and settings binding. When run, it
 * passes them unchanged to a static SettingsHooks method, so that call can be queued anywhere a
 * Runnable is accepted.
 */
package com.bratevo.enhance.v2;

import android.content.Context;

public final class ManagementPageTask implements Runnable {
    public final ConfigSnapshot snapshot;
    public final Context context;
    public final String source;
    public final String target;
    public final SettingsHooks.Binding binding;

    public ManagementPageTask(ConfigSnapshot snapshot, Context context,
            String source, String target, SettingsHooks.Binding binding) {
        this.snapshot = snapshot;
        this.context = context;
        this.source = source;
        this.target = target;
        this.binding = binding;
    }

    /**
     * Every run repeats the call with the same stored arguments.
     */
    @Override public void run() {
        SettingsHooks.applyProfileCopy(snapshot, context, source, target, binding);
    }
}
