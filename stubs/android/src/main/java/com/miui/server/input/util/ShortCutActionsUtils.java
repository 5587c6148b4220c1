// Stand-in for MIUI's com.miui.server.input.util.ShortCutActionsUtils in system_server: the members
// OfficialPenActions calls. It records each function it is asked for and reports success.
package com.miui.server.input.util;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ShortCutActionsUtils {
    /** Each function asked for, in order: a triggerFunction name, "xiaoai" or a launched action. */
    public static final List<String> requested = new CopyOnWriteArrayList<>();
    private static ShortCutActionsUtils instance;

    public static synchronized ShortCutActionsUtils getInstance(Context context) {
        if (instance == null) instance = new ShortCutActionsUtils();
        return instance;
    }

    public Boolean triggerFunction(String function, String action, Bundle extras, boolean haptic) {
        requested.add(function);
        return true;
    }

    public Boolean launchXiaoaiScreenIdentification(String from) {
        requested.add("xiaoai");
        return true;
    }

    public String getCurrentScene() {
        return "app";
    }

    public ActivityOptions getActivityOptions(String packageName) {
        return null;
    }

    public Boolean launchAppSimple(Intent intent, Bundle options) {
        requested.add(intent.getAction());
        return true;
    }
}
