/*
 * Parallel arrays are indexed by gesture slot: KEYS holds the setting names, TITLES the displayed
 * titles and DEFAULTS the initial actions, with HOLD and INTERVAL as two further setting keys.
 * Slots 0 to 3 take default, slots 4 and 5 start as off and may also launch apps, and slots 6 to
 * 11 take mouse buttons. options builds the allowed action ids for a slot, validate rejects any
 * other id, and label turns an id into display text.
 */
package com.bratevo.enhance.v2;

import java.util.ArrayList;
import java.util.List;

// Keys, titles, defaults and allowed actions of the Pro gesture bindings.
final class ProBindings {
    static final String HOLD = "proHoldTime";
    static final String INTERVAL = "proPinchInterval";

    static final String[] KEYS = new String[]{
            "proTwoPinch", "proTwoHold", "proNormalUp", "proNormalDown",
            "proFourPinch", "proFourHold", "proMouseOne", "proMouseHold",
            "proMouseTwo", "proMouseTwoHold", "proMouseUp", "proMouseDown"
    };

    static final String[] TITLES = new String[]{
            "轻捏两次", "轻捏两次并按住", "向上滑动", "向下滑动",
            "轻捏四次", "轻捏四次并按住", "轻捏一次", "轻捏并按住",
            "轻捏两次", "轻捏两次并按住", "向上滑动", "向下滑动"
    };

    static final String[] DEFAULTS = new String[]{
            "default", "default", "default", "default", "off", "off",
            "left", "leftHold", "right", "rightHold", "volumeUp", "volumeDown"
    };

    static List<String> options(int index) {
        // For index 7 this yields none, left, right, leftHold, rightHold, the five system actions
        // and both scrolls; for index 4 it yields off, none, mouse, laser and the five system
        // actions.
        boolean ring = index < 4;
        ArrayList<String> result = new ArrayList<>();
        if (ring) result.add("default");
        else if (index == 4 || index == 5) result.add("off");
        result.add("none");
        if (index >= 6) {
            result.add("left");
            result.add("right");
            // Only slots 7 and 9 may hold a mouse button down.
            if (index == 7 || index == 9) {
                result.add("leftHold");
                result.add("rightHold");
            }
        }
        if (index < 2 || index == 4 || index == 5) {
            result.add("mouse");
            result.add("laser");
        }
        result.addAll(List.of("volumeUp", "volumeDown", "back", "home", "recents"));
        // Slots 4 and 5 never offer scrolling.
        if (index != 4 && index != 5) result.addAll(List.of("scrollUp", "scrollDown"));
        // The returned list is an unmodifiable copy.
        return List.copyOf(result);
    }

    static void validate(int index, String action) {
        // An app launch is accepted only on slots 4 and 5, for an id that RingContent accepts as
        // valid and does not treat as an action; any other app: value falls through and fails,
        // because options never lists one.
        if (action.startsWith("app:")) {
            String packageName = action.substring(4);
            if ((index == 4 || index == 5)
                    && RingContent.validId(packageName)
                    && !RingContent.isAction(packageName)) return;
        }
        // Any id that options does not list for this slot is rejected with an exception.
        if (!options(index).contains(action)) {
            throw new IllegalArgumentException("Action not allowed for Pro gesture");
        }
    }

    static String label(String action) {
        // An app entry shows the text after its four-character prefix; an unknown id is shown as
        // it is.
        if (action.startsWith("app:")) return "打开应用 · " + action.substring(4);
        return switch (action) {
            case "default" -> "使用默认行为";
            case "off" -> "不开启此组合";
            case "none" -> "不执行操作";
            case "left" -> "鼠标左键";
            case "right" -> "鼠标右键";
            case "leftHold" -> "按住鼠标左键";
            case "rightHold" -> "按住鼠标右键";
            case "mouse" -> "开启手写笔鼠标";
            case "laser" -> "开启虚拟激光";
            case "volumeUp" -> "音量加";
            case "volumeDown" -> "音量减";
            case "back" -> "返回";
            case "home" -> "桌面";
            case "recents" -> "最近任务";
            case "scrollUp" -> "向上滚动";
            case "scrollDown" -> "向下滚动";
            default -> action;
        };
    }

    private ProBindings() {}
}
