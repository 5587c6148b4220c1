/*
 * Per-app profiles and reusable templates, each holding 25 field values (slots 0-3 button long
 * and double presses, 4-5 direction adapters, 6 preview, 7-8 short presses, 9-12 Pro gestures,
 * 13-24 ProBindings.KEYS), where "inherit" follows the global setting. A profile's mode picks its
 * effective values: "custom" its stored values, "template" the named template's values, "default"
 * all inherit while the stored values stay saved (see effective for adapted targets). Immutable:
 * every mutator returns a new instance and throws IllegalArgumentException on a bad value or past
 * the storage cap (200 profiles, 50 templates, 128K characters of text).
 *
 * Text form, one record a line after the header "v4", templates first, then profiles, each sorted
 * by id or package:
 *   t <id> <name> [<field>=<value> ...]
 *   p <package> <on|off> <default|custom|template:<id>> [<field>=<value> ...]
 * Only fields that are not "inherit" are written, in ascending order. Names and values are
 * percent-escaped for '%', ' ', '=' and control characters, so any valid text fits one token.
 */
package com.bratevo.enhance.v2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

final class AppProfiles {
    static final int FIELDS = 25;
    static final int MAX_PROFILES = 200;
    static final int MAX_TEMPLATES = 50;
    /** Keeps the stored text well inside a Binder transaction and the 512K backup limit. */
    static final int MAX_CHARS = 128 * 1024;
    static final int MAX_NAME = 40;
    private static final String INHERIT = "inherit";
    private static final List<String> DEFAULTS = Collections.nCopies(FIELDS, INHERIT);
    private static final Pattern TEMPLATE_ID = Pattern.compile("[A-Za-z][A-Za-z0-9_]{0,39}");
    private static final String HEX = "0123456789ABCDEF";
    private static final List<List<String>> OPTIONS = new ArrayList<>();

    static {
        for (int field = 0; field < FIELDS; field++) {
            List<String> values = new ArrayList<>();
            values.add(INHERIT);
            if (field == 6) values.addAll(List.of("true", "false"));
            else if (field == 4 || field == 5) {
                for (DirectionAdapter adapter : DirectionAdapter.values()) values.add(adapter.id);
            } else if (field >= 13) values.addAll(ProBindings.options(field - 13));
            else for (PenAction action : PenAction.values()) {
                // The global button and gesture pages offer every action except native, too.
                if (action != PenAction.NATIVE) values.add(action.id);
            }
            OPTIONS.add(List.copyOf(values));
        }
    }

    record Profile(String pkg, boolean enabled, String mode, String template, List<String> values) {
        Profile {
            if (!RingContent.validId(pkg) || RingContent.isAction(pkg))
                throw new IllegalArgumentException("无效的应用包名");
            if (!"default".equals(mode) && !"custom".equals(mode) && !"template".equals(mode))
                throw new IllegalArgumentException("未知的配置方式");
            if (template == null
                    || ("template".equals(mode) ? !templateId(template) : !template.isEmpty()))
                throw new IllegalArgumentException("模板标识无效");
            values = checked(values);
        }
    }

    record Template(String id, String name, List<String> values) {
        Template {
            if (!templateId(id)) throw new IllegalArgumentException("模板标识无效");
            validName(name);
            values = checked(values);
        }
    }

    final List<Profile> profiles;
    final List<Template> templates;
    private final Map<String, Profile> byPackage = new HashMap<>();
    private final String encoded;

    private AppProfiles(List<Profile> profiles, List<Template> templates) {
        List<Profile> sortedProfiles = new ArrayList<>(profiles);
        sortedProfiles.sort(Comparator.comparing(Profile::pkg));
        List<Template> sortedTemplates = new ArrayList<>(templates);
        sortedTemplates.sort(Comparator.comparing(Template::id));
        for (int i = 1; i < sortedProfiles.size(); i++) {
            if (sortedProfiles.get(i).pkg().equals(sortedProfiles.get(i - 1).pkg()))
                throw new IllegalArgumentException("Duplicate application profile");
        }
        for (int i = 1; i < sortedTemplates.size(); i++) {
            if (sortedTemplates.get(i).id().equals(sortedTemplates.get(i - 1).id()))
                throw new IllegalArgumentException("Duplicate profile template");
        }
        if (sortedProfiles.size() > MAX_PROFILES)
            throw new IllegalArgumentException("应用配置已达存储上限");
        if (sortedTemplates.size() > MAX_TEMPLATES)
            throw new IllegalArgumentException("模板数量已达上限");
        this.profiles = List.copyOf(sortedProfiles);
        this.templates = List.copyOf(sortedTemplates);
        for (Profile profile : this.profiles) byPackage.put(profile.pkg(), profile);
        encoded = write();
        if (encoded.length() > MAX_CHARS)
            throw new IllegalArgumentException("应用配置已达存储上限");
    }

