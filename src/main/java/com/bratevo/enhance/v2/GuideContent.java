/*
 * The guide's content table. Topics are GuideScene's: 0 keys, 1 ring, 2 hover preview, 3 app
 * profiles, 4 handwriting, 5 presentation, 6 screen-off notes, 7 writing sound. steps gives one
 * entry per drawn scene step; the texts name the current bindings and switches, but the count
 * depends only on topic and pen model, because the dialog fixes its pages from the first call.
 * Card pictures are GuideArt stills; no host animation is known by name, so every step uses its
 * drawn scene.
 */
package com.bratevo.enhance.v2;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds only static tables and methods: steps turns a topic and pen model into step texts read
 * from ConfigSnapshot, and image gives each card its still picture.
 */
final class GuideContent {
    record Step(String title, String text, String detail) {}

    /**
     * TITLES and SUMMARIES each have one entry per topic in the same 0-7 order as steps, so a new
     * topic needs an entry in all three arrays and a case in steps.
     */
    static final int[] ORDER = {0, 1, 2, 3, 4, 5, 6, 7};
    static final String[] TITLES = {"按键操作", "弧形菜单", "笔尖预览", "应用配置文件",
            "手写输入", "演示遥控", "息屏灵感速记", "书写声音反馈"};
    static final String[] SUMMARIES = {"短按、长按与快速双击", "添加常用功能与应用",
            "悬停时显示落笔位置", "为不同应用设置专属操作", "在输入框中直接书写",
            "激光指示、圈画与翻页", "息屏落笔，随时记录", "书写时播放纸张摩擦声"};

    /**
     * Shared by the standard pen's third key step and the presentation topic's mouse-mode step, so
     * both pages describe entering mouse mode in the same words.
     */
    private static final String MOUSE_ENTER =
            "未启用激光或圈注时，快速双击焦点键进入鼠标模式；再次双击退出。";

    /**
     * Each call builds a fresh array; the length depends only on topic and pro: 3 for topic 0 on
     * either pen, 2 for topics 1, 2, 3, 6 and 7, 6 for topic 4, and for topic 5 either 4 (Pro) or
     * 8 (standard pen). Any other topic throws IllegalArgumentException. The context parameter is
     * not read.
     */
    static Step[] steps(Context context, int topic, boolean pro, ConfigSnapshot state) {
        return switch (topic) {
            // Both branches give three steps, so the page count stays fixed while the texts
            // change. The laserActivation value "hold" picks the press-and-hold wording, and any
            // other value picks the toggle wording.
            case 0 -> pro ? new Step[] {
                new Step("感应区域", "轻捏、滑动与双击都在笔身前端识别",
                        "轻捏一次：" + action(state, "proPinch")),
                new Step("笔身滑动", "向上滑动：" + ProBindings.label(state.text("proNormalUp")) + "；向下滑动："
                        + ProBindings.label(state.text("proNormalDown")), "系统滑动开关控制 Pro 是否上报滑动手势"),
                new Step("双击笔身", "双击笔身退出激光或鼠标模式", "与连续轻捏两次分别设置。")
            } : new Step[] {
                new Step("认识按键", "速记键：短按" + action(state, "button1Short") + "，长按"
                        + action(state, "button1Long") + "；截图键：短按"
                        + action(state, "button2Short") + "，长按" + action(state, "button2Long"),
                        "为区分长按和快速双击，部分短按会稍后响应。识别为长按或双击后，不再触发短按。"),
                new Step("短暂按住焦点键", "hold".equals(state.text("laserActivation"))
                        ? "按住显示激光，松开隐藏" : "长按一次开启，再长按一次关闭",
                        "激光笔模式启用方式可在「全局按键设置」中选择"),
                new Step("快速连按焦点键", MOUSE_ENTER,
                        "速记键为鼠标左键，截图键为右键；按住对应按键并移动笔可拖动。")
            };
            // The first text lists whatever keys are bound to "ring"; the second step's detail
            // switches on the ringEnabled flag rather than on any binding.
            case 1 -> new Step[] {
                new Step("打开弧形菜单", bound(state, pro, "ring"),
                        "弹出时取笔尖位置与朝向；点击图标执行，点击浮窗外取消"),
                new Step("点选项目", "点击图标执行对应功能", state.flag("ringEnabled")
                        ? "菜单内容可选择项目并拖动排序，最多 12 项" : "弧形菜单已关闭，可在「弧形菜单」中启用")
            };
            case 2 -> new Step[] {
                new Step("笔尖预览", "悬停时显示落笔位置",
                        "圆环内部透明，小范围向外泛光；离开感应范围后自动收起"),
                new Step("落笔后收起", "悬空时显示，正常落笔时收起", state.flag("previewEnabled")
                        ? "笔尖预览已开启" : "笔尖预览已关闭，可在「功能设置」中打开")
            };
            case 3 -> new Step[] {
                new Step("应用配置文件", "为不同应用设置专属操作", "继承全局默认，或使用应用专属配置与模板"),
                new Step("随窗口切换", "随当前操作的窗口切换，未设置的项目沿用全局设置",
                        state.flag("rulesEnabled") ? "应用配置文件已启用" : "应用配置文件已关闭，各应用沿用全局设置")
            };
            case 4 -> new Step[] {
                new Step("直接书写", "在输入框中直接书写", "写下的内容会转换为文字"),
                new Step("涂抹删除", "在文字上来回涂抹即可删除", "手写手势由系统手写输入提供"),
                new Step("圈选文字", "圈住文字即可选中", "手写手势由系统手写输入提供"),
                new Step("竖线分开", "在两字之间画竖线可分开文字", "手写手势由系统手写输入提供"),
                new Step("折线换行", "画折线可在此处换行", "手写手势由系统手写输入提供"),
                new Step("插入文字", "画插入符后书写可插入文字", "手写手势由系统手写输入提供")
            };
            // Kept in its own method because only this topic's length differs between the two
            // pens.
            case 5 -> presentation(state, pro);
            case 6 -> new Step[] {
                new Step("打开方式", "笔记：快速记录文字与手写笔记；小米创作：打开画布，记录创作灵感",
                        "当前：" + ("note".equals(state.text("screenOffTarget")) ? "笔记" : "小米创作")),
                new Step("息屏落笔", "息屏时用笔点击屏幕，直接开始记录", state.flag("screenOffNote")
                        ? "息屏灵感速记已开启" : "息屏灵感速记已关闭，可在「息屏灵感速记」中打开")
            };
            case 7 -> new Step[] {
                new Step("书写声音反馈", "在支持的应用中书写时播放纸张摩擦声", "可在各应用配置里单独关闭"),
                new Step("随书写速度变化", "书写越快，声音越明显", state.flag("writingAudioEnabled")
                        ? "书写声音反馈已开启" : "书写声音反馈已关闭，可在「功能设置」中打开")
            };
            default -> throw new IllegalArgumentException("Unknown guide topic " + topic);
        };
    }

