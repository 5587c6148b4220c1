/*
 * Applies one setting write carried by the commit PendingIntent that ConfigProvider hands out from
 * prepareEdit. Other actions are ignored, as are intents whose elapsed-realtime expiry has passed
 * or is missing (it defaults to -1), and every failure is logged instead of thrown.
 */
package com.bratevo.enhance.v2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

public final class ConfigCommandReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (!ConfigProvider.ACTION_COMMIT.equals(intent.getAction())) return;
            if (intent.getLongExtra("expires", -1L) < SystemClock.elapsedRealtime()) return;
            if (intent.getExtras() != null
                    && !ConfigStore.write(context, intent.getStringExtra("key"), intent.getExtras().get("value"))) {
                Log.w("BrateVoConfig", "Configuration commit failed");
            }
        } catch (Throwable failure) {
            Log.w("BrateVoConfig", "Rejected configuration command", failure);
        }
    }
}