    static AppProfiles parse(String text) {
        if (text == null) throw new IllegalArgumentException("Missing application profiles");
        String[] lines = text.split("\n", -1);
        // One trailing newline is tolerated; any other empty line is malformed.
        int count = lines.length > 1 && lines[lines.length - 1].isEmpty()
                ? lines.length - 1 : lines.length;
        if (!"v4".equals(lines[0]))
            throw new IllegalArgumentException("Unsupported application profiles");
        List<Profile> profiles = new ArrayList<>();
        List<Template> templates = new ArrayList<>();
        for (int i = 1; i < count; i++) {
            String[] tokens = lines[i].split(" ", -1);
            for (String token : tokens) {
                if (token.isEmpty())
                    throw new IllegalArgumentException("Malformed application profiles");
            }
            if (tokens[0].equals("t") && tokens.length >= 3) {
                templates.add(new Template(tokens[1], unescape(tokens[2]), fields(tokens, 3)));
            } else if (tokens[0].equals("p") && tokens.length >= 4
                    && (tokens[2].equals("on") || tokens[2].equals("off"))) {
                String mode = tokens[3].startsWith("template:") ? "template" : tokens[3];
                String template = mode.equals("template") ? tokens[3].substring(9) : "";
                profiles.add(new Profile(tokens[1], tokens[2].equals("on"), mode, template,
                        fields(tokens, 4)));
            } else throw new IllegalArgumentException("Malformed application profiles");
        }
        return new AppProfiles(profiles, templates);
    }

    static List<String> defaults() { return DEFAULTS; }

    static List<String> options(int field) { return OPTIONS.get(checkField(field)); }

    static boolean templateId(String id) {
        return id != null && TEMPLATE_ID.matcher(id).matches();
    }

    static void validName(String name) {
        if (name == null || name.isBlank())
            throw new IllegalArgumentException("模板名称不能为空");
        if (name.codePointCount(0, name.length()) > MAX_NAME)
            throw new IllegalArgumentException("模板名称不能超过 " + MAX_NAME + " 个字符");
        name.codePoints().forEach(point -> {
            int type = Character.getType(point);
            if (Character.isISOControl(point) || type == Character.LINE_SEPARATOR
                    || type == Character.PARAGRAPH_SEPARATOR || type == Character.SURROGATE)
                throw new IllegalArgumentException("模板名称不能包含换行或控制字符");
        });
    }

    Profile find(String pkg) { return pkg == null ? null : byPackage.get(pkg); }

    Template template(String id) {
        for (Template template : templates) if (template.id().equals(id)) return template;
        return null;
    }

    /** Switches the mode, keeping saved values; an absent profile is created, enabled. */
    AppProfiles select(String pkg, String mode, String templateId) {
        String reference = templateId == null ? "" : templateId;
        if ("template".equals(mode) && template(reference) == null)
            throw new IllegalArgumentException("模板不存在");
        Profile old = find(pkg);
        return put(old == null ? new Profile(pkg, true, mode, reference, DEFAULTS)
                : new Profile(pkg, old.enabled(), mode, reference, old.values()));
    }

    // Default = all inherit, but an adapted target's stored values (AdaptedProfiles' locks) apply.
    List<String> effective(Profile profile) {
        if (profile == null) return DEFAULTS;
        if (profile.mode().equals("custom")) return profile.values();
        Template template = profile.mode().equals("template") ? template(profile.template()) : null;
        // A template that no longer exists leaves the saved values, shown as custom.
        if (profile.mode().equals("template") && template == null) return profile.values();
        List<String> base = template == null ? DEFAULTS : template.values();
        if (!AdaptedApps.isAdapted(profile.pkg())) return base;
        List<String> result = new ArrayList<>(base);
        for (int field = 0; field < FIELDS; field++) {
            String stored = profile.values().get(field);
            if (!INHERIT.equals(stored)) result.set(field, stored);
        }
        return List.copyOf(result);
    }

