/*
 * Exposes module configuration through call() to this app and to a few verified system hosts,
 * while cursor and write operations always throw. getConfig serves the full store once the user is
 * unlocked and the boot mirror before that, and runtime methods go to RuntimeBus. prepareEdit does
 * not write anything: it validates the value and returns a one-shot, immutable PendingIntent that
 * ConfigCommandReceiver later applies inside this app.
 */
package com.bratevo.enhance.v2;

import android.app.PendingIntent;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.SystemClock;

import java.util.List;

public final class ConfigProvider extends ContentProvider {
    public static final String AUTHORITY = "io.github.exampleuser.bratevo.config";
    public static final String METHOD_GET_CONFIG = "getConfig";
    public static final String METHOD_PREPARE_EDIT = "prepareEdit";
    public static final String PREFS = "bratevo_config";
    public static final String KEY_ENABLED = "enabled";
    public static final Uri URI = Uri.parse("content://" + AUTHORITY + "/snapshot");

    static final String ACTION_COMMIT = "io.github.exampleuser.bratevo.COMMIT";
    private static final String UI_PREFS = "bratevo_ui_preview";
    private static final String UI_MODEL = "model";
    public static final Uri UI_URI = Uri.parse("content://" + AUTHORITY + "/ui-model");

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        String caller = getCallingPackage();
        // Caller identity is captured before clearCallingIdentity, because after it
        // Binder.getCallingUid reports this process.
        int callerUid = Binder.getCallingUid();
        boolean ownApplication = callerUid == android.os.Process.myUid();
        long token = Binder.clearCallingIdentity();
        try {
            // Every method needs this app's uid or a verified host, so unknown callers are
            // rejected before any dispatch.
            if (!ownApplication && !isTrustedHost(caller, callerUid)) {
                throw new SecurityException("Untrusted caller");
            }
            if (METHOD_GET_CONFIG.equals(method)) {
                return BootInputConfig.unlocked(getContext())
                        ? ConfigStore.read(getContext()) : BootInputConfig.read(getContext());
            }
            // Only this app gets runtimeStatus; other admitted hosts fall through and end at
            // "Unsupported method".
            if ("runtimeStatus".equals(method) && ownApplication) {
                return RuntimeBus.status();
            }
            if ("registerRuntime".equals(method)) {
                // Any admitted caller may register a runtime, also before unlock.
                return RuntimeBus.register(caller, extras);
            }
            if (!BootInputConfig.unlocked(getContext())) {
                // The remaining methods need credential-protected storage.
                throw new SecurityException("Unlock required");
            }
            if ("uiModel".equals(method)) {
                SharedPreferences ui = getContext().getSharedPreferences(UI_PREFS, Context.MODE_PRIVATE);
                if (arg != null) {
                    // Only this app may change the preference, and only to one of three values; a
                    // null arg just reads it.
                    if (!ownApplication || !List.of("auto", "standard", "pro").contains(arg)) {
                        throw new SecurityException("Invalid display preference");
                    }
                    if (!ui.edit().putString(UI_MODEL, arg).commit()) {
                        throw new IllegalStateException("Cannot save display preference");
                    }
                    // Observers of UI_URI are notified only after a successful commit.
                    getContext().getContentResolver().notifyChange(UI_URI, null);
                }
                Bundle result = new Bundle();
                result.putString(UI_MODEL, ui.getString(UI_MODEL, "auto"));
                return result;
            }
            if ("previewRing".equals(method)) {
                // Preview is limited to this app and one named settings host.
                if (!ownApplication && !"com.miui.securitycore".equals(caller)) {
                    throw new SecurityException("Settings host required");
                }
                Bundle result = new Bundle();
                result.putBoolean("sent", RuntimeBus.preview());
                return result;
            }
            if (!METHOD_PREPARE_EDIT.equals(method)) throw new SecurityException("Unsupported method");
            if (!ownApplication && !"com.miui.securitycore".equals(caller)) {
                throw new SecurityException("Settings host required");
            }
            Object value = extras == null ? null : extras.get("value");
            // Rejects an invalid key or value now, so the returned command carries only validated
            // data.
            ConfigSpec.validate(arg, value);

            Bundle payload = new Bundle();
            ConfigStore.put(payload, "value", value);
            // The per-key data URI keeps commands for different keys apart, and the receiver
            // checks the ten-second expiry against elapsedRealtime.
            Intent commit = new Intent(getContext(), ConfigCommandReceiver.class)
                    .setAction(ACTION_COMMIT)
                    .setData(Uri.parse("bratevo://setting/" + arg))
                    .putExtras(payload)
                    .putExtra("key", arg)
                    .putExtra("expires", SystemClock.elapsedRealtime() + 10_000L);
            // ONE_SHOT allows a single send, CANCEL_CURRENT voids an earlier command for the same
            // key, and IMMUTABLE keeps the holder from changing its extras.
            PendingIntent pending = PendingIntent.getBroadcast(
                    getContext(), 0, commit,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Bundle result = new Bundle();
            result.putParcelable("command", pending);
            return result;
        } finally {
            // Restoring in finally keeps the caller identity correct even when a check throws.
            Binder.restoreCallingIdentity(token);
        }
    }

    private boolean isTrustedHost(String packageName, int uid) {
        // A package name alone is spoofable; the caller uid must also match the
        // uid assigned to that system package.
        if (!"com.miui.securitycore".equals(packageName)
                && !"com.android.systemui".equals(packageName)
                && !"com.xiaomi.touchservice".equals(packageName)
                && !"android".equals(packageName)) {
            return false;
        }
        try {
            ApplicationInfo app = getContext().getPackageManager()
                    .getApplicationInfo(packageName, 0);
            // Both conditions must hold: the uid must belong to that package and the package must
            // carry FLAG_SYSTEM; a package that cannot be found yields false.
            return app.uid == uid && (app.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        } catch (Exception ignored) {
            return false;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) { throw new SecurityException("Use snapshots"); }

    @Override
    public String getType(Uri uri) { return "vnd.android.cursor.item/vnd.bratevo.snapshot"; }

    @Override
    public Uri insert(Uri uri, ContentValues values) { throw new SecurityException("Read-only provider"); }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) { throw new SecurityException("Read-only provider"); }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { throw new SecurityException("Read-only provider"); }
}
