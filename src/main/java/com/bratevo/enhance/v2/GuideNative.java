/*
 * Helpers that fill the host's guide cards. resource resolves ids in the host package and throws
 * if one is missing. card binds a title, summary and preview image into a holder's itemView.
 * officialTitle and officialSummary return fixed text for indices 4 to 7.
 */
package com.bratevo.enhance.v2;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.robv.android.xposed.XposedHelpers;

final class GuideNative {

    static int resource(Context context, String type, String name) {
        int id = context.getResources().getIdentifier(
                name, type, "com.miui.securitycore");
        if (id == 0) {
            throw new IllegalStateException("Missing host resource: " + name);
        }
        return id;
    }

    /**
     * itemView is read reflectively from the holder. Any missing view id throws
     * IllegalStateException from resource before any text is set.
     */
    static void card(Object adapter, Object holder, int index) {
        View view = (View) XposedHelpers.getObjectField(holder, "itemView");
        Context context = view.getContext();
        TextView title = view.findViewById(resource(context, "id", "title"));
        TextView summary = view.findViewById(resource(context, "id", "summary"));
        ImageView image = view.findViewById(resource(context, "id", "image"));
        title.setText(GuideDemo.TITLES[index]);
        summary.setText(GuideDemo.SUMMARIES[index]);
        image.setImageDrawable(GuideContent.image(
                context, index, SettingsHooks.previewPro(context)));
        // The image is hidden from accessibility, and the card carries one combined description so
        // it is announced once.
        image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        view.setContentDescription(GuideDemo.TITLES[index] + "，" +
                GuideDemo.SUMMARIES[index]);
    }

    static String officialTitle(int index) {
        // Index 4 maps to the first entry; an index outside 4..7 throws
        // ArrayIndexOutOfBoundsException.
        return new String[] {"手写输入", "演示遥控", "Pro 基础手势", "Pro 演示遥控"}[index - 4];
    }

    static String officialSummary(int index) {
        return new String[] {"在输入框中直接书写", "激光指示、圈画与翻页", "基础手势示范，实际动作以当前设置为准", "了解 Pro 的激光与演示操作"}[index - 4];
    }

    private GuideNative() {}
}
