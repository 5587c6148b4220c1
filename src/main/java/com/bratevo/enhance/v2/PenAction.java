/*
 * Lists the actions a pen input can be bound to, each with a stable string id for storage and a
 * display label.
 */
package com.bratevo.enhance.v2;

enum PenAction {
    NATIVE("native", "原生处理"), NONE("none", "交给前台应用"),
    RING("ring", "弧形菜单"), NOTE("note", "灵感速记：笔记"),
    CREATION("creation", "灵感速记：小米创作"), SCREENSHOT("screenshot", "区域截屏"),
    RECOGNITION("recognition", "小爱识屏"), UP("up", "应用上动作"),
    DOWN("down", "应用下动作"), MEDIA("media", "播放或暂停媒体");

    final String id;
    final String label;
    PenAction(String id, String label) {
        this.id = id;
        this.label = label;
    }
    /**
     * Needs an exact, case-sensitive id match; null or unknown ids throw instead of falling back
     * to a default.
     */
    static PenAction parse(String value) {
        for (PenAction action : values()) if (action.id.equals(value)) return action;
        throw new IllegalArgumentException("Unknown pen action");
    }
}
