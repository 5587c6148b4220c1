/*
 * Stand-in for the adapter plugin io.github.exampleuser.bratevo.notes: a separate app, signed with
 * the module's certificate, whose code runs in com.miui.notes. Only what the writing-sound test
 * needs: the meta-data its manifest declares, its writer binder, the REGISTER_WRITER request with a
 * receiver of the CORE_READY answer, and calls through the core binder it gets.
 */
package io.github.exampleuser.bratevo.notes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

public final class NotesWriterPlugin {
    public static final String PACKAGE = "io.github.exampleuser.bratevo.notes";
    public static final String HOST = "com.miui.notes";
    private static final String MODULE = "io.github.exampleuser.bratevo";

    public final Binder writer = new Binder();
    public IBinder core;

    /** The plugin manifest's meta-data. */
    public static Bundle metaData() {
        Bundle meta = new Bundle();
        meta.putString("bratevo.adapterId", "miui-notes");
        meta.putBoolean("bratevo.writingAudio", true);
        meta.putBoolean("bratevo.nativeHoverPreview", true);
        meta.putString("bratevo.ownedFields", "6,7");
        return meta;
    }

    /** Sent from com.miui.notes: asks the module for the core binder. */
    public void requestCore(Context context) {
        context.registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent intent) {
                core = intent.getExtras().getBinder("core");
            }
        }, new IntentFilter(MODULE + ".CORE_READY"), Context.RECEIVER_EXPORTED);
        Bundle extras = new Bundle();
        extras.putBinder("writer", writer);
        context.sendBroadcast(new Intent(MODULE + ".REGISTER_WRITER").setPackage(MODULE)
                .putExtra("pluginPackage", PACKAGE).putExtra("hostPackage", HOST).putExtras(extras));
    }

    /** Sent from the plugin app: the writing-sound target for com.miui.notes. */
    public boolean register(String plugin) {
        Bundle b = new Bundle();
        b.putString("pluginPackage", plugin);
        b.putString("packageName", HOST);
        b.putString("adapterId", "miui-notes");
        b.putInt("minVersionCode", 100);
        b.putString("sampleUri", "asset://writing_pen.ogg");
        b.putFloat("systemScale", 0.8f);
        return call(1, b);
    }

    /** Sent from com.miui.notes (version hostVersion): one pen event. */
    public boolean event(String plugin, int hostVersion, int action, float x, long time) {
        Bundle b = new Bundle();
        b.putString("packageName", HOST);
        b.putString("pluginPackage", plugin);
        b.putInt("versionCode", hostVersion);
        b.putInt("action", action);
        b.putFloat("x", x);
        b.putFloat("y", 100f);
        b.putFloat("pressure", 0.5f);
        b.putLong("eventTime", time);
        return call(3, b);
    }

    private boolean call(int code, Bundle body) {
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.bratevo.enhance.v2.WritingAudio.v1");
            data.writeBundle(body);
            return core.transact(code, data, null, 0);
        } catch (Exception e) {
            return false;
        } finally {
            data.recycle();
        }
    }
}
