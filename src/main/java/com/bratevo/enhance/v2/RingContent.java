/*
 * The ring menu's items in display order, each an app package or an "action:" id, enabled or
 * not, plus the ids the user took out of the ring (excluded), which an automatic fill must not
 * bring back. Immutable: every mutator returns a new instance. The text form is a "v1" header and
 * one line per id: "+id" enabled item, "-id" disabled item, "!id" excluded id; encode writes the
 * items in order and then the excluded ids, oldest first, so equal content gives equal text.
 */
package com.bratevo.enhance.v2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

final class RingContent {
    static final int MAX_ITEMS = 12;
    /** Mutators keep only the most recent exclusions so the stored text stays small. */
    static final int MAX_EXCLUDED = 64;
    private static final List<String> ACTIONS = List.of("action:quick_note",
            "action:quick_creation", "action:partial_screenshot", "action:screen_recognition");
    private static final Pattern PACKAGE =
            Pattern.compile("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+");

    record Item(String id, boolean enabled) {
        Item {
            if (!validId(id)) throw new IllegalArgumentException("无效的菜单项目");
        }
    }

    final List<Item> items;
    /** Insertion-ordered, oldest first; never shares an id with items. */
    final Set<String> excluded;

    private RingContent(List<Item> items, Set<String> excluded) {
        if (items.size() > MAX_ITEMS)
            throw new IllegalArgumentException("最多添加 12 项，请先取消一项");
        Set<String> seen = new LinkedHashSet<>();
        for (Item item : items) {
            if (!seen.add(item.id())) throw new IllegalArgumentException("项目已在菜单中");
        }
        for (String id : excluded) {
            if (!validId(id) || seen.contains(id))
                throw new IllegalArgumentException("无效的菜单项目");
        }
        this.items = List.copyOf(items);
        this.excluded = Collections.unmodifiableSet(new LinkedHashSet<>(excluded));
    }

    static RingContent parse(String encoded) {
        if (encoded == null) throw new IllegalArgumentException("Missing ring content");
        String[] lines = encoded.split("\n", -1);
        // One trailing newline is tolerated; any other empty line is malformed.
        int count = lines.length > 1 && lines[lines.length - 1].isEmpty()
                ? lines.length - 1 : lines.length;
        if (!"v1".equals(lines[0])) throw new IllegalArgumentException("Unsupported ring content");
        List<Item> items = new ArrayList<>();
        Set<String> excluded = new LinkedHashSet<>();
        for (int i = 1; i < count; i++) {
            String line = lines[i];
            if (line.length() < 2) throw new IllegalArgumentException("Malformed ring content");
            String id = line.substring(1);
            switch (line.charAt(0)) {
                case '+' -> items.add(new Item(id, true));
                case '-' -> items.add(new Item(id, false));
                case '!' -> {
                    if (!excluded.add(id))
                        throw new IllegalArgumentException("Duplicate exclusion");
                }
                default -> throw new IllegalArgumentException("Malformed ring content");
            }
        }
        return new RingContent(items, excluded);
    }

    static boolean isAction(String id) {
        return id != null && id.startsWith("action:");
    }

    /** An Android package name (two or more segments) or one of the four known action ids. */
    static boolean validId(String id) {
        if (id == null) return false;
        if (isAction(id)) return ACTIONS.contains(id);
        return id.length() <= 255 && PACKAGE.matcher(id).matches();
    }

    Item find(String id) {
        for (Item item : items) if (item.id().equals(id)) return item;
        return null;
    }

    /** Appends id, enabled; it is no longer excluded. */
    RingContent add(String id) {
        if (!validId(id)) throw new IllegalArgumentException("无效的菜单项目");
        if (find(id) != null) throw new IllegalArgumentException("项目已在菜单中");
        if (items.size() >= MAX_ITEMS)
            throw new IllegalArgumentException("最多添加 12 项，请先取消一项");
        List<Item> next = new ArrayList<>(items);
        next.add(new Item(id, true));
        return new RingContent(next, without(id));
    }

    /** Removing an absent id changes nothing; a removed id is remembered as excluded. */
    RingContent remove(String id) {
        Item item = find(id);
        if (item == null) return this;
        List<Item> next = new ArrayList<>(items);
        next.remove(item);
        return new RingContent(next, with(id));
    }

    /** Puts newId, enabled, in oldId's slot; oldId becomes excluded. */
    RingContent replace(String oldId, String newId) {
        Item old = find(oldId);
        if (old == null) throw new IllegalArgumentException("项目已不在菜单中");
        if (oldId.equals(newId)) return this;
        if (!validId(newId)) throw new IllegalArgumentException("无效的菜单项目");
        if (find(newId) != null) throw new IllegalArgumentException("项目已在菜单中");
        List<Item> next = new ArrayList<>(items);
        next.set(items.indexOf(old), new Item(newId, true));
        Set<String> nextExcluded = with(oldId);
        nextExcluded.remove(newId);
        return new RingContent(next, nextExcluded);
    }

    /**
     * Moves id to the 0-based index, clamped to the list. An absent id changes nothing: drag and
     * accessibility callbacks may arrive after the content changed and must not throw.
     */
    RingContent position(String id, int index) {
        Item item = find(id);
        if (item == null) return this;
        List<Item> next = new ArrayList<>(items);
        next.remove(item);
        next.add(Math.max(0, Math.min(index, next.size())), item);
        return new RingContent(next, excluded);
    }

    RingContent enable(String id, boolean enabled) {
        Item item = find(id);
        if (item == null || item.enabled() == enabled) return this;
        List<Item> next = new ArrayList<>(items);
        next.set(items.indexOf(item), new Item(id, enabled));
        return new RingContent(next, excluded);
    }

    String encode() {
        StringBuilder out = new StringBuilder("v1");
        for (Item item : items) {
            out.append('\n').append(item.enabled() ? '+' : '-').append(item.id());
        }
        for (String id : excluded) out.append("\n!").append(id);
        return out.toString();
    }

    private Set<String> without(String id) {
        Set<String> next = new LinkedHashSet<>(excluded);
        next.remove(id);
        return next;
    }

    private Set<String> with(String id) {
        Set<String> next = without(id);
        next.add(id);
        // The oldest exclusions go first once the cap is passed.
        while (next.size() > MAX_EXCLUDED) next.remove(next.iterator().next());
        return next;
    }
}
