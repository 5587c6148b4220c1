/*
 * Runs stylus shortcut actions by calling a system shortcut helper class through reflection;
 * initialize loads that class and must run before run or screenOff, which both read it. run acts
 * only while the screen is interactive, and when the keyguard is locked it also needs lockAction
 * to allow the action. It then sends partial screenshot, screen recognition or quick note/creation
 * to the helper instance. screenOff handles the non-interactive case and always goes through
 * quickNote with the off_screen scene. quickNote builds the launch intent, checks the scene, adds
 * lock-screen extras, launches through the helper and wakes the device after an off-screen quick
 * note.
 */
package com.bratevo.enhance.v2;

import android.app.ActivityOptions;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import de.robv.android.xposed.XposedHelpers;

final class OfficialPenActions {
    /**
     * Set only by initialize; run and screenOff resolve the helper instance from it on every call.
     */
    private static Class<?> helper;

    /**
     * Throws when the class is absent from the given loader, and helper keeps its previous value.
     */
    static void initialize(ClassLoader loader) throws ClassNotFoundException {
        helper = loader.loadClass("com.miui.server.input.util.ShortCutActionsUtils");
    }

    /**
     * Returns true only when the helper reports success. Any other case returns false: screen off,
     * a locked keyguard with an action lockAction excludes, an unknown id, or a thrown error. For
     * example, "action:screen_recognition" while locked returns false before any helper call.
     */
    static boolean run(Context context, String actionId) {
        final PowerManager power = context.getSystemService(PowerManager.class);
        // Non-interactive screens are left to screenOff; run never acts on them.
        if (!power.isInteractive()) return false;
        final KeyguardManager keyguard = context.getSystemService(KeyguardManager.class);
        final boolean locked = keyguard.isKeyguardLocked();
        if (locked && !lockAction(actionId)) return false;
        try {
            // getInstance is resolved on each call with the caller's context rather than cached.
            final Object actions = XposedHelpers.callStaticMethod(
                    helper, "getInstance", context);
            if ("action:partial_screenshot".equals(actionId)) {
                // Only an exact Boolean.TRUE counts as success, so a null or non-Boolean result
                // reads as failure.
                return Boolean.TRUE.equals(XposedHelpers.callMethod(actions, "triggerFunction",
                        "stylus_partial_screenshot", "long_press_page_up_key", null, false));
            }
            if ("action:screen_recognition".equals(actionId)) {
                return Boolean.TRUE.equals(XposedHelpers.callMethod(
                        actions, "launchXiaoaiScreenIdentification", "bratevo_ring"));
            }
            if ("action:quick_note".equals(actionId)
                    || "action:quick_creation".equals(actionId)) {
                // The locked state is passed as a known keyguard scene, so quickNote skips asking
                // the helper for the current scene.
                return quickNote(context, actions, actionId,
                        locked ? "keyguard" : null);
            }
            return false;
        } catch (Throwable error) {
            Log.w("BrateVoActions", "Official action unavailable: "
                    + actionId, error);
            return false;
        }
    }

    /**
     * Quick note, quick creation and partial screenshot are the only ids run accepts while the
     * keyguard is locked.
     */
    static boolean lockAction(String actionId) {
        return "action:quick_note".equals(actionId)
                || "action:quick_creation".equals(actionId)
                || "action:partial_screenshot".equals(actionId);
    }

    /**
     * Mirrors run's gate and returns false while the screen is interactive. Any action string
     * other than "creation", including null, maps to quick note.
     */
    static boolean screenOff(Context context, String action) {
        final PowerManager power = context.getSystemService(PowerManager.class);
        if (power.isInteractive()) return false;
        try {
            final Object actions = XposedHelpers.callStaticMethod(
                    helper, "getInstance", context);
            final String actionId = "creation".equals(action)
                    ? "action:quick_creation" : "action:quick_note";
            return quickNote(context, actions, actionId, "off_screen");
        } catch (Throwable error) {
            Log.w("BrateVoActions", "Screen-off note unavailable", error);
            return false;
        }
    }

    /**
     * A non-null knownScene overrides the helper's getCurrentScene. Only keyguard, off_screen, app
     * and home proceed, and keyguard and off_screen are both treated as lock-screen launches.
     */
    private static boolean quickNote(Context context, Object actions,
            String actionId, String knownScene) {
        final Intent intent = MenuEntry.noteIntent(actionId);
        String scene = knownScene != null ? knownScene
                : (String) XposedHelpers.callMethod(actions, "getCurrentScene");
        final boolean keyguard = "keyguard".equals(scene)
                || "off_screen".equals(scene);
        if (!(keyguard || "app".equals(scene) || "home".equals(scene)))
            return false;
        intent.putExtra("shortcut", "stylus").putExtra("scene", scene)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (keyguard) {
            intent.putExtra("StartActivityWhenLocked", true);
            // Only quick note gets an explicit editor component and lock-screen extras; quick
            // creation keeps the noteIntent target plus StartActivityWhenLocked.
            if ("action:quick_note".equals(actionId)) {
                intent.setClassName("com.miui.notes",
                        "com.miui.notes.notesui.feature.note.presentation.editor"
                        + ".webview.NoteEditorActivity")
                        .putExtra("miui.intent.extra.START_ACTIVITY_WHEN_LOCKED", true)
                        .putExtra("from_keyguard_shortcut", true)
                        .putExtra("extra_from_new_note", true);
            }
        }
        // Stops before the helper is called when no activity resolves, including when setClassName
        // points at an activity that is not installed.
        if (intent.resolveActivity(context.getPackageManager()) == null)
            return false;
        Bundle options = null;
        // Activity options come from the helper only in the app scene, keyed by the intent's
        // package; a null result leaves options null.
        if ("app".equals(scene)) {
            final ActivityOptions activityOptions = (ActivityOptions)
                    XposedHelpers.callMethod(actions, "getActivityOptions", intent.getPackage());
            if (activityOptions != null) options = activityOptions.toBundle();
        }
        final boolean launched = Boolean.TRUE.equals(XposedHelpers.callMethod(actions,
                "launchAppSimple", intent, options));
        // Only a successful off-screen quick note wakes the device; quick creation from off_screen
        // launches without this wakeUp call.
        if (launched && "off_screen".equals(scene)
                && "action:quick_note".equals(actionId)) {
            // 2: WAKE_REASON_APPLICATION
            XposedHelpers.callMethod(context.getSystemService(PowerManager.class),
                    "wakeUp", SystemClock.uptimeMillis(),
                    2, "bratevo:off_screen_note");
        }
        return launched;
    }

    /**
     * Maps the three actions that have official ids; every other PenAction, and null, yields null.
     */
    static String id(PenAction action) {
        if (action == PenAction.NOTE) return "action:quick_note";
        if (action == PenAction.CREATION) return "action:quick_creation";
        if (action == PenAction.SCREENSHOT) return "action:partial_screenshot";
        return null;
    }
}
