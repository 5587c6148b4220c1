/*
 * Exported receiver through which a plugin asks for the core binder (action REGISTER_WRITER,
 * extras pluginPackage, hostPackage and the plugin's writer binder under "writer"). With the
 * service running, a plugin that shares the module's certificate has its writer kept in
 * WriterRegistry and the host package gets CORE_READY with the core binder under "core". Before
 * the service exists the request waits in DeferredRegistry and the service is started; its
 * onCreate answers.
 */
package com.bratevo.enhance.v2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

public final class WriterRegistryReceiver extends BroadcastReceiver {
    static final String REGISTER_WRITER = BuildConfig.APPLICATION_ID + ".REGISTER_WRITER";
    static final String CORE_READY = BuildConfig.APPLICATION_ID + ".CORE_READY";
    private static final String TAG = "BrateVo";

    @Override public void onReceive(Context context, Intent intent) {
        if (!REGISTER_WRITER.equals(intent.getAction())) return;
        String plugin = intent.getStringExtra("pluginPackage");
        String host = intent.getStringExtra("hostPackage");
        if (plugin == null || plugin.isBlank() || host == null || host.isBlank()) return;
        Bundle extras = intent.getExtras();
        IBinder writer = extras == null ? null : extras.getBinder("writer");
        BrateVoService service = BrateVoService.active();
        if (service == null) {
            DeferredRegistry.add(plugin, host, writer);
            try {
                context.startForegroundService(new Intent(context, BrateVoService.class));
            } catch (RuntimeException e) {
                Log.w(TAG, "cannot start writing-audio service", e);
            }
            return;
        }
        if (!service.isTrustedPlugin(plugin)) {
            Log.w(TAG, "writer REJECTED (signature) pkg=" + plugin);
            return;
        }
        WriterRegistry.accept(plugin, writer);
        sendCoreBinder(context, host, service.binderForPlugin());
    }

    static void sendCoreBinder(Context context, String targetPackage, IBinder core) {
        Bundle extras = new Bundle();
        extras.putBinder("core", core);
        context.sendBroadcast(new Intent(CORE_READY).setPackage(targetPackage).putExtras(extras));
    }
}
