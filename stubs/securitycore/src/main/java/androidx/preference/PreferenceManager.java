// Stand-in for the settings host's androidx.preference.PreferenceManager: what a fragment hands
// to the preferences it attaches.
package androidx.preference;

public class PreferenceManager {}