    /**
     * Field -2 sets the enabled flag ("true"/"false") and keeps everything else. Any other field
     * turns the profile custom, starting from the values it showed (a template's values in
     * template mode), so it changes exactly one visible value. An absent profile is created.
     */
    AppProfiles set(String pkg, int field, String value) {
        Profile old = find(pkg);
        if (field == -2) {
            if (!"true".equals(value) && !"false".equals(value))
                throw new IllegalArgumentException("Invalid enabled flag");
            Profile base = old != null ? old : new Profile(pkg, true, "default", "", DEFAULTS);
            return put(new Profile(pkg, "true".equals(value), base.mode(), base.template(),
                    base.values()));
        }
        List<String> values = new ArrayList<>(effective(old));
        values.set(checkField(field), value);
        return put(new Profile(pkg, old == null || old.enabled(), "custom", "", values));
    }

    /** Writes the stored value only; the mode and template stay as they are. */
    AppProfiles setValueKeepMode(String pkg, int field, String value) {
        Profile old = require(pkg);
        List<String> values = new ArrayList<>(old.values());
        values.set(checkField(field), value);
        return put(new Profile(pkg, old.enabled(), old.mode(), old.template(), values));
    }

    /** The target becomes custom with the source's effective values; an existing target keeps
     *  its enabled flag, a new one takes the source's. */
    AppProfiles copy(String source, String target) {
        Profile from = require(source);
        Profile to = find(target);
        return put(new Profile(target, to != null ? to.enabled() : from.enabled(), "custom", "",
                effective(from)));
    }

    AppProfiles remove(String pkg) {
        if (find(pkg) == null) return this;
        List<Profile> next = new ArrayList<>(profiles);
        next.removeIf(profile -> profile.pkg().equals(pkg));
        return new AppProfiles(next, templates);
    }

    /** Adds the template, or replaces the one with the same id. */
    AppProfiles saveTemplate(String id, String name, List<String> values) {
        return putTemplate(new Template(id, name, values));
    }

    AppProfiles renameTemplate(String id, String name) {
        Template old = requireTemplate(id);
        return putTemplate(new Template(id, name, old.values()));
    }

    /** Profiles following the template go back to default and keep their saved values. */
    AppProfiles removeTemplate(String id) {
        List<Template> nextTemplates = new ArrayList<>(templates);
        boolean changed = nextTemplates.removeIf(template -> template.id().equals(id));
        List<Profile> nextProfiles = new ArrayList<>();
        for (Profile profile : profiles) {
            boolean follows = profile.mode().equals("template") && profile.template().equals(id);
            changed |= follows;
            nextProfiles.add(follows ? new Profile(profile.pkg(), profile.enabled(), "default",
                    "", profile.values()) : profile);
        }
        return changed ? new AppProfiles(nextProfiles, nextTemplates) : this;
    }

    AppProfiles setTemplate(String id, int field, String value) {
        Template old = requireTemplate(id);
        List<String> values = new ArrayList<>(old.values());
        values.set(checkField(field), value);
        return putTemplate(new Template(id, old.name(), values));
    }

    /** The fallback applies with no profile, a disabled one, or an effective "inherit". */
    String value(String pkg, int slot, String fallback) {
        checkField(slot);
        Profile profile = find(pkg);
        if (profile == null || !profile.enabled()) return fallback;
        String value = effective(profile).get(slot);
        return INHERIT.equals(value) ? fallback : value;
    }

    boolean enablesPreview() {
        for (Profile profile : profiles) {
            if (profile.enabled() && "true".equals(effective(profile).get(6))) return true;
        }
        return false;
    }

    String encode() { return encoded; }

    private AppProfiles put(Profile profile) {
        Profile old = find(profile.pkg());
        // An unchanged profile returns this instance, so AdaptedProfiles keeps the stored text.
        if (profile.equals(old)) return this;
        List<Profile> next = new ArrayList<>(profiles);
        if (old != null) next.remove(old);
        next.add(profile);
        return new AppProfiles(next, templates);
    }

