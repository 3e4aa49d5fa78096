package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for Minecraft's Formatting (class_124). A final class rather than an enum, so that
 * valueOf answers the upper-case names while the fields keep their intermediary names.
 */
public final class class_124 {
    private static final Map<String, class_124> BY_NAME = new LinkedHashMap<>();

    public static final class_124 field_1065 = create("GOLD", true);
    public static final class_124 field_1080 = create("GRAY", true);
    public static final class_124 field_1063 = create("DARK_GRAY", true);
    public static final class_124 field_1075 = create("AQUA", true);
    public static final class_124 field_1060 = create("GREEN", true);
    public static final class_124 field_1054 = create("YELLOW", true);
    public static final class_124 field_1061 = create("RED", true);

    static {
        for (String colour : new String[] {"BLACK", "DARK_BLUE", "DARK_GREEN", "DARK_AQUA", "DARK_RED", "DARK_PURPLE", "BLUE", "LIGHT_PURPLE", "WHITE"}) {
            create(colour, true);
        }
        for (String modifier : new String[] {"OBFUSCATED", "BOLD", "STRIKETHROUGH", "UNDERLINE", "ITALIC", "RESET"}) {
            create(modifier, false);
        }
    }

    private final String name;
    private final boolean color;

    private class_124(String name, boolean color) {
        this.name = name;
        this.color = color;
    }

    private static class_124 create(String name, boolean color) {
        class_124 formatting = new class_124(name, color);
        BY_NAME.put(name, formatting);
        return formatting;
    }

    public static class_124 valueOf(String name) {
        class_124 formatting = BY_NAME.get(name);
        if (formatting == null) {
            throw new IllegalArgumentException("No formatting named " + name);
        }
        return formatting;
    }

    /** isColor */
    public boolean method_543() {
        return color;
    }

    /**
     * Gives the upper-case name, unlike Minecraft's Formatting, whose toString gives the section
     * sign and its code.
     */
    @Override
    public String toString() {
        return name;
    }
}
