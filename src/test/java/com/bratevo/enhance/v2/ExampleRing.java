package com.bratevo.enhance.v2;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

import de.robv.android.xposed.XposedHelpers;

/** The ring in the example host: the phone's note apps, SystemUI's ring window, and a pen tap on it. */
final class ExampleRing {
    private ExampleRing() {}

    /** Stand-ins for the apps behind quick note and quick creation: an activity taking their intent. */
    static void installApps(Context context) throws Exception {
        for (String id : new String[]{"action:quick_note", "action:quick_creation"}) {
            Intent intent = MenuEntry.noteIntent(id);
            ComponentName activity = new ComponentName(intent.getPackage(), intent.getPackage() + ".Editor");
            IntentFilter filter = new IntentFilter(intent.getAction());
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataType(intent.getType());
            shadowOf(context.getPackageManager()).addActivityIfNotPresent(activity);
            shadowOf(context.getPackageManager()).addIntentFilterForActivity(activity, filter);
        }
    }

    /** SystemUI's ring overlay window, or null when none is added. */
    static View window(Context context) {
        ShadowWindowManagerImpl wm = Shadow.extract(context.getSystemService(WindowManager.class));
        for (View view : wm.getViews())
            if ("BrateVoRing".contentEquals(((WindowManager.LayoutParams) view.getLayoutParams()).getTitle())) return view;
        return null;
    }

    /** The ids of the items the open ring shows, in order. */
    static List<String> items(View window) {
        List<String> ids = new ArrayList<>();
        for (Object entry : (List<?>) XposedHelpers.getObjectField(XposedHelpers.getObjectField(window, "this$0"), "entries"))
            ids.add(((MenuEntry) entry).id);
        return ids;
    }

    /** A pen tap (down, up) on the centre of item id. */
    static void tap(View window, String id) {
        RingLayout layout = (RingLayout) XposedHelpers.getObjectField(XposedHelpers.getObjectField(window, "this$0"), "layout");
        int index = items(window).indexOf(id);
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, layout.itemX(index), layout.itemY(index), 0);
            window.dispatchTouchEvent(event);
            event.recycle();
        }
    }
}
