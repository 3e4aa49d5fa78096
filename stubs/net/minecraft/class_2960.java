package net.minecraft;

/** Stand-in for Minecraft's Identifier (class_2960): namespace:path, "minecraft" when no namespace is given. */
public class class_2960 {
    private final String id;

    public class_2960(String id) {
        // No character check here; Minecraft throws on an invalid identifier.
        this.id = id.contains(":") ? id : "minecraft:" + id;
    }

    @Override
    public String toString() {
        return id;
    }
}
