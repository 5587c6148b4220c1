/*
 * Runs a foreground service that takes pen motion events from plugin apps through a binder, checks
 * who sent each one, and drives writing-audio playback one stroke at a time. Plugins register host
 * targets in an adapter registry. The registry is saved as JSON strings in private preferences,
 * then reloaded and pruned of uninstalled plugins in onCreate. Some packages ask for the core
 * binder before the service exists, and some registrations are deferred; both wait outside the
 * instance and are flushed once onCreate has built the binder. An ACTION_DOWN opens a session for
 * one host, and ACTION_UP or ACTION_CANCEL closes it.
 */
package com.bratevo.enhance.v2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class BrateVoService extends Service {
    private static final String TAG = "BrateVo";
    private static final String CHANNEL_ID = "bratevo";
    private static final int NOTIFICATION_ID = 18000;

    /**
     * Static, so it can collect packages before any service instance exists. The LinkedHashSet
     * drops duplicate package names and keeps the order they were added. Only flushPendingReplies
     * empties it, and that runs once per onCreate.
     */
    private static final Set<String> PENDING_REPLY = Collections.synchronizedSet(new LinkedHashSet<>());
    static void rememberPendingReply(String packageName) {
        // Null and blank names are dropped here, so the flush loop never sends to an empty
        // package.
        if (packageName != null && !packageName.isBlank()) PENDING_REPLY.add(packageName);
    }

    private WritingAudioAdapterRegistry adapters;
    private WritingAudioSession session;
    private OplusWritingAudioEngine audio;
    private WritingAudioBinder binder;
    private SharedPreferences pluginStore;
    /**
     * Counts events since the last ACTION_DOWN and is reset there. It only limits logging, to the
     * first ten events plus the terminal ones.
     */
    private int eventsInSession;

    /**
     * Volatile so other threads calling active() see the latest value. onDestroy clears it only if
     * it still points at this instance, so an older instance being destroyed cannot wipe out a
     * newer one.
     */
    private static volatile BrateVoService instance;
    static BrateVoService active() { return instance; }
    IBinder binderForPlugin() { return binder; }

    @Override
    public void onCreate() {
        // The order matters: the preferences store must exist before loadPersistedTargets and
        // pruneMissingPlugins. The binder must be created before either flush, because both hand
        // it to other packages.
        super.onCreate();
        instance = this;
        adapters = new WritingAudioAdapterRegistry();
        session = new WritingAudioSession();
        audio = new OplusWritingAudioEngine(this);
        binder = new WritingAudioBinder(this);
        pluginStore = getSharedPreferences("writing_audio_plugins", MODE_PRIVATE);
        loadPersistedTargets();
        pruneMissingPlugins();
        Log.i(TAG, "service started");
        registerWithRelay();
        flushPendingReplies();
        flushDeferredRegistrations();
    }

    private void flushDeferredRegistrations() {
        // drain hands over the queued entries, so each deferred registration is processed at most
        // once.
        List<DeferredRegistry.Pending> pending = DeferredRegistry.drain();
        if (pending.isEmpty()) return;
        for (DeferredRegistry.Pending entry : pending) {
            String pluginPackage = entry.pluginPackage();
            // Entries whose plugin does not share a signing certificate are only logged. They are
            // not requeued, so they are lost.
            if (!signedByUs(pluginPackage)) {
                Log.w(TAG, "deferred plugin REJECTED (signature) pkg=" + pluginPackage);
                continue;
            }
            WriterRegistry.accept(pluginPackage, entry.binder());
            Log.i(TAG, "deferred plugin accepted pkg=" + pluginPackage);
            // The core binder goes to the host package recorded with the entry, not to the plugin
            // package.
            WriterRegistryReceiver.sendCoreBinder(this, entry.hostPackage(), binder);
        }
    }

    private void flushPendingReplies() {
        if (PENDING_REPLY.isEmpty()) return;
        List<String> pkgs;
        // The snapshot and clear happen under the set's own lock, so nothing added concurrently is
        // lost between them. Sending then happens outside the lock.
        synchronized (PENDING_REPLY) {
            pkgs = new ArrayList<>(PENDING_REPLY);
            PENDING_REPLY.clear();
        }
        for (String pkg : pkgs) {
            try {
                WriterRegistryReceiver.sendCoreBinder(this, pkg, binder);
                Log.i(TAG, "flushed pending CORE_READY to " + pkg);
            } catch (Throwable t) { Log.w(TAG, "flush pending reply failed for " + pkg, t); }
        }
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand startId=" + startId);
        createChannel();
        startForeground(NOTIFICATION_ID, buildNotification());
        // START_STICKY asks the system to restart the service after it is killed, which runs
        // onCreate again and reloads the persisted targets.
        return START_STICKY;
    }
    @Override public void onDestroy() {
        if (instance == this) instance = null;
        if (audio != null) audio.close();
        if (session != null) session.clear();
        Log.i(TAG, "service destroyed");
        super.onDestroy();
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        // Binding also promotes the service to foreground. If that fails, the error is logged and
        // the binder is still returned, so binding works either way.
        try {
            createChannel();
            startForeground(NOTIFICATION_ID, buildNotification());
        } catch (Throwable t) {
            Log.w(TAG, "Unable to promote bound service", t);
        }
        return binder;
    }

    void allowTarget(WritingAudioAdapterRegistry.Target target) {
        // Unlike registerPlugin, this does not call persistTargets. A target added here is kept
        // only until the registry is saved for some other reason.
        adapters.allow(target);
    }

    boolean registerPlugin(int callerUid, Bundle data) {
        if (data == null || adapters == null) return false;
        String pluginPackage = data.getString("pluginPackage", "");
        String hostPackage = data.getString("packageName", "");
        String adapterId = data.getString("adapterId", "");
        if (pluginPackage.isBlank() || hostPackage.isBlank() || adapterId.isBlank()) return false;

        // Ownership is checked against pluginPackage, not hostPackage, so a plugin may register
        // targets for hosts it does not own.
        if (!uidOwnsPackage(callerUid, pluginPackage)) return false;
        // A missing minVersionCode becomes 0. Only negative values are rejected.
        int minVersionCode = data.getInt("minVersionCode", 0);
        if (minVersionCode < 0) return false;
        String signatureDigest = data.getString("signatureDigest", "");

        // profileId falls back to adapterId. For example, a bundle with adapterId "pen" and no
        // profileId gives a profile whose id is "pen".
        String profileId = data.getString("profileId", adapterId);
        String sampleUri = data.getString("sampleUri", null);
        float systemScale = data.getFloat("systemScale", 1f);
        try {
            WritingAudioProfile profile = new WritingAudioProfile(profileId, sampleUri, systemScale);
            adapters.allow(new WritingAudioAdapterRegistry.Target(
                    hostPackage, adapterId, minVersionCode, signatureDigest, profile, pluginPackage));
            persistTargets();
            Log.i(TAG, "registered audio plugin=" + pluginPackage + " target=" + hostPackage);
            return true;
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Rejected plugin registration", e);
            return false;
        }
    }

    boolean unregisterPlugin(int callerUid, Bundle data) {
        if (data == null || adapters == null) return false;
        String pluginPackage = data.getString("pluginPackage", "");
        if (pluginPackage.isBlank() || !uidOwnsPackage(callerUid, pluginPackage)) return false;
        // All targets of this plugin are removed, whatever host they serve.
        adapters.removePlugin(pluginPackage);
        persistTargets();
        return true;
    }

    /**
     * Resolve whether one session may play the writing-audio cue. Without a
     * readable config the plugin's declared capability decides; otherwise the
     * global switch and app lists are applied through WritingAudioPolicy.
     */
    private boolean resolveAudioAllowed(String hostPackage) {
        // Capability is read before the config, so it is ready as the fallback when the config
        // read or parse throws.
        boolean capable = AdapterCapabilities.forTarget(this, hostPackage).writingAudio;
        ConfigSnapshot snapshot;
        try {
            snapshot = ConfigSnapshot.parse(ConfigStore.read(this));
        } catch (Throwable t) {
            Log.w(TAG, "audio policy: config unavailable, using plugin declaration", t);
            return capable;
        }
        if (!snapshot.available) return capable;
        return WritingAudioPolicy.allows(
                snapshot.flag("writingAudioEnabled"),
                capable,
                snapshot.text("writingAudioDisabledApps"),
                snapshot.text("writingAudioEnabledApps"),
                hostPackage);
    }

    /**
     * Register a default Oplus audio target for hostPkg on behalf of pluginPkg,
     * unless that pair is already registered. The adapter id comes from the
     * plugin's declared capabilities and falls back to the host package name.
     * minVersionCode 0 and an empty signature digest are used.
     */
    void registerAudioTargetFor(String pluginPkg, String hostPkg) {
        // A null pluginPkg would make the equals check in the loop throw. acceptEvent passes an
        // empty string when the caller is this app's own uid.
        if (adapters == null || hostPkg == null || hostPkg.isBlank()) return;
        AdapterCapabilities cap = AdapterCapabilities.of(this, pluginPkg);
        String adapterId = (cap.adapterId == null || cap.adapterId.isBlank()) ? hostPkg : cap.adapterId;
        // Duplicates are judged by the host and plugin pair. A second plugin for the same host
        // adds another target.
        if (hasTarget(pluginPkg, hostPkg)) return; // already registered
        try {
            adapters.allow(new WritingAudioAdapterRegistry.Target(hostPkg, adapterId, 0, "",
                    WritingAudioProfile.oplusDefault(), pluginPkg));
            persistTargets();
            Log.i(TAG, "audio target registered pkg=" + hostPkg + " adapter=" + adapterId
                    + " plugin=" + pluginPkg);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "cannot register audio target for " + hostPkg, e);
        }
    }

    private void loadPersistedTargets() {
        if (pluginStore == null || adapters == null) return;
        // Each entry is parsed on its own, so a corrupt string is logged and skipped without
        // dropping the others.
        for (String serialized : pluginStore.getStringSet("targets", Set.of())) {
            try {
                JSONObject item = new JSONObject(serialized);
                // The isNull check is needed because org.json getString on a JSON null returns the
                // text "null", which would be stored as a sample URI.
                String sampleUri = item.has("sampleUri") && !item.isNull("sampleUri")
                        ? item.getString("sampleUri") : null;
                // packageName, adapterId and pluginPackage are required, because getString throws
                // when they are missing. The other fields take the defaults shown.
                adapters.allow(new WritingAudioAdapterRegistry.Target(
                        item.getString("packageName"),
                        item.getString("adapterId"),
                        item.optInt("minVersionCode", 0),
                        item.optString("signatureDigest", ""),
                        new WritingAudioProfile(item.optString("profileId", "default"), sampleUri,
                                (float) item.optDouble("systemScale", 1.0)),
                        item.getString("pluginPackage")));
            } catch (Throwable t) {
                Log.w(TAG, "Ignoring invalid plugin entry", t);
            }
        }
    }

    private void persistTargets() {
        if (pluginStore == null || adapters == null) return;
        // The whole set is rebuilt from a registry snapshot on every call, so removed targets
        // disappear from storage as well.
        Set<String> serialized = new HashSet<>();
        for (WritingAudioAdapterRegistry.Target target : adapters.snapshotTargets()) {
            try {
                JSONObject item = new JSONObject();
                item.put("packageName", target.packageName());
                item.put("adapterId", target.adapterId());
                item.put("minVersionCode", target.minVersionCode());
                item.put("signatureDigest", target.signatureDigest());
                item.put("profileId", target.profile().id());
                // JSONObject.NULL is written explicitly so the loader's isNull check maps it back
                // to a Java null.
                if (target.profile().sampleUri() == null) item.put("sampleUri", JSONObject.NULL);
                else item.put("sampleUri", target.profile().sampleUri());
                item.put("systemScale", target.profile().systemScale());
                item.put("pluginPackage", target.pluginPackage());
                serialized.add(item.toString());
            } catch (Throwable ignored) {
            }
        }
        // apply writes asynchronously, so the stored set may lag the registry briefly.
        pluginStore.edit().putStringSet("targets", serialized).apply();
    }

    private void pruneMissingPlugins() {
        if (adapters == null) return;
        // Several targets can share one plugin. The set makes sure each plugin is looked up only
        // once.
        Set<String> checked = new HashSet<>();
        for (WritingAudioAdapterRegistry.Target target : adapters.snapshotTargets()) {
            if (!checked.add(target.pluginPackage())) continue;
            // getApplicationInfo throws when the package is not installed, and that removes every
            // target owned by the plugin.
            try { getPackageManager().getApplicationInfo(target.pluginPackage(), 0);
            } catch (Throwable missing) { adapters.removePlugin(target.pluginPackage()); }
        }
        // Runs even when nothing was removed, so the store is rewritten on every onCreate.
        persistTargets();
    }

    boolean acceptEvent(int callerUid, Bundle data) {
        if (data == null || adapters == null || session == null || audio == null) return false;
        String hostPackage = data.getString("packageName", "");
        // The caller must own the host package, so one app cannot send strokes in another app's
        // name.
        if (hostPackage.isBlank() || !uidOwnsPackage(callerUid, hostPackage)) {
            Log.w(TAG, "event rejected: uid " + callerUid + " does not own " + hostPackage);
            return false;
        }
        String pluginPackage = data.getString("pluginPackage", "");
        // A named plugin must share a signing certificate with this app and serve the host. Without
        // a plugin name, only this app's own uid may send events.
        if (!pluginPackage.isBlank()) {
            if (!signedByUs(pluginPackage) || !servesHost(pluginPackage, hostPackage)) {
                Log.w(TAG, "event rejected: untrusted caller plugin=" + pluginPackage);
                return false;
            }
        } else if (callerUid != android.os.Process.myUid()) {
            Log.w(TAG, "event rejected: missing pluginPackage from uid=" + callerUid);
            return false;
        }
        // A missing versionCode becomes Integer.MAX_VALUE, while an explicit one is passed to
        // resolveTarget unchanged.
        int versionCode = data.getInt("versionCode", Integer.MAX_VALUE);
        String signatureDigest = data.getString("signatureDigest", "");
        WritingAudioAdapterRegistry.Target target =
                adapters.resolveTarget(hostPackage, versionCode, signatureDigest);
        if (target == null) {
            // Unknown host: register a default target on first event, then resolve again.
            registerAudioTargetFor(pluginPackage, hostPackage);
            // Resolves again with the same version and digest. If the registry's checks still
            // reject the new default target, the event is dropped.
            target = adapters.resolveTarget(hostPackage, versionCode, signatureDigest);
            if (target == null) {
                Log.w(TAG, "event dropped: no audio target for pkg=" + hostPackage
                        + " plugin=" + pluginPackage + "（未登记的适配应用）");
                return false;
            }
            Log.i(TAG, "audio target auto-registered on first event pkg=" + hostPackage);
        }
        // A missing action counts as ACTION_CANCEL, so it goes through the terminal branch and
        // ends the session.
        int action = data.getInt("action", MotionEvent.ACTION_CANCEL);
        WritingAudioProfile profile = target.profile();
        if (action == MotionEvent.ACTION_DOWN) {
            // When begin refuses, the event is rejected before the counter or audio are touched.
            if (!session.begin(hostPackage, profile)) return false;
            // Audio policy is resolved once per stroke, at its start.
            boolean allowed = resolveAudioAllowed(hostPackage);
            audio.setProfile(profile);
            audio.setEnabled(allowed);
            eventsInSession = 0;
            Log.i(TAG, "writing session START pkg=" + hostPackage + " audio=" + allowed);
        } else if (!session.owns(hostPackage)) {
            Log.w(TAG, "event rejected: session not owned by " + hostPackage + " action=" + action);
            return false;
        }
        // For example, ACTION_DOWN, twenty moves and ACTION_UP are logged as events #1 to #10 and
        // then #22.
        eventsInSession++;
        if (eventsInSession <= 10 || action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
            Log.i(TAG, "event #" + eventsInSession + " action=" + action
                    + " x=" + (int) data.getFloat("x") + " y=" + (int) data.getFloat("y")
                    + " p=" + data.getFloat("pressure") + " audioOn=" + (audio != null));
        // Pressure defaults to 1 here when missing, while the log line above reads it with the
        // default 0.
        audio.onMotion(action, data.getFloat("x"), data.getFloat("y"),
                data.getFloat("pressure", 1f), data.getLong("eventTime"));
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // Audio is switched off before the session ends, so the next stroke starts muted until
            // its own ACTION_DOWN resolves the policy again.
            audio.setEnabled(false);
            session.end(hostPackage);
        }
        return true;
    }

    boolean isTrustedPlugin(String pkg) { return signedByUs(pkg); }

    /**
     * The plugin is the host's listed adapter or registered a target for the host from its own
     * uid, so a host cannot name any signed plugin for itself.
     */
    private boolean servesHost(String pluginPackage, String hostPackage) {
        return pluginPackage.equals(AdaptedApps.pluginOf(hostPackage))
                || hasTarget(pluginPackage, hostPackage);
    }

    /** A target for the host is registered on behalf of the plugin. */
    private boolean hasTarget(String pluginPkg, String hostPkg) {
        for (WritingAudioAdapterRegistry.Target target : adapters.snapshotTargets()) {
            if (target.packageName().equals(hostPkg) && pluginPkg.equals(target.pluginPackage())) return true;
        }
        return false;
    }

    /**
     * Verify the Binder caller actually owns the claimed package, so an app
     * cannot register or drive a target by spoofing a package name.
     */
    private boolean uidOwnsPackage(int uid, String packageName) {
        // Fast path for this app calling about itself, with no package manager lookup.
        if (uid == android.os.Process.myUid() && getPackageName().equals(packageName))
            return true;
        // A uid can share several packages, so any match counts. An unknown uid yields null and is
        // rejected.
        String[] owned = getPackageManager().getPackagesForUid(uid);
        if (owned == null) return false;
        for (String pkg : owned) if (packageName.equals(pkg)) return true;
        return false;
    }

    /**
     * Accept a plugin only if it shares an APK signing certificate with this
     * package, so a third-party app cannot inject events even when it passes the
     * uid/package check.
     */
    private boolean signedByUs(String pluginPackage) {
        if (pluginPackage == null || pluginPackage.isBlank()) return false;
        // This app's own package passes without a certificate lookup.
        if (getPackageName().equals(pluginPackage)) return true;
        try {
            PackageInfo self = getPackageManager()
                    .getPackageInfo(getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
            PackageInfo other = getPackageManager()
                    .getPackageInfo(pluginPackage, PackageManager.GET_SIGNING_CERTIFICATES);
            if (self.signingInfo == null || other.signingInfo == null) {
                Log.w(TAG, "signature check: signingInfo unavailable for " + pluginPackage);
                return false;
            }
            Signature[] ownSigners = self.signingInfo.getApkContentsSigners();
            Signature[] pluginSigners = other.signingInfo.getApkContentsSigners();
            if (ownSigners == null || pluginSigners == null
                    || ownSigners.length == 0 || pluginSigners.length == 0) return false;
            // One shared signer in either list is enough to trust the plugin.
            for (Signature ownSigner : ownSigners) {
                for (Signature pluginSigner : pluginSigners) {
                    if (ownSigner.equals(pluginSigner)) return true;
                }
            }
            Log.w(TAG, "signature mismatch for " + pluginPackage + "（拒绝第三方注册）");
            return false;
        } catch (Throwable t) {
            Log.w(TAG, "signature check failed for " + pluginPackage, t);
            return false;
        }
    }

    private void createChannel() {
        // The channel must exist before startForeground posts a notification on it. Both
        // onStartCommand and onBind call this first.
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager == null) return;
        // Low importance keeps the persistent notification quiet.
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                "焦点笔增强", NotificationManager.IMPORTANCE_LOW);
        channel.setShowBadge(false);
        channel.setDescription("模块运行状态");
        manager.createNotificationChannel(channel);
    }

    private Notification buildNotification() {
        return new Notification.Builder(this, CHANNEL_ID)
                .setContentTitle("焦点笔增强")
                .setContentText("模块服务运行中")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build();
    }

    private void registerWithRelay() {
    }

}