    /**
     * Four steps are common to both pens, and the standard pen gets four mouse-mode steps
     * appended. The List.of result is copied into an ArrayList because addAll on the immutable
     * list would throw.
     */
    private static Step[] presentation(ConfigSnapshot state, boolean pro) {
        List<Step> steps = new ArrayList<>(List.of(
            new Step("激光指示", pro ? bound(state, true, "laser")
                    : "hold".equals(state.text("laserActivation"))
                    ? "按住焦点键显示激光，松开隐藏" : "长按焦点键开启激光，再长按一次关闭",
                    "激光笔模式启用方式可在按键设置中选择"),
            new Step("圈画标注", "圈注时落笔即可圈画重点", "已有笔迹保持原色"),
            new Step("切换颜色", pro ? "激光或圈注时，上滑切换上一色，下滑切换下一色。"
                    : "激光或圈注时，短按速记键切换上一色，短按截图键切换下一色。",
                    pro ? "已有笔迹保持原色，退出演示后恢复滑动配置。" : "已有笔迹保持原色。"),
            new Step("翻页", bound(state, pro, "up") + "；" + bound(state, pro, "down"),
                    "请先在按键设置中绑定应用上／下动作；实际响应取决于当前应用配置。")));
        if (!pro) steps.addAll(List.of(
            new Step("鼠标模式", MOUSE_ENTER, "锁屏亮屏时也可进入鼠标模式"),
            new Step("点击", "速记键为鼠标左键，截图键为右键", "短按对应按键即可点击"),
            new Step("拖动", "按住对应按键并移动笔可拖动", "切换应用、窗口、状态栏或解锁时保持鼠标模式"),
            new Step("退出鼠标模式", "再次双击焦点键退出", "息屏时自动退出鼠标模式")));
        return steps.toArray(new Step[0]);
    }

    /**
     * The label comes from PenAction.parse applied to the stored id, so the text follows the
     * current binding for that key.
     */
    private static String action(ConfigSnapshot state, String key) {
        return PenAction.parse(state.text(key)).label;
    }

    /** Names the keys or Pro gestures bound to an action id, e.g. "速记键 · 长按：弧形菜单". */
    private static String bound(ConfigSnapshot state, boolean pro, String id) {
        // Names are collected in scan order: for Pro, the pinch first and then each ProBindings
        // key in KEYS order; for the standard pen, button 1 before 2, and short, long, double
        // within each. For example, with "ring" on button1Long and button2Double the result reads
        // "速记键 · 长按、截图键 · 快速双击：" followed by the label.
        List<String> names = new ArrayList<>();
        if (pro) {
            if (id.equals(state.text("proPinch"))) names.add("轻捏一次");
            for (int i = 0; i < ProBindings.KEYS.length; i++) {
                if (id.equals(state.text(ProBindings.KEYS[i]))) names.add(ProBindings.TITLES[i]);
            }
        } else {
            for (int button = 1; button <= 2; button++) {
                for (String press : new String[] {"Short", "Long", "Double"}) {
                    if (!id.equals(state.text("button" + button + press))) continue;
                    names.add((button == 1 ? "速记键" : "截图键") + " · " + (press.equals("Short")
                            ? "短按" : press.equals("Long") ? "长按" : "快速双击"));
                }
            }
        }
        // "laser" gets a fixed label here, while every other id is labelled through
        // PenAction.parse.
        String label = "laser".equals(id) ? "开启虚拟激光" : PenAction.parse(id).label;
        // When nothing is bound, the text names the action and points to the key settings instead
        // of listing keys.
        return names.isEmpty() ? "尚未绑定「" + label + "」，可在按键设置中选择"
                : String.join("、", names) + "：" + label;
    }

    static Drawable image(Context context, int index, boolean pro) {
        // Night mode is read by masking uiMode with UI_MODE_NIGHT_MASK, so the drawing follows the
        // current theme each time a card is built.
        GuideArt art = new GuideArt(index, (context.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES);
        // Labels are drawn only for the standard pen.
        art.showLabels = !pro;
        return art;
    }

    static String animation(int group, int step, boolean pro) {
        return null;
    }

    private GuideContent() {}
}
