/*
 * Runs ConfigProvider under Robolectric and drives it through the content-resolver calls that
 * hosts use. Each edit first calls prepareEdit for a PendingIntent command, then sends it and
 * drains the main looper so the receiver can store the value. The tests check that each stored
 * edit raises the revision by one, reaches a ConfigClient listener, leaves the store untouched
 * when refused, and migrates a schema-14 store.
 */
package com.bratevo.enhance.v2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ConfigServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private Bundle call(String method, String arg, Bundle extras) {
        return context.getContentResolver().call(ConfigProvider.URI, method, arg, extras);
    }

    /** prepareEdit, then sends the returned command the way the settings host does. */
    private void edit(String key, Object value) throws Exception {
        Bundle extras = new Bundle();
        ConfigStore.put(extras, "value", value);
        // prepareEdit only validates and packs the edit; the value is stored when the command is
        // sent.
        PendingIntent command = call("prepareEdit", key, extras).getParcelable("command", PendingIntent.class);
        command.send();
        // The receiver runs on the main looper, so without this idle the edit would not be stored
        // before the next getConfig.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void editsGoThroughProviderAndReceiverAndReachClients() throws Exception {
        Bundle initial = call("getConfig", null, null);
        // A fresh store reports schema 15 at revision 0, with gestureTimingMs at its default of
        // 250.
        assertEquals(15, initial.getInt("schemaVersion"));
        assertEquals(0, initial.getLong("revision"));
        assertEquals(250, initial.getInt("gestureTimingMs"));

        ConfigClient client = new ConfigClient(context);
        AtomicReference<ConfigSnapshot> seen = new AtomicReference<>();
        client.add(seen::set);
        // The client's first snapshot must already carry revision 0 before any edit.
        awaitRevision(seen, 0);

        edit("gestureTimingMs", 300);
        Bundle after = call("getConfig", null, null);
        assertEquals(300, after.getInt("gestureTimingMs"));
        assertEquals(1, after.getLong("revision"));
        // The listener must receive the new revision, not only the provider.
        awaitRevision(seen, 1);
        client.close();

        String profiles = AppProfiles.parse("v4").select("com.miui.notes", "custom", "")
                .set("com.miui.notes", 7, "screenshot").encode();
        String ring = RingContent.parse(ConfigSpec.DEFAULTS.get("ringContent").toString())
                .add("com.miui.notes").encode();
        edit("applicationProfiles", profiles);
        edit("ringContent", ring);
        Bundle stored = call("getConfig", null, null);
        assertEquals(profiles, stored.getString("applicationProfiles"));
        assertEquals(ring, stored.getString("ringContent"));
        // Each stored edit raises the revision by one, so three edits give 3.
        assertEquals(3, stored.getLong("revision"));
    }

    @Test
    public void refusedEditsChangeNothing() {
        // Both are refused inside prepareEdit itself: 50 is not accepted for gestureTimingMs, and
        // the key is unknown.
        for (Object[] bad : List.of(new Object[]{"gestureTimingMs", 50}, new Object[]{"noSuchKey", 1})) {
            Bundle extras = new Bundle();
            ConfigStore.put(extras, "value", bad[1]);
            assertThrows(IllegalArgumentException.class, () -> call("prepareEdit", (String) bad[0], extras));
        }
        Bundle stored = call("getConfig", null, null);
        assertEquals(250, stored.getInt("gestureTimingMs"));
        // Refused edits neither store a value nor raise the revision.
        assertEquals(0, stored.getLong("revision"));
    }

    @Test
    public void olderStoreIsMigrated() {
        // A schema-14 store holds longPressMs, which the migration replaces with gestureTimingMs
        // while keeping the revision.
        context.getSharedPreferences(ConfigProvider.PREFS, 0).edit()
                .putInt("schemaVersion", 14).putInt("longPressMs", 180).putLong("revision", 4).commit();
        Bundle stored = call("getConfig", null, null);
        assertEquals(150, stored.getInt("gestureTimingMs"));
        assertEquals(4, stored.getLong("revision"));
        // The old key is deleted from the preferences, not only hidden from getConfig.
        assertFalse(context.getSharedPreferences(ConfigProvider.PREFS, 0).contains("longPressMs"));
    }

    /** Waits until the client's listener, run on the main thread, has seen the revision. */
    private static void awaitRevision(AtomicReference<ConfigSnapshot> seen, long revision)
            throws InterruptedException {
        // Polls up to 500 times with a 10 ms sleep (about 5 s), idling the main looper each time,
        // because the listener only runs there.
        for (int i = 0; i < 500 && (seen.get() == null || seen.get().revision != revision); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(revision, seen.get().revision);
    }
}