    private AppProfiles putTemplate(Template template) {
        Template old = template(template.id());
        if (template.equals(old)) return this;
        List<Template> next = new ArrayList<>(templates);
        if (old != null) next.remove(old);
        next.add(template);
        return new AppProfiles(profiles, next);
    }

    private Profile require(String pkg) {
        Profile profile = find(pkg);
        if (profile == null) throw new IllegalArgumentException("应用配置不存在");
        return profile;
    }

    private Template requireTemplate(String id) {
        Template template = template(id);
        if (template == null) throw new IllegalArgumentException("模板不存在");
        return template;
    }

    private static int checkField(int field) {
        if (field < 0 || field >= FIELDS)
            throw new IllegalArgumentException("Unknown profile field");
        return field;
    }

    private static boolean valid(int field, String value) {
        if (value == null) return false;
        if (OPTIONS.get(field).contains(value)) return true;
        if (field < 13) return false;
        // "off" is AdaptedProfiles.lockedValue for every Pro slot, not only 17 and 18, and
        // ProInput treats it as no action; "app:" launches pass ProBindings.validate on 17 and 18.
        if (value.equals("off")) return true;
        try {
            ProBindings.validate(field - 13, value);
            return true;
        } catch (IllegalArgumentException error) {
            return false;
        }
    }

    private static List<String> checked(List<String> values) {
        if (values == null || values.size() != FIELDS)
            throw new IllegalArgumentException("配置必须包含 " + FIELDS + " 个项目");
        for (int field = 0; field < FIELDS; field++) {
            if (!valid(field, values.get(field)))
                throw new IllegalArgumentException("配置包含无效的设置值（字段 " + field + "）");
        }
        return List.copyOf(values);
    }

    private static List<String> fields(String[] tokens, int from) {
        List<String> values = new ArrayList<>(DEFAULTS);
        int last = -1;
        for (int i = from; i < tokens.length; i++) {
            int split = tokens[i].indexOf('=');
            String key = split < 0 ? "" : tokens[i].substring(0, split);
            if (!key.matches("[0-9]|1[0-9]|2[0-4]"))
                throw new IllegalArgumentException("Malformed profile field");
            int field = Integer.parseInt(key);
            String value = unescape(tokens[i].substring(split + 1));
            // Ascending, written once and never "inherit": the one spelling encode produces.
            if (field <= last || INHERIT.equals(value))
                throw new IllegalArgumentException("Malformed profile field");
            values.set(field, value);
            last = field;
        }
        return values;
    }

    private String write() {
        StringBuilder out = new StringBuilder("v4");
        for (Template template : templates) {
            out.append("\nt ").append(template.id()).append(' ').append(escape(template.name()));
            writeValues(out, template.values());
        }
        for (Profile profile : profiles) {
            out.append("\np ").append(profile.pkg()).append(profile.enabled() ? " on " : " off ")
                    .append(profile.mode().equals("template")
                            ? "template:" + profile.template() : profile.mode());
            writeValues(out, profile.values());
        }
        return out.toString();
    }

    private static void writeValues(StringBuilder out, List<String> values) {
        for (int field = 0; field < FIELDS; field++) {
            String value = values.get(field);
            if (!INHERIT.equals(value))
                out.append(' ').append(field).append('=').append(escape(value));
        }
    }

    private static String escape(String text) {
        StringBuilder out = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            if (c == '%' || c == ' ' || c == '=' || c < 0x20 || c == 0x7f) {
                out.append('%').append(HEX.charAt(c >> 4)).append(HEX.charAt(c & 15));
            } else out.append(c);
        }
        return out.toString();
    }

    private static String unescape(String text) {
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c != '%') {
                out.append(c);
                continue;
            }
            int high = i + 2 < text.length() ? HEX.indexOf(text.charAt(i + 1)) : -1;
            int low = high < 0 ? -1 : HEX.indexOf(text.charAt(i + 2));
            if (low < 0) throw new IllegalArgumentException("Malformed escape");
            out.append((char) (high * 16 + low));
            i += 2;
        }
        return out.toString();
    }
}
