/*
 * Shows one guide step either as a native host animation view built by reflection or as a drawn
 * fallback scene driven by a looping ValueAnimator. prepare sets up both paths once. If the native
 * view cannot be built, fails to play, or reports a composition failure, useFallback removes it
 * and reveals the ImageView. show and stop start and pause playback and save the position,
 * playTime for the fallback and nativeProgress for the native view, so the next show resumes where
 * the last one stopped. Native calls try a full method name first, then a short alternative name.
 */
package com.bratevo.enhance.v2;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import de.robv.android.xposed.XposedHelpers;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

final class GuideMedia extends FrameLayout {
    private final ImageView fallback;
    /**
     * Null whenever the native view is absent; show, stop and useFallback all branch on this.
     */
    private View animation;
    private boolean prepared;
    /**
     * False until the first native play, so the first show calls playAnimation and later shows
     * call resumeAnimation.
     */
    private boolean playedNative;
    private boolean playing;
    private ValueAnimator motion;
    /**
     * Elapsed fallback time saved by stop and restored by show or useFallback.
     */
    private long playTime;
    private float nativeProgress;

    GuideMedia(Context context) {
        super(context);
        fallback = new ImageView(context);
        fallback.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(fallback, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /**
     * Runs only once per instance; later calls return at once even if group, step or pro differ.
     */
    void prepare(int group, int step, boolean pro) {
        if (prepared) return;
        prepared = true;
        // The fallback scene and its animator are built before any early return, so every prepared
        // instance has a usable motion.
        GuideScene scene = new GuideScene(getContext(), group, step, pro);
        fallback.setImageDrawable(scene);
        motion = ValueAnimator.ofFloat(0f, 1f);
        motion.setDuration(GuideMotion.duration(group, step));
        motion.setInterpolator(new LinearInterpolator());
        motion.setRepeatCount(ValueAnimator.INFINITE);
        motion.setRepeatMode(ValueAnimator.RESTART);
        // Each frame writes the 0..1 loop value into scene.progress and redraws it; the loop
        // restarts forever with a linear pace.
        motion.addUpdateListener(animator -> {
            scene.progress = (float) animator.getAnimatedValue();
            scene.invalidateSelf();
        });
        // For group 0, non-pro steps after the first always keep the drawn fallback.
        if (group == 0 && step > 0 && !pro) return;
        String animationName = GuideContent.animation(group, step, pro);
        try {
            if (animationName == null) return;
            Context context = getContext();
            // Native setup runs only inside that package, because the resource lookup and class
            // loading rely on its own resources and class loader.
            if (!context.getPackageName().equals("com.miui.securitycore")) return;
            int resource = context.getResources().getIdentifier(
                    animationName, "raw", "com.miui.securitycore");
            // An id of 0 means the raw resource is missing; pro topics other than 4 also need
            // every image the animation refers to.
            if (resource == 0 || pro && group != 4 && !hasProImages(context, resource)) return;

            ClassLoader loader = context.getClassLoader();
            Class<?> animationType = loader.loadClass("com.airbnb.lottie.LottieAnimationView");
            animation = (View) animationType.getConstructor(Context.class).newInstance(context);
            // The failure listener is installed before setAnimation so composition errors raised
            // during loading reach it.
            installFailureListener(animation);
            // Group 4 loads images from the "img/" asset folder. The delegate setter is looked up
            // by the delegate class's first interface.
            if (group == 4) {
                animationType.getMethod("setImageAssetsFolder", String.class)
                        .invoke(animation, "img/");
                Class<?> delegate = loader.loadClass("t3.d");
                animationType.getMethod("setImageAssetDelegate",
                        delegate.getInterfaces()[0]).invoke(
                        animation, delegate.getConstructor(Context.class).newInstance(context));
            }
            // For other pro topics, XposedHelpers.callMethod finds the setter from the argument's
            // runtime type.
            if (pro && group != 4) {
                Class<?> delegate = loader.loadClass("t3.d");
                XposedHelpers.callMethod(animation, "setImageAssetDelegate",
                        delegate.getConstructor(Context.class).newInstance(context));
            }
            animation.setVisibility(VISIBLE);
            addView(animation, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            animationType.getMethod("setAnimation", int.class).invoke(animation, resource);
            animationType.getMethod("setRepeatCount", int.class)
                    .invoke(animation, ValueAnimator.INFINITE);
            animationType.getMethod("setProgress", float.class)
                    .invoke(animation, 0f);
            // The fallback is hidden only after every reflective call has succeeded; any exception
            // leads to useFallback, which shows it again.
            fallback.setVisibility(GONE);
        } catch (Exception error) {
            Log.w("BrateVoGuide", "Native guide setup failed topic=" + group +
                    " step=" + step + " pro=" + pro, error);
            useFallback();
        }
    }

    /**
     * Calls prepare itself, so it may be the first call. It does nothing while already playing or
     * while system animator scale is off, which leaves a still frame.
     */
    void show(int group, int step, boolean pro) {
        prepare(group, step, pro);
        if (playing || !ValueAnimator.areAnimatorsEnabled()) return;
        playing = true;
        if (animation != null) {
            try {
                // Restores the progress saved by stop; on the first show nativeProgress is still
                // 0. The view is shown again in case a failed pause hid it.
                animation.setVisibility(VISIBLE);
                animation.getClass().getMethod("setProgress", float.class)
                        .invoke(animation, nativeProgress);
                nativeCall(animation, playedNative ? "resumeAnimation" : "playAnimation",
                        playedNative ? "k" : "i");
                playedNative = true;
                return;
            } catch (Exception error) {
                Log.w("BrateVoGuide", "Native guide playback failed topic=" + group +
                        " step=" + step + " pro=" + pro, error);
                useFallback();
                return;
            }
        }
        if (motion != null) {
            // start rewinds to zero, so the seek must come after it to resume at playTime.
            motion.start();
            motion.setCurrentPlayTime(playTime);
        }
    }

    /**
     * Does nothing unless show actually started playback.
     */
    void stop() {
        if (!playing) return;
        playing = false;
        if (motion != null && motion.isStarted()) {
            // The position is read before cancel so the next start can seek back to it.
            playTime = motion.getCurrentPlayTime();
            motion.cancel();
        }
        if (animation == null) return;
        // Progress is read only after a native play. A failed read keeps the previously saved
        // value.
        if (playedNative) {
            try {
                nativeProgress = ((Number) animation.getClass().getMethod("getProgress")
                        .invoke(animation)).floatValue();
            } catch (Exception ignored) {
            }
        }
        try {
            nativeCall(animation, "pauseAnimation", "d");
        } catch (Exception error) {
            // If pausing fails, the view is hidden so it no longer shows a running animation.
            animation.setVisibility(INVISIBLE);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stopping first saves the play position and halts both animators before the view leaves
        // the window.
        stop();
        super.onDetachedFromWindow();
    }

    /**
     * Looks up a public no-argument method by the preferred name, then by the alternative name. If
     * neither exists, the second NoSuchMethodException goes to the caller.
     */
    private static void nativeCall(View view, String preferred, String alternative) throws Exception {
        Method method;
        try {
            method = view.getClass().getMethod(preferred);
        } catch (NoSuchMethodException ignored) {
            method = view.getClass().getMethod(alternative);
        }
        method.invoke(view);
    }

    /**
     * Cancel errors are ignored because the view is removed anyway. Clearing animation sends every
     * later show and stop down the fallback path.
     */
    private void useFallback() {
        if (animation != null) {
            try {
                nativeCall(animation, "cancelAnimation", "d");
            } catch (Exception ignored) {
            }
            removeView(animation);
            animation = null;
        }
        fallback.setVisibility(VISIBLE);
        // Starts the fallback only if playback is active and it is not already running. When
        // called from prepare, playing is still false, so nothing starts.
        if (playing && motion != null && !motion.isStarted() && ValueAnimator.areAnimatorsEnabled()) {
            motion.start();
            motion.setCurrentPlayTime(playTime);
        }
    }

    /**
     * Uses the first public one-argument setFailureListener found. Proxy can only implement
     * interfaces, so a class-typed parameter makes it give up. Invoke errors are ignored and the
     * view simply has no listener.
     */
    private void installFailureListener(View view) {
        for (Method method : view.getClass().getMethods()) {
            if (!method.getName().equals("setFailureListener") ||
                    method.getParameterCount() != 1) continue;
            Class<?> type = method.getParameterTypes()[0];
            if (!type.isInterface()) return;
            try {
                method.invoke(view, Proxy.newProxyInstance(type.getClassLoader(),
                        new Class<?>[] {type}, (proxy, invoked, args) -> {
                            // Object methods are answered here with identity hashCode and equals
                            // and a fixed toString, so the host can store and compare the
                            // listener.
                            if (invoked.getName().equals("hashCode")) {
                                return System.identityHashCode(proxy);
                            }
                            if (invoked.getName().equals("equals")) {
                                return proxy == args[0];
                            }
                            if (invoked.getName().equals("toString")) {
                                return "BrateVoGuideFailure";
                            }
                            // Any other call counts as a failure. It logs the first argument if
                            // that is a Throwable, otherwise an exception named after the invoked
                            // method.
                            Throwable error = args != null && args.length > 0 &&
                                    args[0] instanceof Throwable thrown ? thrown :
                                    new IllegalStateException(invoked.getName());
                            Log.w("BrateVoGuide", "Native guide composition failed", error);
                            // Posted to the view's thread. The identity check skips the teardown
                            // if this view has already been replaced or removed.
                            post(() -> {
                                if (animation == view) useFallback();
                            });
                            return null;
                        }));
            } catch (Exception ignored) {
            }
            return;
        }
    }

    /**
     * Throws on read or JSON errors, which prepare's catch turns into the fallback. No assets
     * array means true. Empty paths and inline data: URIs are skipped. Any other path must be
     * img_<digits>.png and match a decodable raw resource in the current package, e.g. "img_3.png"
     * becomes touch_film_stylus_guide_img_3.
     */
    private static boolean hasProImages(Context context, int resource) throws Exception {
        try (InputStream input = context.getResources().openRawResource(resource)) {
            JSONObject data = new JSONObject(new String(
                    input.readAllBytes(), StandardCharsets.UTF_8));
            JSONArray assets = data.optJSONArray("assets");
            if (assets == null) return true;
            for (int i = 0; i < assets.length(); i++) {
                String file = assets.getJSONObject(i).optString("p");
                if (file.isEmpty() || file.startsWith("data:")) continue;
                if (!file.matches("img_[0-9]+\\.png")) return false;
                int imageResource = context.getResources().getIdentifier(
                        "touch_film_stylus_guide_" + file.substring(0, file.length() - 4),
                        "raw", context.getPackageName());
                if (imageResource == 0) return false;
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Decodes only the header. A non-positive width or height means the resource is
                // not a readable image.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeResource(context.getResources(), imageResource, options);
                if (options.outWidth <= 0 || options.outHeight <= 0) return false;
            }
            return true;
        }
    }
}
