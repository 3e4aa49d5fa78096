package net.minecraft;

import com.mojang.brigadier.Message;

/** Stand-in for Minecraft's Text (class_2561). */
public interface class_2561 extends Message {
    /** empty */
    static class_5250 method_43473() {
        return new class_5250("", false);
    }

    /** literal */
    static class_5250 method_43470(String text) {
        return new class_5250(text, false);
    }

    /** translatable */
    static class_5250 method_43471(String key) {
        return new class_5250(key, true);
    }

    /** copy */
    class_5250 method_27661();
}
