/*
 * Plays a looping writing sound whose volume follows stylus speed. Callers set a profile and
 * enable the engine, then feed motion events to onMotion. A DOWN creates a VelocityTracker and
 * loads the sample, MOVE events start playback if needed and set the volume from speed, and UP or
 * CANCEL pause the stream. One lock object guards all mutable state, and the SoundPool load
 * callback takes it too before setting loaded. close releases the pool, and a later enable builds
 * a new one.
 */
package com.bratevo.enhance.v2;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.VelocityTracker;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

final class OplusWritingAudioEngine implements AutoCloseable {
    private static final String TAG = "BrateVoOplusAudio";
    private final Context context;
    private final AudioManager audioManager;
    /**
     * Guards every mutable field; methods ending in Locked expect the caller to hold it already.
     */
    private final Object lock = new Object();
    /**
     * Maps a profile's sample URI to its SoundPool sample id, so each URI loads at most once per
     * pool; it is cleared together with the pool in close.
     */
    private final Map<String, Integer> soundIds = new HashMap<>();
    private SoundPool pool;
    /**
     * -1 means no stream. SoundPool.play returns 0 on failure, so every check uses > 0.
     */
    private int streamId = -1;
    private WritingAudioProfile profile = WritingAudioProfile.oplusDefault();
    /**
     * Copied from the profile in setProfile, and it multiplies every computed volume.
     */
    private float systemScale = 1f;
    private boolean enabled;
    /**
     * Becomes true after any successful load callback and is reset only by close.
     */
    private boolean loaded;
    private VelocityTracker velocityTracker;
    private long lastEventTime;
    /**
     * NaN until the first displacement sample, which makes the fallback return zero for that first
     * point.
     */
    private float lastX = Float.NaN;
    private float lastY = Float.NaN;
    private long lastMoveTime;

