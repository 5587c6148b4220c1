/*
 * Holds a config snapshot, context, key, value and settings binding. When run, it passes them
 * unchanged to a static SettingsHooks method, so that call can be queued anywhere a Runnable is
 * accepted.
 */
package com.bratevo.enhance.v2;

public final class ManagementPageTask implements Runnable {
    public final ConfigSnapshot snapshot;
    public final android.content.Context context;
    public final java.lang.String key;
    public final java.lang.String value;
    public final SettingsHooks.Binding binding;

    public ManagementPageTask(ConfigSnapshot snapshot, android.content.Context context,
            String key, String value, SettingsHooks.Binding binding) {
        this.snapshot = snapshot;
        this.context = context;
        this.key = key;
        this.value = value;
        this.binding = binding;
    }

    /**
     * Every run repeats the call with the same stored arguments.
     */
    @Override public void run() {
        SettingsHooks.applyProfileCopy(snapshot, context, key, value, binding);
    }
}