    // [DIAG] 仅诊断：记录最近一次计算的 speed/gainNorm，以及音量日志次数。
    private float lastSpeed;          // velocityTracker 或位移法算出的速度
    private float lastMotionGain;     // gainNorm = clamp(speed)/50，归一化 [0,1]
    private int volumeLogs;           // volume 日志输出次数，前 5 次必打印
    private float lastVolume = -1f;   // 上次记录日志时的 volume，用于节流
    OplusWritingAudioEngine(Context context) {
        this.context = context.getApplicationContext();
        audioManager = this.context.getSystemService(AudioManager.class);
    }
    /**
     * Rejects null. stopLocked pauses the stream and drops the tracker, so a stroke in progress
     * stays silent until the next DOWN.
     */
    void setProfile(WritingAudioProfile next) {
        if (next == null) throw new IllegalArgumentException("Audio profile required");
        synchronized (lock) {
            profile = next;
            systemScale = profile.systemScale();
            stopLocked();
            if (enabled) ensureLoadedLocked();
        }
    }
    /**
     * Disabling pauses playback and drops the tracker; enabling loads the sample ahead of the
     * first stroke.
     */
    void setEnabled(boolean value) {
        synchronized (lock) {
            enabled = value;
            if (!enabled) stopLocked();
            else ensureLoadedLocked();
        }
    }
    /**
     * time is in milliseconds on the uptime clock, and a non-positive value is replaced with the
     * current uptime. Non-finite coordinates cause the whole event to be ignored.
     */
    void onMotion(int action, float x, float y, float pressure, long time) {
        synchronized (lock) {
            if (!enabled || !Float.isFinite(x) || !Float.isFinite(y)) return;
            final long eventTime = time > 0L ? time : SystemClock.uptimeMillis();
            if (action == MotionEvent.ACTION_DOWN) {
                recycleVelocityLocked();
                velocityTracker = VelocityTracker.obtain();
                ensureLoadedLocked();
            }
            // With no DOWN since the last stop there is no tracker, so MOVE and UP events are
            // ignored.
            if (velocityTracker == null) return;
            // Builds a one-pointer event from the raw values, with downTime one millisecond before
            // eventTime and floored at zero, so the tracker can be fed without the original
            // MotionEvent.
            MotionEvent event = MotionEvent.obtain(Math.max(0L, eventTime - 1L),
                    eventTime, action, x, y, 0);
            try {
                event.setSource(InputDevice.SOURCE_STYLUS);
                velocityTracker.addMovement(event);
            } finally {
                event.recycle();
            }
            // A unit of 10 ms gives pixels per 10 ms; a pen moving at 2000 px/s reads as 20.
            velocityTracker.computeCurrentVelocity(10);
            final float vx = velocityTracker.getXVelocity();
            final float vy = velocityTracker.getYVelocity();

            // VelocityTracker 返回 0 时，退化到位移法算速度。
            float speed;
            final float rawV = (float) Math.sqrt(vx * vx + vy * vy);
            // The displacement fallback returns the same unit, so 2000 px/s reads as 20 there too.
            if (rawV <= 0) {
                speed = displacementSpeedLocked(x, y, eventTime);
            } else {
                speed = rawV;
            }
            // [DIAG] 记录本次计算的 speed，供音量日志使用。
            lastSpeed = speed;

            // Speed is capped at 50 and then normalized: 20 gives 0.4, and anything from 50 up
            // gives 1.
            final float gainNorm = clamp(speed, 0f, 50f) / 50f;
            lastMotionGain = gainNorm;
            if (action == MotionEvent.ACTION_DOWN) {
                // DOWN starts the stream at zero volume; the first MOVE sets the audible level.
                startLocked();
            } else if (action == MotionEvent.ACTION_MOVE) {
                // Start is retried on MOVE because the sample may still have been loading at DOWN.
                if (streamId <= 0) startLocked();
                // Volume is profile scale × system attenuation × speed gain, e.g. 1 × 0.7 × 0.4 =
                // 0.28, then clamped to [0,1] in setVolumeLocked.
                if (streamId > 0) setVolumeLocked(systemScale * systemVolumeScaleLocked() * gainNorm);
            } else if (action == MotionEvent.ACTION_UP
                    || action == MotionEvent.ACTION_CANCEL) {
                stopLocked();
            }
            // Updated only for events that pass the enabled and tracker checks.
            lastEventTime = eventTime;
        }
    }
    long lastEventTime() {
        synchronized (lock) { return lastEventTime; }
    }
    /**
     * Runs only when the tracker reports zero, so the previous point is the last fallback point
     * and not always the previous event. The new point is always stored. dt is floored at 8 ms: 4
     * px in 2 ms counts as 4 / 0.008 = 500 px/s, returned as 5 px per 10 ms like the tracker.
     */
    private float displacementSpeedLocked(float x, float y, long time) {
        final float lx = lastX, ly = lastY;
        final long lt = lastMoveTime;
        lastX = x;
        lastY = y;
        lastMoveTime = time;
        if (Float.isNaN(lx) || Float.isNaN(ly)) return 0f;
        final double dist = Math.hypot(x - lx, y - ly);
        final double dt = Math.max(8, time - lt) / 1000.0;
        return (float) (dist / dt / 100.0);
    }
    /**
     * Creates the pool once, then loads the current profile's sample if it is not already mapped.
     * A blank URI leaves no mapped sample, so startLocked later skips playback.
     */
    private void ensureLoadedLocked() {
        if (pool == null) {
            final AudioAttributes attrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
            pool = new SoundPool.Builder().setMaxStreams(2).setAudioAttributes(attrs).build();
            // Takes the engine lock before touching loaded; a failed load only logs and leaves
            // loaded unchanged.
            pool.setOnLoadCompleteListener((soundPool, sampleId, status) -> {
                synchronized (lock) {
                    if (status == 0) {
                        loaded = true;
                        // [DIAG] 采样加载完成，确认可以 play。
                        Log.i(TAG, "sample loaded ok id=" + sampleId);
                    } else {
                        Log.e(TAG, "sample load FAILED id=" + sampleId + " status=" + status);
                    }
                }
            });
            Log.i(TAG, "SoundPool created (maxStreams=2)");
        }
        final String uri = profile.sampleUri();
        if (uri == null || uri.isBlank()) {
            Log.w(TAG, "no sampleUri in profile " + profile.id() + "（release 构建默认静音）");
            return;
        }
        if (soundIds.containsKey(uri)) return;
        AssetFileDescriptor descriptor = null;
        try {
            if (uri.startsWith("asset://")) {
                // 从自身 assets 加载。
                final String name = uri.substring("asset://".length());
                descriptor = context.getAssets().openFd(name);
            } else {
                // 以 content URI 等方式加载。
                descriptor = context.getContentResolver()
                        .openAssetFileDescriptor(Uri.parse(uri), "r");
            }
            if (descriptor == null) {
                Log.w(TAG, "descriptor null for " + uri);
                return;
            }
            // Any IO or runtime failure leaves the URI unmapped, so a later call tries again. The
            // descriptor is closed in finally once load has returned.
            soundIds.put(uri, pool.load(descriptor, 1));
            // [DIAG] 记录每个采样 uri 对应的 sampleId，便于排查加载错位/卡住。
            Log.i(TAG, "loading sample " + uri + " -> id="
                    + soundIds.get(uri) + " length=" + descriptor.getLength() + "B");
        } catch (IOException | RuntimeException error) {
            Log.w(TAG, "Writing sample unavailable: " + uri, error);
        } finally {
            if (descriptor != null) {
                try { descriptor.close(); } catch (Exception ignored) { }
            }
        }
    }
    /**
     * Skipped when the pool is missing, no sample has loaded, or a stream is already playing,
     * which keeps one stream per stroke.
     */
    private void startLocked() {
        if (pool == null || !loaded || streamId > 0) {
            Log.d(TAG, "start skipped: pool=" + (pool != null) + " loaded=" + loaded
                    + " streamId=" + streamId);
            return;
        }
        final Integer sampleId = soundIds.get(profile.sampleUri());
        if (sampleId == null) {
            Log.w(TAG, "start skipped: no soundId for " + profile.sampleUri());
            return;
        }
        // Priority 1, loop -1 (repeat until paused), rate 1, starting at zero volume on both
        // channels.
        streamId = pool.play(sampleId, 0f, 0f, 1, -1, 1f);
        // [DIAG] play 返回 streamId（>0 表示开播成功）。
        Log.i(TAG, "play id=" + sampleId + " -> streamId=" + streamId);
        if (streamId > 0) setVolumeLocked(0f);
    }
    /**
     * Does nothing without a live stream, and both channels get the same clamped value.
     */
    private void setVolumeLocked(float value) {
        if (pool == null || streamId <= 0) return;
        final float clamped = clamp(value, 0f, 1f);
        pool.setVolume(streamId, clamped, clamped);
        // [DIAG] 音量节流日志：前 5 次必打印；之后仅当较上次变化 >0.25 时记录，
        // 避免每个 MOVE 都写 logcat。
        if (volumeLogs < 5 || Math.abs(clamped - lastVolume) > 0.25f) {
            Log.i(TAG, "volume=" + clamped + " speed=" + (int) lastSpeed
                    + " motionGain=" + lastMotionGain + " sysVol=" + systemVolumeScaleLocked());
            volumeLogs++;
            lastVolume = clamped;
        }
    }
    /**
     * Scales music stream volume to a 0–16 level, with max volume floored at 1 so it never divides
     * by zero. Levels up to 8 return 1; e.g. 12 of max 15 gives (int)(0.8 × 16) = 12, which
     * returns 0.45.
     */
    private float systemVolumeScaleLocked() {
        if (audioManager == null) return 1f;
        final int level = Math.max(0, Math.min(16,
                (int) (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                        / (float) Math.max(1, audioManager.getStreamMaxVolume(
                                AudioManager.STREAM_MUSIC)) * 16f)));
        if (level <= 8) return 1f;
        switch (level) {
            case 9:
                return 0.85f;
            case 10:
                return 0.7f;
            case 11:
                return 0.567f;
            case 12:
                return 0.45f;
            case 13:
                return 0.356f;
            case 14:
                return 0.277f;
            case 15:
                return 0.215f;
            default:
                return 0.15f;
        }
    }
    /**
     * Pauses rather than stops, and always resets streamId so the next start plays a new stream.
     * It also drops the tracker, which ends the stroke.
     */
    private void stopLocked() {
        if (pool != null && streamId > 0) pool.pause(streamId);
        streamId = -1;
        recycleVelocityLocked();
    }
    private void recycleVelocityLocked() {
        if (velocityTracker != null) { velocityTracker.recycle(); velocityTracker = null; }
    }
    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
    @Override
    public void close() {
        synchronized (lock) {
            enabled = false;
            stopLocked();
            if (pool != null) { pool.release(); pool = null; }
            soundIds.clear();
            loaded = false;
        }
    }
}
